/*
 * Parcelable wrapper around a single GenericSummary. Its only shown constructor reads from a
 * Parcel.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CouponSummary implements Parcelable {

    public GenericSummary genericSummary;

    protected CouponSummary(Parcel in) {
        // The summary is read with GenericSummary's class loader and mirrors the single
        // writeParcelable in writeToParcel.
        genericSummary = in.readParcelable(GenericSummary.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(genericSummary, flags);
    }

    public static final Creator<CouponSummary> CREATOR = new Creator<CouponSummary>() {
        @Override
        public CouponSummary createFromParcel(Parcel in) {
            return new CouponSummary(in);
        }

        @Override
        public CouponSummary[] newArray(int size) {
            return new CouponSummary[size];
        }
    };
}
