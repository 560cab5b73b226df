/*
 * Represents a span within a day as fractional hours, with an optional translated name and a
 * nullable integer value. The setters turn an hour and minute into a double, and the getters turn
 * it back using decimal arithmetic. It is Parcelable, with a flag byte marking whether value is
 * present.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TimeRange implements Parcelable{
    public Translation name;
    /**
     * Both default to -1 until set; getStartHour then returns -1 and getStartMinute returns 0.
     */
    public double start = -1;
    public double end = -1;
    public Integer value = null;

    public TimeRange(){

    }

    /**
     * Copies the name through Translation's copy constructor, so the two ranges do not share one
     * Translation instance.
     */
    public TimeRange(TimeRange origin){
        if(origin.name != null){
            this.name = new Translation(origin.name);
        }
        this.start = origin.start;
        this.end = origin.end;
        this.value = origin.value;
    }

    /**
     * Stores hours plus minutes/60; for example, 9:30 becomes 9.5 and 9:20 becomes about 9.3333.
     */
    public void setStart(int hourOfDay, int minute){
        start = hourOfDay + minute/60.0;
    }

    public void setEnd(int hourOfDay, int minute){
        end = hourOfDay + minute/60.0;
    }

    public int getStartHour(){
        return new BigDecimal(String.valueOf(start)).intValue();
    }

    /**
     * Building the BigDecimal from String.valueOf keeps the double's short decimal form instead of
     * its full binary expansion. The fractional hour times 60 is rounded half up, so
     * 9.333333333333334 gives 0.333333333333334 × 60 ≈ 20.00000000000004, returned as 20.
     */
    public int getStartMinute(){
        BigDecimal hm = new BigDecimal(String.valueOf(start));
        int hour = hm.intValue();
        return hm.subtract(new BigDecimal(hour)).multiply(new BigDecimal(60))
                .setScale(0, RoundingMode.HALF_UP).intValue();
    }

    public int getEndHour(){
        return new BigDecimal(String.valueOf(end)).intValue();
    }

    public int getEndMinute(){
        BigDecimal hm = new BigDecimal(String.valueOf(end));
        int hour = hm.intValue();
        return hm.subtract(new BigDecimal(hour)).multiply(new BigDecimal(60))
                .setScale(0, RoundingMode.HALF_UP).intValue();
    }

    public TimeRange(double start, double end){
        this.start = start;
        this.end = end;
    }

    protected TimeRange(Parcel in) {
        name = in.readParcelable(Translation.class.getClassLoader());
        start = in.readDouble();
        end = in.readDouble();
        // A byte of 0 means value was null; any other byte means an int follows, matching
        // writeToParcel.
        if (in.readByte() == 0) {
            value = null;
        } else {
            value = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(name, flags);
        dest.writeDouble(start);
        dest.writeDouble(end);
        if (value == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimeRange> CREATOR = new Creator<TimeRange>() {
        @Override
        public TimeRange createFromParcel(Parcel in) {
            return new TimeRange(in);
        }

        @Override
        public TimeRange[] newArray(int size) {
            return new TimeRange[size];
        }
    };
}
