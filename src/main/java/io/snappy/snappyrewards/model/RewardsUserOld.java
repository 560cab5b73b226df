/*
 * Implements RewardsUser with public fields for points, balance, tier details and a list of
 * membership transactions, and parcels all of them. getMemberStatusString builds display text from
 * the status and tier name using string resources. needsMembershipRegistration combines the
 * store's registration attributes with the status.
 */
package io.snappy.snappyrewards.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.snappy.common.model.Store;
import io.snappy.snappyrewards.R;

import java.util.ArrayList;
import java.util.List;

public class RewardsUserOld implements Parcelable, RewardsUser {

    public long points;

    public String storeId;

    public String customerId;

    public double credit;

    public double currentBalance = 0;

    private MemberStatus status = MemberStatus.NO;

    /**
     * Both start at -1 rather than 0 when the no-argument constructor is used.
     */
    public double spendToNextLevel = -1;
    public double depositToNextLevel = -1;
    public List<MembershipTransaction> transactionList = new ArrayList<>();

    public String tierStatusName;
    public String memberName;
    public String email;
    private String tierStatus;

    public RewardsUserOld() {}

    protected RewardsUserOld(Parcel in) {
        points = in.readLong();
        storeId = in.readString();
        customerId = in.readString();
        credit = in.readDouble();
        currentBalance = in.readDouble();
        // Uses MemberStatus's class loader so the enum's own CREATOR rebuilds it from its ordinal;
        // a null status comes back as null.
        status = in.readParcelable(MemberStatus.class.getClassLoader());
        memberName = in.readString();
        email = in.readString();
        tierStatus = in.readString();
        spendToNextLevel = in.readDouble();
        depositToNextLevel = in.readDouble();
        tierStatusName = in.readString();
        transactionList = in.createTypedArrayList(MembershipTransaction.CREATOR);
    }

    public static final Creator<RewardsUserOld> CREATOR = new Creator<RewardsUserOld>() {
        @Override
        public RewardsUserOld createFromParcel(Parcel in) {
            return new RewardsUserOld(in);
        }

        @Override
        public RewardsUserOld[] newArray(int size) {
            return new RewardsUserOld[size];
        }
    };


    /**
     * When prefTier is true, a non-empty tier name wins. Otherwise YES gives the tier name or the
     * generic member text, and EXPIRED gives the expired text. Every other status, null included,
     * gives the not-member text. Example: prefTier false, status INFO, tierStatusName "Gold"
     * returns the not-member string.
     */
    @Override
    public String getMemberStatusString(Context context, boolean prefTier)
    {
        if (prefTier && !TextUtils.isEmpty(tierStatusName))
            return tierStatusName;

        if (status == MemberStatus.YES) {
            if (!TextUtils.isEmpty(tierStatusName))
                return tierStatusName;

            return context.getString(R.string.memberstatus_member);
        }
        else if (status == MemberStatus.EXPIRED) {
            return context.getString(R.string.memberstatus_expired);
        }
        else
            return context.getString(R.string.memberstatus_not_member);
    }

    @Override
    public MembershipTransaction getLatestTransaction() {

        // Treats the first element as the latest; an empty list gives null.
        return transactionList.size() > 0 ? transactionList.get(0) : null;
    }

    public int getPoints() {
        // Narrows the stored long to int, so values beyond the int range wrap.
        return (int) points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public MemberStatus getMemberStatus() {

        // Reports a null status as NO; the methods that read the field directly handle null
        // through their own branches.
        return status == null ? MemberStatus.NO : status;
    }

    public void setMemberStatus(MemberStatus status) {
        this.status = status;
    }

    public String getCustomerId() {
        return customerId;
    }

    public double getBalance() {
        return currentBalance;
    }

    public void setBalance(double balance) {
        currentBalance = balance;
    }

    /**
     * True only when the store has registration attributes and the status is NO, CANCEL or IMPORT;
     * INFO, YES, EXPIRED and null give false. store is dereferenced, so it must be non-null.
     */
    public boolean needsMembershipRegistration(Store store) {
        return !store.getMembershipRegistrationAttributes().isEmpty() &&
                    ((status == RewardsUser.MemberStatus.NO) || (status == RewardsUser.MemberStatus.CANCEL) || (status == RewardsUser.MemberStatus.IMPORT));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(points);
        dest.writeString(storeId);
        dest.writeString(customerId);
        dest.writeDouble(credit);
        dest.writeDouble(currentBalance);
        dest.writeParcelable(status, flags);
        dest.writeString(memberName);
        dest.writeString(email);
        dest.writeString(tierStatus);
        dest.writeDouble(spendToNextLevel);
        dest.writeDouble(depositToNextLevel);
        dest.writeString(tierStatusName);
        dest.writeTypedList(transactionList);
    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    @Override
    public List<StoreChargeCardREST> getChargeCards() {
        return null;
    }
}
