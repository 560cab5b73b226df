/*
 * Holds a customer's entry at a store, tagged by one of four TYPE values, with names, timestamps,
 * purchase data and an optional pending payment, all parcelable. Nullable timestamps travel behind
 * a presence byte, and nested objects go through writeParcelable. The Parcel constructor and
 * writeToParcel must keep the same twelve-step order, with id near the end rather than first.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class StoreCheckedInUser implements Parcelable
{

    /**
     * Parcels as its ordinal, so constant order is part of the parcel format. An int outside 0 to
     * 3 makes createFromParcel throw.
     */
    public enum TYPE implements Parcelable {
        CHECK_IN,
        DEPOSIT,
        GIFT_CARD,
        PAY_FEE;

        public static final Creator<TYPE>CREATOR = new Creator<TYPE>()
        {
            @Override
            public TYPE createFromParcel(Parcel source)
            {
                return TYPE.values()[source.readInt()];
            }

            @Override
            public TYPE[] newArray(int size)
            {
                return new TYPE[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(ordinal());
        }
    }

    public String id;
    public TYPE type;
    public String customerId;
    public String telephone; // customer telephone number

    public String lastName;
    public String firstName;
    public String profilePic;

    public MembershipPendingPay pendingPayment;

    public Long completeTime;
    public Long createTime;
    public String storeId;

    public CustomerPurchaseRequest data;


    /**
     * Joins the names with a space only when both are non-empty. Otherwise it returns whichever
     * one is non-empty, or null if neither is. Example: firstName "Ann" and lastName "" give
     * "Ann".
     */
    public String getName()
    {
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            if (!TextUtils.isEmpty(firstName))
                return firstName;
            if (!TextUtils.isEmpty(lastName))
                return lastName;
            return null;
        }

        return firstName + " " + lastName;
    }



    protected StoreCheckedInUser(Parcel in)
    {
        type = in.readParcelable(TYPE.class.getClassLoader());
        customerId = in.readString();
        storeId = in.readString();
        // A 0 byte means the timestamp was null; any other byte means a long follows, matching the
        // flag writeToParcel puts before each nullable Long.
        if (in.readByte() == 0)
            createTime = null;
        else
            createTime = in.readLong();

        if (in.readByte() == 0)
            completeTime = null;
        else
            completeTime = in.readLong();

        telephone = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        profilePic = in.readString();
        data = in.readParcelable(CustomerPurchaseRequest.class.getClassLoader());
        id = in.readString();
        pendingPayment = in.readParcelable(MembershipPendingPay.class.getClassLoader());
    }

    public static final Creator<StoreCheckedInUser> CREATOR = new Creator<StoreCheckedInUser>() {
        @Override
        public StoreCheckedInUser createFromParcel(Parcel in) {
            return new StoreCheckedInUser(in);
        }

        @Override
        public StoreCheckedInUser[] newArray(int size) {
            return new StoreCheckedInUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(type, flags);
        dest.writeString(customerId);
        dest.writeString(storeId);
        // Example: a null createTime writes a single 0 byte, while createTime 1500 writes 1 and
        // then the long 1500, so the reader knows whether to consume a long.
        if (createTime == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeLong(createTime);
        }

        if (completeTime == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeLong(completeTime);
        }

        dest.writeString(telephone);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(profilePic);
        dest.writeParcelable(data, flags);
        dest.writeString(id);
        // writeParcelable accepts null, so type, data and pendingPayment may be null and read back
        // as null.
        dest.writeParcelable(pendingPayment, flags);
    }
}
