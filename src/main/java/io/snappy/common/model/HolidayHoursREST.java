/*
 * Carries a reservation-allowed flag and a list of holiday hour values through Android Parcels.
 * writeToParcel flattens the List<Double> into a double[], and the parcel constructor rebuilds a
 * new ArrayList from that array.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HolidayHoursREST implements Parcelable {
    public boolean reservationAllowed;
    public List<Double> holidayHours;

    protected HolidayHoursREST(Parcel in) {
        reservationAllowed = in.readByte() != 0;
        // If the array is null, the guard leaves an empty list rather than a null one.
        double[] holidayHours = in.createDoubleArray();
        this.holidayHours = new ArrayList<>();
        if (holidayHours != null) {
            for (double holidayHour : holidayHours) {
                this.holidayHours.add(holidayHour);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (reservationAllowed ? 1 : 0));
        // A null list is written as a zero-length array, so after a round trip null becomes empty;
        // e.g. [9.0, 17.5] becomes a two-element array.
        double[] holidays = new double[holidayHours == null ? 0 : holidayHours.size()];
        for (int i = 0, len = holidays.length; i < len; i ++) {
            holidays[i] = holidayHours.get(i);
        }
        dest.writeDoubleArray(holidays);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<HolidayHoursREST> CREATOR = new Creator<HolidayHoursREST>() {
        @Override
        public HolidayHoursREST createFromParcel(Parcel in) {
            return new HolidayHoursREST(in);
        }

        @Override
        public HolidayHoursREST[] newArray(int size) {
            return new HolidayHoursREST[size];
        }
    };
}
