/*
 * Flattened punch card record holding plain strings rather than Translation objects, parcelled as
 * two ints and nine strings in a fixed order.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PunchCardREST implements Parcelable {
    public int earned;
    public String definitionCode;
    public String uuid;
    public String storeId;
    public String name;
    public String unitString;
    public String unitPluralString;
    public String rewardNameString;
    public int redeemCount;
    public String imageURL;
    public String description;

    /**
     * Read order must match writeToParcel exactly; since most fields are strings, a mismatch would
     * not fail but would put values into the wrong fields, for example name and unitString
     * swapped.
     */
    protected PunchCardREST(Parcel in) {
        earned = in.readInt();
        definitionCode = in.readString();
        uuid = in.readString();
        storeId = in.readString();
        name = in.readString();
        unitString = in.readString();
        unitPluralString = in.readString();
        rewardNameString = in.readString();
        redeemCount = in.readInt();
        imageURL = in.readString();
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // earned is written first and redeemCount after rewardNameString; the constructor reads
        // the two ints at those same positions.
        dest.writeInt(earned);
        dest.writeString(definitionCode);
        dest.writeString(uuid);
        dest.writeString(storeId);
        dest.writeString(name);
        dest.writeString(unitString);
        dest.writeString(unitPluralString);
        dest.writeString(rewardNameString);
        dest.writeInt(redeemCount);
        dest.writeString(imageURL);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PunchCardREST> CREATOR = new Creator<PunchCardREST>() {
        @Override
        public PunchCardREST createFromParcel(Parcel in) {
            return new PunchCardREST(in);
        }

        @Override
        public PunchCardREST[] newArray(int size) {
            return new PunchCardREST[size];
        }
    };
}
