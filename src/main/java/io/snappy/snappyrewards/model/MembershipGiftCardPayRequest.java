/*
 * Carries a membership gift-card payment request: a physical card number, an amount held as a
 * long, and operator, request, customer, order and transaction ids. It offers a no-arg constructor
 * and a Parcel round trip, and the Parcel side reads and writes the seven fields in declaration
 * order.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MembershipGiftCardPayRequest implements Parcelable {
    //SUBMITTED DATA
    public String physicalCardNo;

    public long amount;

    public String operatorId;

    public String requestId;

    public String customerId;

    public String orderId;

    public String transactionId;

    /**
     * Leaves every string null and the amount zero, for callers that fill the public fields
     * directly.
     */
    public MembershipGiftCardPayRequest(){

    }

    /**
     * Adding a field means putting its read here and its write in writeToParcel at the same
     * position.
     */
    protected MembershipGiftCardPayRequest(Parcel in) {
        physicalCardNo = in.readString();
        amount = in.readLong();
        operatorId = in.readString();
        requestId = in.readString();
        customerId = in.readString();
        orderId = in.readString();
        transactionId = in.readString();
    }

    public static final Creator<MembershipGiftCardPayRequest> CREATOR = new Creator<MembershipGiftCardPayRequest>() {
        @Override
        public MembershipGiftCardPayRequest createFromParcel(Parcel in) {
            return new MembershipGiftCardPayRequest(in);
        }

        @Override
        public MembershipGiftCardPayRequest[] newArray(int size) {
            return new MembershipGiftCardPayRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(physicalCardNo);
        dest.writeLong(amount);
        dest.writeString(operatorId);
        dest.writeString(requestId);
        dest.writeString(customerId);
        dest.writeString(orderId);
        dest.writeString(transactionId);
    }
}
