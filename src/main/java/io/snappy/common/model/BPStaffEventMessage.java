/*
 * Carries a staff event message (an enabled flag, start and end date strings and content text)
 * across Android Parcels. The parcel constructor reads the fields in the same order writeToParcel
 * writes them, and CREATOR sends unparceling through that constructor.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BPStaffEventMessage implements Parcelable {
    public boolean enabled;
    public String startDate;
    public String endDate;
    public String content;

    protected BPStaffEventMessage(Parcel in) {
        enabled = in.readByte() != 0;
        startDate = in.readString();
        endDate = in.readString();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as one byte, 1 for true and 0 for false. The constructor treats any
        // non-zero byte as true.
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BPStaffEventMessage> CREATOR = new Creator<BPStaffEventMessage>() {
        @Override
        public BPStaffEventMessage createFromParcel(Parcel in) {
            return new BPStaffEventMessage(in);
        }

        @Override
        public BPStaffEventMessage[] newArray(int size) {
            return new BPStaffEventMessage[size];
        }
    };
}
