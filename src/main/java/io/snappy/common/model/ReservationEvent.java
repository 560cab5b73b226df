/*
 * Describes an event by its code, translated name and description, image URL and schedule. These
 * are copied to and from a Parcel, with Translation and Schedule nested as parcelables.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReservationEvent implements Parcelable {
    public String code;
    public Translation name;
    public Translation description;
    public String imageUrl;
    public Schedule schedule;

    /**
     * Reads in the order writeToParcel writes. The class loaders let readParcelable build the
     * nested Translation and Schedule objects, and a null written for any of them reads back as
     * null.
     */
    protected ReservationEvent(Parcel in) {
        code = in.readString();
        name = in.readParcelable(Translation.class.getClassLoader());
        description = in.readParcelable(Translation.class.getClassLoader());
        imageUrl = in.readString();
        schedule = in.readParcelable(Schedule.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeParcelable(name, flags);
        dest.writeParcelable(description, flags);
        dest.writeString(imageUrl);
        dest.writeParcelable(schedule, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReservationEvent> CREATOR = new Creator<ReservationEvent>() {
        @Override
        public ReservationEvent createFromParcel(Parcel in) {
            return new ReservationEvent(in);
        }

        @Override
        public ReservationEvent[] newArray(int size) {
            return new ReservationEvent[size];
        }
    };
}
