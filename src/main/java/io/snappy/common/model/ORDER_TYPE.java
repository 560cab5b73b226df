/*
 * Lists order types and passes them through Android Parcels as their ordinal. writeToParcel writes
 * ordinal() and CREATOR maps the int back through values(), so reordering or inserting constants
 * changes what written numbers decode to; e.g. DELIVERY is 2.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public enum ORDER_TYPE implements Parcelable {
    DINE_IN, PICKUP, DELIVERY, ORDER_AHEAD;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ORDER_TYPE> CREATOR = new Creator<ORDER_TYPE>() {
        @Override
        public ORDER_TYPE createFromParcel(Parcel in) {
            return ORDER_TYPE.values()[in.readInt()];
        }

        @Override
        public ORDER_TYPE[] newArray(int size) {
            return new ORDER_TYPE[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }


}
