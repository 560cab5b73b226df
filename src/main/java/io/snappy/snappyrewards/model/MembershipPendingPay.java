/*
 * Holds a pending membership payment's amount, tip and status, parcels them in a fixed order, and
 * reports whether the status has reached an end state.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MembershipPendingPay implements Parcelable {


    public long amount;
    public long tip;

    public String status;

    /**
     * Reads amount, tip, then status, mirroring writeToParcel; swapping the two longs on one side
     * would silently exchange their values.
     */
    protected MembershipPendingPay(Parcel in) {
        amount = in.readLong();
        tip = in.readLong();
        status = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(amount);
        dest.writeLong(tip);
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MembershipPendingPay> CREATOR = new Creator<MembershipPendingPay>() {
        @Override
        public MembershipPendingPay createFromParcel(Parcel in) {
            return new MembershipPendingPay(in);
        }

        @Override
        public MembershipPendingPay[] newArray(int size) {
            return new MembershipPendingPay[size];
        }
    };

    /**
     * Returns true only for APPROVED, COMPLETED or CANCELLED, compared case-sensitively; null,
     * empty or any other text, such as "approved", gives false.
     */
    public boolean isFinished() {
        if(TextUtils.isEmpty(status)) return false;
        if(status.equals("APPROVED") || status.equals("COMPLETED") || status.equals("CANCELLED")) return true;
        return false;
    }
}
