/*
 * Defines what a rewards member object must provide: membership status, points, balance, the
 * latest membership transaction and charge cards. It also asks whether a given store still needs
 * the member to register, and every implementation can travel through Android parcels.
 */
package io.snappy.snappyrewards.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import io.snappy.common.model.Store;

import java.util.List;

public interface RewardsUser extends Parcelable {

    String getMemberStatusString(Context context, boolean preferTierName);

    MemberStatus getMemberStatus();

    void setMemberStatus(MemberStatus status);

    int getPoints();

    void setPoints(int points);

    String getCustomerId();

    double getBalance();

    void setBalance(double balance);

    boolean needsMembershipRegistration(Store store);

    MembershipTransaction getLatestTransaction();

    List<StoreChargeCardREST> getChargeCards();

    /**
     * Parcels as its ordinal, so createFromParcel maps the int back by position. Reordering or
     * inserting constants changes how already written values decode, and an int outside 0 to 5
     * throws ArrayIndexOutOfBoundsException.
     */
    enum MemberStatus implements Parcelable {
        NO,
        INFO,
        YES,
        CANCEL,
        IMPORT,
        EXPIRED;

        public static final Creator<MemberStatus> CREATOR = new Creator<MemberStatus>() {
            @Override
            public MemberStatus createFromParcel(Parcel in) {
                return MemberStatus.values()[in.readInt()];
            }

            @Override
            public MemberStatus[] newArray(int size) {
                return new MemberStatus[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(ordinal());
        }
    }
}
