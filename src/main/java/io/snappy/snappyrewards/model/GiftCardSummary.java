/*
 * Wraps one GenericSummary so that gift-card reporting can be parcelled as its own type.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftCardSummary implements Parcelable {

    public GenericSummary genericSummary;

    protected GiftCardSummary(Parcel in) {
        // The nested summary is read with GenericSummary's class loader and must be written with
        // writeParcelable, as writeToParcel does; a null summary round-trips as null.
        genericSummary = in.readParcelable(GenericSummary.class.getClassLoader());
    }

    public static final Creator<GiftCardSummary> CREATOR = new Creator<GiftCardSummary>() {
        @Override
        public GiftCardSummary createFromParcel(Parcel in) {
            return new GiftCardSummary(in);
        }

        @Override
        public GiftCardSummary[] newArray(int size) {
            return new GiftCardSummary[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(genericSummary, flags);
    }
}
