/*
 * Reports a membership check result, with a tier name, a member status and an expiry date kept as
 * a string. It is parcelable, writing the status as its enum name or null, and getExpireDateTime
 * turns the stored string into a Joda LocalDateTime.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MembershipCheckREST implements Parcelable{
    public String tierStatusName;

    public RewardsUser.MemberStatus status = RewardsUser.MemberStatus.NO;

    public String expiredDate;

    protected MembershipCheckREST(Parcel in) {
        tierStatusName = in.readString();
        String statusName = in.readString();
        // A null name restores a null status rather than the NO default. A non-null name that is
        // not a MemberStatus constant makes valueOf throw.
        status = statusName == null ? null : RewardsUser.MemberStatus.valueOf(statusName);
        expiredDate = in.readString();
    }

    public static final Creator<MembershipCheckREST> CREATOR = new Creator<MembershipCheckREST>() {
        @Override
        public MembershipCheckREST createFromParcel(Parcel in) {
            return new MembershipCheckREST(in);
        }

        @Override
        public MembershipCheckREST[] newArray(int size) {
            return new MembershipCheckREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tierStatusName);
        dest.writeString(status == null ? null : status.toString());

        dest.writeString(expiredDate);
    }

    /**
     * Returns null for a null or empty string and for any text that does not parse as yyyy-MM-dd.
     * A parsed value has its time at midnight, because the pattern has no time part.
     */
    public LocalDateTime getExpireDateTime(){
        if(expiredDate != null && !expiredDate.isEmpty()){
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
            try {
                return formatter.parseLocalDateTime(expiredDate);
            } catch (Exception e){
                return null;
            }
        }
        return null;
    }
}
