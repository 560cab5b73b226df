/*
 * Records one action on a party with the operator's id and name and an optional timestamp. It is
 * parceled in the order operatorId, operatorName, timestamp, action, which differs from the field
 * declaration order.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PartyHistoryItem implements Parcelable {

    public String action;
    public String operatorId;
    public String operatorName;
    public Long timestamp;

    protected PartyHistoryItem() {
    }

    protected PartyHistoryItem(Parcel in) {
        operatorId = in.readString();
        operatorName = in.readString();
        // A presence byte of 0 means timestamp was null and no long follows; any other byte means
        // the long follows it.
        if (in.readByte() == 0) {
            timestamp = null;
        } else {
            timestamp = in.readLong();
        }
        action = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(operatorId);
        dest.writeString(operatorName);
        if (timestamp == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(timestamp);
        }
        // Action is written last, matching the last read in the Parcel constructor.
        dest.writeString(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PartyHistoryItem> CREATOR = new Creator<PartyHistoryItem>() {
        @Override
        public PartyHistoryItem createFromParcel(Parcel in) {
            return new PartyHistoryItem(in);
        }

        @Override
        public PartyHistoryItem[] newArray(int size) {
            return new PartyHistoryItem[size];
        }
    };
}
