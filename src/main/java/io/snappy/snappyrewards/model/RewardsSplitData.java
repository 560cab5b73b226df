/*
 * Tracks how a spent amount is split across parties for earning rewards. It holds the total spent,
 * the number of parties, the current party index and the EarnRewardRequest objects collected so
 * far. It can be copied or passed through a Parcel.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RewardsSplitData implements Parcelable {
  /**
   * Both counters start at 1, and getTotalParties reports 1 for any stored value of 0 or below, as
   * after setTotalParties(0).
   */
  private int totalParties = 1;
  private int currentIndex = 1;
  private ArrayList<EarnRewardRequest> data = new ArrayList<>();
  private double totalSpentAmount = 0;

  public RewardsSplitData(double totalSpentAmount) {
    this.totalSpentAmount = totalSpentAmount;
  }

  private RewardsSplitData(Parcel in) {
    totalParties = in.readInt();
    currentIndex = in.readInt();
    data = in.createTypedArrayList(EarnRewardRequest.CREATOR);
    totalSpentAmount = in.readDouble();
  }

  /**
   * Copies into a new list, so adding to the copy leaves the source's list unchanged, though both
   * lists share the same request objects.
   */
  public RewardsSplitData(RewardsSplitData data) {
    totalParties = data.totalParties;
    currentIndex = data.currentIndex;
    this.data.addAll(data.data);
    totalSpentAmount = data.totalSpentAmount;
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * The field order here must match the Parcel constructor.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(totalParties);
    dest.writeInt(currentIndex);
    dest.writeTypedList(data);
    dest.writeDouble(totalSpentAmount);
  }

  public double getTotalSpentAmount() {
    return totalSpentAmount;
  }

  public static final Creator<RewardsSplitData> CREATOR = new Creator<RewardsSplitData>() {
    @Override public RewardsSplitData createFromParcel(Parcel in) {
      return new RewardsSplitData(in);
    }

    @Override public RewardsSplitData[] newArray(int size) {
      return new RewardsSplitData[size];
    }
  };

  public int getTotalParties() {
    return totalParties <= 0 ? 1 : totalParties;
  }

  public void setTotalParties(int totalParties) {
    this.totalParties = totalParties;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /**
   * Returns the live list, so changes made through it alter this object.
   */
  public List<EarnRewardRequest> getItems() {
    return data;
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public void add(EarnRewardRequest earnRewardRequest) {
    data.add(earnRewardRequest);
  }
}
