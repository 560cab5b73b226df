/*
 * Moves a customer's visit count, tier code and translated tier name through an Android Parcel.
 * Both sides use the same order (int, string, then the nested Translation), so changing one side
 * without the other breaks unparceling.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomerInfo implements Parcelable {
    public int visitCount;
    public String tier;
    public Translation tierName;

    protected CustomerInfo(Parcel in) {
        visitCount = in.readInt();
        tier = in.readString();
        // Translation's class loader lets the Parcel locate the nested Parcelable's CREATOR; a
        // null tierName comes back as null.
        tierName = in.readParcelable(Translation.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(visitCount);
        dest.writeString(tier);
        dest.writeParcelable(tierName, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CustomerInfo> CREATOR = new Creator<CustomerInfo>() {
        @Override
        public CustomerInfo createFromParcel(Parcel in) {
            return new CustomerInfo(in);
        }

        @Override
        public CustomerInfo[] newArray(int size) {
            return new CustomerInfo[size];
        }
    };
}
