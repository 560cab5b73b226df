/*
 * Holds a customer's rewards state at one store, including credit, balance, points, coupons, punch
 * cards, charge cards and membership status, and exposes it through the RewardsUser interface.
 * Instances move between Android components as Parcels, and the constructor reads the fields in
 * exactly the order that writeToParcel writes them. Membership logic sits in two methods.
 * needsMembershipRegistration checks the store's registration attributes together with the current
 * status, and getMemberStatusString picks a display label from tierString and the status.
 */
package io.snappy.snappyrewards.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.snappy.common.model.Store;
import io.snappy.snappyrewards.R;

import java.util.List;

public class CustomerStoreRewardsREST implements Parcelable, RewardsUser {

    public String customerId;
    public double credit;
    public String tierString;
    public double balance;
    public String storeName;
    public String storeId;
    public String rewardsLogoUrl;
    public String rewardsCardUrl;
    public int points;
    public List<CouponREST> coupons;
    public List<PunchCardREST> punchCards;
    public List<StoreChargeCardREST> chargeCards;

    /**
     * The defaults are not a member, -1 spend to the next level and zero total spending; the
     * Parcel constructor replaces all of them with the parcelled values.
     */
    public boolean isMember = false;
    public double spendToNextLevel = -1;
    public double totalSpending = 0;

    public RewardsUser.MemberStatus membershipStatus = MemberStatus.NO;


    protected CustomerStoreRewardsREST(Parcel in) {
        customerId = in.readString();
        credit = in.readDouble();
        tierString = in.readString();
        balance = in.readDouble();
        storeName = in.readString();
        storeId = in.readString();
        rewardsLogoUrl = in.readString();
        rewardsCardUrl = in.readString();
        points = in.readInt();
        // Each createTypedArrayList pairs with a writeTypedList in writeToParcel, and a list
        // written as null reads back as null.
        coupons = in.createTypedArrayList(CouponREST.CREATOR);
        punchCards = in.createTypedArrayList(PunchCardREST.CREATOR);
        chargeCards = in.createTypedArrayList(StoreChargeCardREST.CREATOR);
        // The boolean travels as one byte, 1 for true and 0 for false, to match the write side.
        isMember = in.readByte() != 0;
        spendToNextLevel = in.readDouble();
        totalSpending = in.readDouble();
        // The status is read as a Parcelable with MemberStatus's class loader, so it must be
        // written with writeParcelable, as writeToParcel does.
        membershipStatus = in.readParcelable(MemberStatus.class.getClassLoader());
    }

    public static final Creator<CustomerStoreRewardsREST> CREATOR = new Creator<CustomerStoreRewardsREST>() {
        @Override
        public CustomerStoreRewardsREST createFromParcel(Parcel in) {
            return new CustomerStoreRewardsREST(in);
        }

        @Override
        public CustomerStoreRewardsREST[] newArray(int size) {
            return new CustomerStoreRewardsREST[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customerId);
        dest.writeDouble(credit);
        dest.writeString(tierString);
        dest.writeDouble(balance);
        dest.writeString(storeName);
        dest.writeString(storeId);
        dest.writeString(rewardsLogoUrl);
        dest.writeString(rewardsCardUrl);
        dest.writeInt(points);
        dest.writeTypedList(coupons);
        dest.writeTypedList(punchCards);
        dest.writeTypedList(chargeCards);
        dest.writeByte((byte) (isMember ? 1 : 0));
        dest.writeDouble(spendToNextLevel);
        dest.writeDouble(totalSpending);
        dest.writeParcelable(membershipStatus, flags);
    }

    @Override
    public MembershipTransaction getLatestTransaction() {
        // Always returns null, so callers get no transaction from this type.
        return null;
    }

    @Override
    public boolean needsMembershipRegistration(Store store) {
        // Registration is needed only when the store defines at least one registration attribute
        // and the status is NO, CANCEL or IMPORT. For example, YES or EXPIRED returns false even
        // when attributes exist, and an empty attribute list returns false for every status.
        return !store.getMembershipRegistrationAttributes().isEmpty()
                && (
                membershipStatus == MemberStatus.NO || membershipStatus == MemberStatus.CANCEL
                        || membershipStatus == MemberStatus.IMPORT);
    }

    public MemberStatus getMemberStatus() {
        return membershipStatus;
    }

    @Override
    public void setMemberStatus(MemberStatus status) {
        membershipStatus = status;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    @Override
    public double getBalance() {
        return balance;
    }

    @Override
    public void setBalance(double balance) {
        this.balance = balance;
    }


    @Override
    public String getMemberStatusString(Context c, boolean preferTierString) {
        if(preferTierString && !TextUtils.isEmpty(tierString)){
            return tierString;
        }
        if(membershipStatus == MemberStatus.YES){
            if(TextUtils.isEmpty(tierString)){
                return c.getString(R.string.memberstatus_member);
            }

            return tierString;
        }

        if(membershipStatus == MemberStatus.EXPIRED){
            return c.getString(R.string.memberstatus_expired);
        }

        return c.getString(R.string.memberstatus_not_member);
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public List<StoreChargeCardREST> getChargeCards() {
        return chargeCards;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
