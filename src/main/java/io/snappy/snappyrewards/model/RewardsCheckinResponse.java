/*
 * Check-in result holding the customer's identity, token, points, punch card count and balance,
 * passed between components as a Parcelable.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RewardsCheckinResponse implements Parcelable {

    public int points;
    public String name;
    public String customerId;
    public String authToken;
    public boolean isNew;
    public int punchCardCount;
    public double balance;
    public String telephone;

    /**
     * Read order differs from field declaration order: telephone and balance come before
     * authToken. It matches writeToParcel exactly, and both must change together, or for example
     * the double read for balance would take bytes written for a string.
     */
    protected RewardsCheckinResponse(Parcel in) {
        points = in.readInt();
        name = in.readString();
        customerId = in.readString();
        // A non-zero byte reads as true, matching the 1 or 0 written for isNew.
        isNew = in.readByte() != 0;
        punchCardCount = in.readInt();
        telephone = in.readString();
        balance = in.readDouble();
        authToken = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(points);
        dest.writeString(name);
        dest.writeString(customerId);
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeInt(punchCardCount);
        dest.writeString(telephone);
        // balance is written as a full double, so no precision is lost across the Parcel.
        dest.writeDouble(balance);
        dest.writeString(authToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RewardsCheckinResponse> CREATOR = new Creator<RewardsCheckinResponse>() {
        @Override
        public RewardsCheckinResponse createFromParcel(Parcel in) {
            return new RewardsCheckinResponse(in);
        }

        @Override
        public RewardsCheckinResponse[] newArray(int size) {
            return new RewardsCheckinResponse[size];
        }
    };
}
