/*
 * Bundles a rewards transaction with the code and name of the item it redeemed, so both can be
 * passed as one Parcelable. The transaction is written as a nested Parcelable first, followed by
 * the two strings.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RedeemTransaction implements Parcelable {
    public RewardsTransaction transaction;
    public String redeemedItemCode;
    public String redeemedItemName;

    public RedeemTransaction(RewardsTransaction transaction, String redeemedItemCode, String redeemedItemName) {
        this.transaction = transaction;
        this.redeemedItemCode = redeemedItemCode;
        this.redeemedItemName = redeemedItemName;
    }

    protected RedeemTransaction(Parcel in) {
        // Order must match writeToParcel: transaction first, then item code, then item name; the
        // transaction's class loader is needed to rebuild the nested type.
        transaction = in.readParcelable(RewardsTransaction.class.getClassLoader());
        redeemedItemCode = in.readString();
        redeemedItemName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null transaction is written as null and comes back as null, so readers must allow for
        // a missing transaction.
        dest.writeParcelable(transaction, flags);
        dest.writeString(redeemedItemCode);
        dest.writeString(redeemedItemName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RedeemTransaction> CREATOR = new Creator<RedeemTransaction>() {
        @Override
        public RedeemTransaction createFromParcel(Parcel in) {
            return new RedeemTransaction(in);
        }

        @Override
        public RedeemTransaction[] newArray(int size) {
            return new RedeemTransaction[size];
        }
    };
}
