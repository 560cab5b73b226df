/*
 * Parcelable wrapper around a single GenericSummary for points data, so it can be passed between
 * Android components.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PointsSummary implements Parcelable {
    public GenericSummary genericSummary;

    protected PointsSummary(Parcel in) {
        // A null summary written by writeParcelable comes back as null here; the class loader lets
        // the platform locate GenericSummary.
        genericSummary = in.readParcelable(GenericSummary.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(genericSummary, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PointsSummary> CREATOR = new Creator<PointsSummary>() {
        @Override
        public PointsSummary createFromParcel(Parcel in) {
            return new PointsSummary(in);
        }

        @Override
        public PointsSummary[] newArray(int size) {
            return new PointsSummary[size];
        }
    };
}
