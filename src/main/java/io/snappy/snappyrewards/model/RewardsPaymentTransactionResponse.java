/*
 * Holds a membership payment transaction, the balance and member status after it, and an optional
 * tier name, and parcels these four fields in a fixed order. getMemberStatusString turns the
 * status and tier name into a label for display.
 */
package io.snappy.snappyrewards.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.snappy.snappyrewards.R;

/**
 * Result of a membership payment transaction: the {@link MembershipTransaction}
 * together with the new balance and member status.
 */
public class RewardsPaymentTransactionResponse implements Parcelable {

  public double balance;
  public MembershipTransaction transaction;
  public RewardsUser.MemberStatus status;
  public String tierStatusName;

  /**
   * Reads in the same order writeToParcel writes: balance, transaction, status, tier name.
   */
  protected RewardsPaymentTransactionResponse(Parcel in) {
    balance = in.readDouble();
    transaction = in.readParcelable(MembershipTransaction.class.getClassLoader());
    status = in.readParcelable(RewardsUser.MemberStatus.class.getClassLoader());
    tierStatusName = in.readString();
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(balance);
    dest.writeParcelable(transaction, flags);
    dest.writeParcelable(status, flags);
    dest.writeString(tierStatusName);
  }

  @SuppressWarnings("unused")
  public static final Parcelable.Creator<RewardsPaymentTransactionResponse> CREATOR =
      new Parcelable.Creator<RewardsPaymentTransactionResponse>() {
        @Override public RewardsPaymentTransactionResponse createFromParcel(Parcel in) {
          return new RewardsPaymentTransactionResponse(in);
        }

        @Override public RewardsPaymentTransactionResponse[] newArray(int size) {
          return new RewardsPaymentTransactionResponse[size];
        }
      };

  @Override public int describeContents() {
    return 0;
  }

  /**
   * Returns {@link #tierStatusName} when preferred and set; otherwise a label for the
   * member status, using the tier name for members when it is available.
   */
  public String getMemberStatusString(Context context, boolean preferTierName) {
    // When preferred, a non-empty tier name wins for any status, including expired or non-members.
    if(preferTierName && !TextUtils.isEmpty(tierStatusName)) {
      return tierStatusName;
    }
    // Without the preference, the tier name is used only for members. For example, status EXPIRED
    // with a tier name set still returns the expired label.
    if(status == RewardsUser.MemberStatus.YES) {
      return !TextUtils.isEmpty(tierStatusName) ? tierStatusName : context.getString(R.string.memberstatus_member);
    } else if(status == RewardsUser.MemberStatus.EXPIRED) {
      return context.getString(R.string.memberstatus_expired);
    } else {
      return context.getString(R.string.memberstatus_not_member);
    }
  }
}
