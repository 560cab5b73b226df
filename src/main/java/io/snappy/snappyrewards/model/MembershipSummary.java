/*
 * Parcelable wrapper around a single GenericSummary for membership data, so it can be passed
 * between Android components.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MembershipSummary implements Parcelable {
    public GenericSummary genericSummary;

    protected MembershipSummary(Parcel in) {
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

    public static final Creator<MembershipSummary> CREATOR = new Creator<MembershipSummary>() {
        @Override
        public MembershipSummary createFromParcel(Parcel in) {
            return new MembershipSummary(in);
        }

        @Override
        public MembershipSummary[] newArray(int size) {
            return new MembershipSummary[size];
        }
    };
}
