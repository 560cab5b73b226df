/*
 * Holds one store charge card returned by a REST endpoint, with its name, code, balance, image and
 * owner ids. It parcels these field by field, and CREATOR rebuilds the card through the protected
 * Parcel constructor.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Store charge card from REST endpoint
 */
public class StoreChargeCardREST implements Parcelable {


    public String name;
    public String code;
    private String guestId;
    private String customerId;
    public double balance;
    public String imageURL;
    private boolean isMembershipCard;



    /**
     * Reads in exactly the order writeToParcel writes. It is the only constructor in this class,
     * so within this class a card is created only from a Parcel.
     */
    protected StoreChargeCardREST(Parcel in) {
        name = in.readString();
        code = in.readString();
        guestId = in.readString();
        customerId = in.readString();
        balance = in.readDouble();
        imageURL = in.readString();
        // The boolean travels as one byte: writeToParcel stores 1 or 0, and any non-zero byte
        // reads back as true.
        isMembershipCard = in.readByte() != 0;
    }

    public static final Creator<StoreChargeCardREST> CREATOR = new Creator<StoreChargeCardREST>() {
        @Override
        public StoreChargeCardREST createFromParcel(Parcel in) {
            return new StoreChargeCardREST(in);
        }

        @Override
        public StoreChargeCardREST[] newArray(int size) {
            return new StoreChargeCardREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(guestId);
        dest.writeString(customerId);
        dest.writeDouble(balance);
        dest.writeString(imageURL);
        dest.writeByte((byte) (isMembershipCard ? 1 : 0));
    }
}
