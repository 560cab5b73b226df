/*
 * Holds the result of paying with a membership gift card: the remaining balance, the amount paid,
 * the outstanding remainder and a transaction id. The amounts are longs, so they carry whole units
 * only, and they are parcelled in the order they are declared.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MembershipGiftCardPayData implements Parcelable {

    public long balance;

    public long amountPaid;

    //left over amount charged to debit or credit card
    public long outstanding;

    public String transactionId;

    /**
     * The read order must stay balance, amountPaid, outstanding, transactionId to match
     * writeToParcel.
     */
    protected MembershipGiftCardPayData(Parcel in) {
        balance = in.readLong();
        amountPaid = in.readLong();
        outstanding = in.readLong();
        transactionId = in.readString();
    }

    public static final Creator<MembershipGiftCardPayData> CREATOR = new Creator<MembershipGiftCardPayData>() {
        @Override
        public MembershipGiftCardPayData createFromParcel(Parcel in) {
            return new MembershipGiftCardPayData(in);
        }

        @Override
        public MembershipGiftCardPayData[] newArray(int size) {
            return new MembershipGiftCardPayData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(balance);
        dest.writeLong(amountPaid);
        dest.writeLong(outstanding);
        dest.writeString(transactionId);
    }
}
