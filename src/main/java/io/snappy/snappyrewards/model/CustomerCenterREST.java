/*
 * A customer's rewards profile as seen at a store, made Parcelable to pass between screens, and a
 * RewardsUser. It holds identity, coupons, redeem options, punch cards, charge cards, points,
 * balance, spending progress and membership data. Helper methods derive a display label for
 * membership status, decide whether membership registration is still needed for a given store, and
 * parse the expiry date string into a LocalDateTime. The Parcel constructor and writeToParcel must
 * visit fields in the same order.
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

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CustomerCenterREST implements Parcelable, RewardsUser {

	public String name;
    public String telephone;
    public String profilePic;
    
    public String storeName;
    public String cardImageUrl; //card image of the rewardcard



    public String memberType; //the store's brand name for the rewards member


    public String customerId;

    /**
     * Returns the live list, not a copy, so changes by callers show up in this object.
     */
    public List<StoreChargeCardREST> getChargeCards() {
        return chargeCards;
    }

    public List<CouponREST> coupons = new ArrayList<>();

    public List<RedeemItem> redeemOptions = new ArrayList<>();

	public List<PunchCardREST> punchCards = new ArrayList<>();

    public List<StoreChargeCardREST> chargeCards = new ArrayList<>();

    public boolean displayRewardsCard = false;

    public int points = 0;
    public double balance;
    public String balanceString;

    public String spendingProgressString;
	/**
	 * Defaults to -1 when no spending percentage is supplied.
	 */
	public int spendingPercent = -1;

	public boolean hasRewards = false;
    
    public boolean hasMembershipDeposit = false;

    public String membershipExpireDate;  //format yyyy-MM-dd

	public MemberStatus membershipStatus;

    public CustomerCenterREST() {
    }

    public static class RedeemItem implements Parcelable {
        public int points;
        public String description;
        public String imageUrl;

        protected RedeemItem(Parcel in) {
            points = in.readInt();
            description = in.readString();
            imageUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(points);
            dest.writeString(description);
            dest.writeString(imageUrl);
        }

        public static final Creator<RedeemItem> CREATOR = new Creator<RedeemItem>() {
            @Override
            public RedeemItem createFromParcel(Parcel in) {
                return new RedeemItem(in);
            }

            @Override
            public RedeemItem[] newArray(int size) {
                return new RedeemItem[size];
            }
        };
    }

    @Override
    public boolean needsMembershipRegistration(Store store) {
        return (!store.getMembershipRegistrationAttributes().isEmpty() && (membershipStatus == MemberStatus.NO || membershipStatus == MemberStatus.CANCEL || membershipStatus == MemberStatus.IMPORT));
    }

    public MemberStatus getMemberStatus() {
		return membershipStatus;
	}
	
	public void setMemberStatus(MemberStatus status) {
		this.membershipStatus = status;
	}

    public String getCustomerId() { return customerId; }
    public double getBalance() { return balance; }
    public void setBalance(double balance) {this.balance = balance;}


	/**
	 * Label priority: if usemembershipType is set, a non-empty memberType wins outright. Otherwise
	 * YES shows memberType or the generic member string; INFO and EXPIRED have their own strings;
	 * every other status, including null, gets the non-member string. For example, status EXPIRED
	 * with memberType "Gold" returns "Gold" when usemembershipType is true, but the expired string
	 * when it is false.
	 */
	public String getMemberStatusString(Context context, boolean usemembershipType) {
		if (usemembershipType && !TextUtils.isEmpty(memberType)) {
            return memberType;
        }
        if (membershipStatus == MemberStatus.YES) {
            if (!TextUtils.isEmpty(memberType)) {
                return memberType;
            }
			return context.getString(R.string.memberstatus_member);
		} else if (membershipStatus == MemberStatus.INFO) {
			return context.getString(R.string.memberstatus_not_member_but_registered);
		} else if (membershipStatus == MemberStatus.EXPIRED) {
			return context.getString(R.string.memberstatus_expired);
		}
        return context.getString(R.string.memberstatus_not_member); // Default to basic non member
	}

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public void setPoints(int points) {
        this.points = points;
    }

    /**
     * Always null for this type.
     */
    @Override
    public MembershipTransaction getLatestTransaction() {
        return null;
    }

    /**
     * Returns null for a null or empty string and for any text that does not parse with the
     * yyyy-MM-dd pattern. Parse failures are swallowed, so callers only need a null check. The
     * result has midnight as its time of day.
     */
    public LocalDateTime getMembershipExpireDateTime() {
        if (membershipExpireDate == null || membershipExpireDate.isEmpty()) {
            return null;
        }
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
        try {
            LocalDateTime expire_date_time = dateFormatter.parseLocalDateTime(membershipExpireDate);
            return expire_date_time;
        } catch (Exception ex) {
            //keep returning null
        }
        return null;
    }


	/**
	 * Reads fields in the same sequence writeToParcel writes them; each typed list is rebuilt with
	 * its element type's CREATOR.
	 */
	protected CustomerCenterREST(Parcel in) {
		name = in.readString();

        telephone = in.readString();
        profilePic = in.readString();

        storeName = in.readString();
        cardImageUrl = in.readString();

        memberType = in.readString();
        customerId = in.readString();

        coupons = in.createTypedArrayList(CouponREST.CREATOR);

        redeemOptions = in.createTypedArrayList(RedeemItem.CREATOR);

        punchCards = in.createTypedArrayList(PunchCardREST.CREATOR);

        chargeCards = in.createTypedArrayList(StoreChargeCardREST.CREATOR);


        displayRewardsCard = in.readByte() != 0;

        points = in.readInt();

        balance = in.readDouble();
        balanceString = in.readString();

        spendingProgressString = in.readString();
        spendingPercent = in.readInt();

        hasRewards = in.readByte() != 0;
        hasMembershipDeposit = in.readByte() != 0;

        membershipExpireDate = in.readString();

        // Membership status is the last value written and read, using MemberStatus's class loader.
        membershipStatus = in.readParcelable(MemberStatus.class.getClassLoader());
	}

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Writes in the same order the Parcel constructor reads; any new field must go at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
        dest.writeString(telephone);
        dest.writeString(profilePic);

        dest.writeString(storeName);
        dest.writeString(cardImageUrl);

        dest.writeString(memberType);

        dest.writeString(customerId);
        dest.writeTypedList(coupons);

        dest.writeTypedList(redeemOptions);

        dest.writeTypedList(punchCards);

        dest.writeTypedList(chargeCards);

        dest.writeByte((byte) (displayRewardsCard ? 1 : 0));

        dest.writeInt(points);

        dest.writeDouble(balance);
        dest.writeString(balanceString);

        dest.writeString(spendingProgressString);
        dest.writeInt(spendingPercent);

        dest.writeByte((byte) (hasRewards ? 1 : 0));
        dest.writeByte((byte) (hasMembershipDeposit ? 1 : 0));

        dest.writeString(membershipExpireDate);

        dest.writeParcelable(membershipStatus, flags);
	}

	public static final Creator<CustomerCenterREST> CREATOR = new Creator<CustomerCenterREST>() {
		@Override
		public CustomerCenterREST createFromParcel(Parcel in) {
			return new CustomerCenterREST(in);
		}

		@Override
		public CustomerCenterREST[] newArray(int size) {
			return new CustomerCenterREST[size];
		}
	};


}
