/*
 * Represents a gift card with card numbers, an amount, a transaction status and a charge-card
 * flag, and is parcelable so it can pass between Android components. The status travels as its
 * enum name string.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftCardREST implements Parcelable {
    public String cardNo;

    public String physicalCardNo;

    public double amount;

    public TRANSACTION_STATUS status = TRANSACTION_STATUS.HOLDING;

    public boolean isChargeCard;

    public enum TRANSACTION_STATUS{
        HOLDING, APPROVED, REJECTED, CLAIMED, CANCEL, EXPIRED, CLAIMING;
    }

    protected GiftCardREST(Parcel in) {
        cardNo = in.readString();
        physicalCardNo = in.readString();
        amount = in.readDouble();
        // If the parcelled status name is null or is not a TRANSACTION_STATUS constant, valueOf
        // throws and the status falls back to HOLDING, so the rest of the read still goes ahead.
        try {
            status = TRANSACTION_STATUS.valueOf(in.readString());
        } catch (Exception e){
            status = TRANSACTION_STATUS.HOLDING;
        }
        isChargeCard = in.readByte() != 0;
    }

    public GiftCardREST(){

    }

    public static final Creator<GiftCardREST> CREATOR = new Creator<GiftCardREST>() {
        @Override
        public GiftCardREST createFromParcel(Parcel in) {
            return new GiftCardREST(in);
        }

        @Override
        public GiftCardREST[] newArray(int size) {
            return new GiftCardREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNo);
        dest.writeString(physicalCardNo);
        dest.writeDouble(amount);
        // Writes the enum name, which the constructor turns back into a status with valueOf.
        dest.writeString(status.toString());
        dest.writeByte((byte) (isChargeCard ? 1 : 0));
    }
}
