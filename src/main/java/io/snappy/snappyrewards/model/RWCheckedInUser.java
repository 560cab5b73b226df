/*
 * Pairs a checked-in user with that customer's center data so both travel as one Parcelable; each
 * is written as a nested Parcelable, user first, and read back with its own class loader. The only
 * constructor reads from a Parcel, so in this code an instance comes from CREATOR.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RWCheckedInUser implements Parcelable{

    public StoreCheckedInUser user;
    public CustomerCenterREST data;

    protected RWCheckedInUser(Parcel in) {
        // Each read passes its own class's loader so the nested type can be found; the order must
        // stay user then data.
        user = in.readParcelable(StoreCheckedInUser.class.getClassLoader());
        data = in.readParcelable(CustomerCenterREST.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(user, flags);
        dest.writeParcelable(data, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RWCheckedInUser> CREATOR = new Creator<RWCheckedInUser>() {
        @Override
        public RWCheckedInUser createFromParcel(Parcel in) {
            return new RWCheckedInUser(in);
        }

        @Override
        public RWCheckedInUser[] newArray(int size) {
            return new RWCheckedInUser[size];
        }
    };
}
