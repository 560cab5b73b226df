/*
 * Wraps the single "from" string of a summary report request so it can be passed as a Parcelable;
 * the string is the only thing written and read, and a null survives the round trip as null.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RWSummaryReportRequest implements Parcelable{
    public String from;

    public RWSummaryReportRequest(String from) {
        this.from = from;
    }

    /**
     * Reads the one string written by writeToParcel.
     */
    protected RWSummaryReportRequest(Parcel in) {
        from = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RWSummaryReportRequest> CREATOR = new Creator<RWSummaryReportRequest>() {
        @Override
        public RWSummaryReportRequest createFromParcel(Parcel in) {
            return new RWSummaryReportRequest(in);
        }

        @Override
        public RWSummaryReportRequest[] newArray(int size) {
            return new RWSummaryReportRequest[size];
        }
    };
}
