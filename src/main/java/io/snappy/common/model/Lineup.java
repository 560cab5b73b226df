/*
 * Extends Party with lineup state (code, hold, check-in, end and almost-ready times, estimated
 * wait, one-time-guest flag) and carries it across Android Parcels. Party reads and writes its own
 * fields first, and Lineup appends its own in a fixed order, with a presence byte before each
 * nullable number. getIdentifier returns the lineup code, so code that handles a Party generically
 * identifies a lineup by that code.
 */
package io.snappy.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Lineup extends Party implements Parcelable {
    private String lineupCode;
    public Long onHoldTime;
    public Long checkedInTime;
    private int estimateWaitingTime;
    private boolean oneTimeGuest = false;
    public Long actualEndTime;
    public boolean almostReady = false;
    public Long almostReadyNotifyTime;

    public Integer waitTimeInMinutes;

    public Lineup() {

    }

    /**
     * Passes the shared guest and party details to Party and keeps only the one-time flag and the
     * requested wait minutes here; lineupCode and the timestamps stay null.
     */
    public Lineup(String uuid, String email, String storeId, int partySize, String name, String telephone, boolean oneTimeGuest, List<String> tagList, List<PartyGuestCategory> guestCategoryList, String language, Integer waitTimeInMinutes, String tableCategory) {
        super(uuid, email, storeId, partySize, name, telephone, tagList, guestCategoryList, language, tableCategory);
        this.oneTimeGuest = oneTimeGuest;
        this.waitTimeInMinutes = waitTimeInMinutes;
    }

    /**
     * Must mirror writeToParcel exactly: super(in) first, then each field in the same sequence.
     * For each nullable Long or Integer, a byte of 0 means null and any other byte means a value
     * follows.
     */
    protected Lineup(Parcel in) {
        super(in);
        lineupCode = in.readString();
        if (in.readByte() == 0) {
            onHoldTime = null;
        } else {
            onHoldTime = in.readLong();
        }
        if (in.readByte() == 0) {
            checkedInTime = null;
        } else {
            checkedInTime = in.readLong();
        }
        estimateWaitingTime = in.readInt();
        oneTimeGuest = in.readByte() != 0;
        if (in.readByte() == 0) {
            actualEndTime = null;
        } else {
            actualEndTime = in.readLong();
        }
        almostReady = in.readByte() != 0;
        if (in.readByte() == 0) {
            almostReadyNotifyTime = null;
        } else {
            almostReadyNotifyTime = in.readLong();
        }
        if (in.readByte() == 0) {
            waitTimeInMinutes = null;
        } else {
            waitTimeInMinutes = in.readInt();
        }
    }

    /**
     * Calls super first so Party's fields come before Lineup's. For example, an onHoldTime of 1000
     * is written as byte 1 then long 1000, and a null one as the single byte 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(lineupCode);
        if (onHoldTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(onHoldTime);
        }
        if (checkedInTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(checkedInTime);
        }
        dest.writeInt(estimateWaitingTime);
        dest.writeByte((byte) (oneTimeGuest ? 1 : 0));
        if (actualEndTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(actualEndTime);
        }
        dest.writeByte((byte) (almostReady ? 1 : 0));
        if (almostReadyNotifyTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(almostReadyNotifyTime);
        }
        if (waitTimeInMinutes == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(waitTimeInMinutes);
        }
    }

    public static final Creator<Lineup> CREATOR = new Creator<Lineup>() {
        @Override
        public Lineup createFromParcel(Parcel in) {
            return new Lineup(in);
        }

        @Override
        public Lineup[] newArray(int size) {
            return new Lineup[size];
        }
    };

    public String getLineupCode() {
        return lineupCode;
    }

    /**
     * Reads the tableCategory field inherited from Party.
     */
    public String getTableCategory() {
        return tableCategory;
    }

    public int getEstimateWaitingTime() {
        return estimateWaitingTime;
    }

    @Override
    public boolean isOneTimeGuest() {
        return oneTimeGuest;
    }

    public void setOneTimeGuest(boolean oneTimeGuest) {
        this.oneTimeGuest = oneTimeGuest;
    }

    @Override
    public String getIdentifier() {
        return getLineupCode();
    }

    /**
     * A lineup counts as checked in only when a check-in time is present and positive; null and 0
     * both mean not checked in.
     */
    public boolean isCheckedIn() {
        return checkedInTime != null && checkedInTime > 0;
    }

    public Long getActualEndTime() {
        return actualEndTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getService() {
        return service;
    }
}
