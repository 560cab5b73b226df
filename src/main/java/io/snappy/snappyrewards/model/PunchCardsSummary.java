/*
 * Parcelable wrapper around a single GenericSummary for punch card data, so it can be passed
 * between Android components.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PunchCardsSummary implements Parcelable {
    public GenericSummary genericSummary;

    protected PunchCardsSummary(Parcel in) {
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

    public static final Creator<PunchCardsSummary> CREATOR = new Creator<PunchCardsSummary>() {
        @Override
        public PunchCardsSummary createFromParcel(Parcel in) {
            return new PunchCardsSummary(in);
        }

        @Override
        public PunchCardsSummary[] newArray(int size) {
            return new PunchCardsSummary[size];
        }
    };
}
