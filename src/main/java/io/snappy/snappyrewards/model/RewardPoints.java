/*
 * Holds a tier status code and a point count as a Parcelable; the string is written before the int
 * and read back in that order.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardPoints implements Parcelable{
    public String tierStatusCode;
    public int points;

    /**
     * Only constructor, so in this code an instance comes from CREATOR; a null tier code reads
     * back as null.
     */
    protected RewardPoints(Parcel in) {
        tierStatusCode = in.readString();
        points = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tierStatusCode);
        dest.writeInt(points);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RewardPoints> CREATOR = new Creator<RewardPoints>() {
        @Override
        public RewardPoints createFromParcel(Parcel in) {
            return new RewardPoints(in);
        }

        @Override
        public RewardPoints[] newArray(int size) {
            return new RewardPoints[size];
        }
    };
}
