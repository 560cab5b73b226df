/*
 * Holds one rewards transaction's points, credit and contact values and lets Android pass it
 * between components as a Parcelable. The private constructor and writeToParcel read and write the
 * same ten values in the same order, and CREATOR connects them for the framework.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardsTransaction implements Parcelable {

    public String id;
    public String customerId;
    public int pointsEarned;
    public int pointsRedeemed;
    public double creditEarned;
    public int bonusPointsEarned;
    public String telephone;
    private String storeId;
    private double creditRedeemed;
    private String rewardsQRCodeUrl;

    public RewardsTransaction() {

    }


    /**
     * Reads values strictly in the order writeToParcel wrote them. bonusPointsEarned comes after
     * the QR code URL rather than beside the other ints, so reordering only one side shifts every
     * later value.
     */
    private RewardsTransaction(Parcel in) {
        id = in.readString();
        this.customerId = in.readString();
        this.storeId = in.readString();
        this.pointsEarned = in.readInt();
        this.pointsRedeemed = in.readInt();
        this.creditEarned = in.readDouble();
        this.creditRedeemed = in.readDouble();
        this.rewardsQRCodeUrl = in.readString();
        this.bonusPointsEarned = in.readInt();
        this.telephone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(this.customerId);
        dest.writeString(this.storeId);
        dest.writeInt(this.pointsEarned);
        dest.writeInt(this.pointsRedeemed);
        dest.writeDouble(this.creditEarned);
        dest.writeDouble(this.creditRedeemed);
        dest.writeString(this.rewardsQRCodeUrl);
        dest.writeInt(this.bonusPointsEarned);
        dest.writeString(this.telephone);
    }

    /**
     * Required by the Parcelable contract; newArray only allocates an array whose slots are all
     * null.
     */
    public static final Creator<RewardsTransaction> CREATOR = new Creator<RewardsTransaction>() {
        @Override
        public RewardsTransaction createFromParcel(Parcel in) {
            return new RewardsTransaction(in);
        }

        @Override
        public RewardsTransaction[] newArray(int size) {
            return new RewardsTransaction[size];
        }
    };
}
