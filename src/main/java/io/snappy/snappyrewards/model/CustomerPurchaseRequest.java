/*
 * Carries a purchase for one customer, with a sender name, an amount held as a long, a telephone
 * and an email, and lets Android pass it between components as a Parcel. The Parcel constructor
 * reads the fields in the same order that writeToParcel writes them, so a new field must go at the
 * same position in both.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomerPurchaseRequest implements Parcelable {

    public String senderName;

    public long amountInCents;

    public String telephone;

    public String email;

    public CustomerPurchaseRequest(Parcel in) {
        senderName = in.readString();
        amountInCents = in.readLong();
        telephone = in.readString();
        email = in.readString();
    }

    public static final Creator<CustomerPurchaseRequest> CREATOR = new Creator<CustomerPurchaseRequest>() {
        @Override
        public CustomerPurchaseRequest createFromParcel(Parcel in) {
            return new CustomerPurchaseRequest(in);
        }

        @Override
        public CustomerPurchaseRequest[] newArray(int size) {
            return new CustomerPurchaseRequest[size];
        }
    };

    /**
     * Leaves the strings null and the amount zero, for callers that fill the public fields
     * directly.
     */
    public CustomerPurchaseRequest() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(senderName);
        dest.writeLong(amountInCents);
        dest.writeString(telephone);
        dest.writeString(email);
    }
}
