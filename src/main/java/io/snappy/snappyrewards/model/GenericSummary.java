/*
 * Stores report totals for purchases, redemptions, points, tips, membership fees, adjustments,
 * deposits, punch cards and gift-card instances. It is parcelable so that a summary can pass
 * between Android components. Nothing here computes these values; they are only held and copied
 * through the Parcel.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GenericSummary implements Parcelable {

    public double total;

    public double totalAmount;

    public double totalTax;

    public double purchaseAmount;

    /**
     * Counts such as purchaseCount, redeemCount, adjustCount and the deposit transaction numbers
     * are doubles, so they go through readDouble and writeDouble, not readInt.
     */
    public double purchaseCount;

    public double redeemAmount;

    public double redeemCount;

    public int totalPointsEarned;

    public int totalPointsRedeemed;

    public double tipsAmount;

    public double membershipFeeAmount;

    public double adjustAmount;

    public double adjustCount;

    public double depositAmount;

    public double depositBonus;

    public double depositTransactionNumber;

    public double paidWithDepositAmount;

    public double paidWithDepositTransactionNumber;

    public double selfcareDepositAmount;

    //Punch Cards
    public int totalPunchCardPointsEarned;
    public int totalPunchCardUnitsRedeemed;

    //Gift Card
    public int instancesAssigned;
    public int instancesPurchasedOnline;
    public int instancesExpired;
    public int instancesRedeemed;


    /**
     * The Parcel order differs from the declaration order. It starts with totalPointsRedeemed,
     * totalAmount and purchaseCount and ends with the two punch-card counts. Each read must match
     * writeToParcel step by step, because every readInt or readDouble consumes the next value of
     * its type, and swapping an int with a double would misread every later field.
     */
    protected GenericSummary(Parcel in) {
        totalPointsRedeemed = in.readInt();
        totalAmount = in.readDouble();
        purchaseCount = in.readDouble();
        totalPointsEarned = in.readInt();
        redeemAmount = in.readDouble();
        redeemCount = in.readDouble();
        purchaseAmount = in.readDouble();
        totalTax = in.readDouble();
        total = in.readDouble();
        instancesPurchasedOnline = in.readInt();
        instancesAssigned = in.readInt();
        instancesExpired = in.readInt();
        instancesRedeemed = in.readInt();
        depositAmount = in.readDouble();
        paidWithDepositAmount = in.readDouble();
        paidWithDepositTransactionNumber = in.readDouble();
        selfcareDepositAmount = in.readDouble();
        membershipFeeAmount = in.readDouble();
        tipsAmount = in.readDouble();
        adjustAmount = in.readDouble();
        adjustCount = in.readDouble();

        // The deposit bonus and deposit transaction count come after the adjustment fields, not
        // beside depositAmount, on both the read and write sides.
        depositBonus = in.readDouble();
        depositTransactionNumber = in.readDouble();

        // Units redeemed come before points earned, the reverse of their declaration, and
        // writeToParcel uses the same reversed order.
        totalPunchCardUnitsRedeemed = in.readInt();
        totalPunchCardPointsEarned = in.readInt();
    }

    public static final Creator<GenericSummary> CREATOR = new Creator<GenericSummary>() {
        @Override
        public GenericSummary createFromParcel(Parcel in) {
            return new GenericSummary(in);
        }

        @Override
        public GenericSummary[] newArray(int size) {
            return new GenericSummary[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mirrors the constructor's read sequence, so a field added here must be read at the same
        // position there.
        dest.writeInt(totalPointsRedeemed);
        dest.writeDouble(totalAmount);
        dest.writeDouble(purchaseCount);
        dest.writeInt(totalPointsEarned);
        dest.writeDouble(redeemAmount);
        dest.writeDouble(redeemCount);
        dest.writeDouble(purchaseAmount);
        dest.writeDouble(totalTax);
        dest.writeDouble(total);

        dest.writeInt(instancesPurchasedOnline);
        dest.writeInt(instancesAssigned);
        dest.writeInt(instancesExpired);
        dest.writeInt(instancesRedeemed);

        dest.writeDouble(depositAmount);
        dest.writeDouble(paidWithDepositAmount);
        dest.writeDouble(paidWithDepositTransactionNumber);
        dest.writeDouble(selfcareDepositAmount);

        dest.writeDouble(membershipFeeAmount);

        dest.writeDouble(tipsAmount);
        dest.writeDouble(adjustAmount);
        dest.writeDouble(adjustCount);

        dest.writeDouble(depositBonus);

        dest.writeDouble(depositTransactionNumber);

        dest.writeInt(totalPunchCardUnitsRedeemed);
        dest.writeInt(totalPunchCardPointsEarned);
    }
}
