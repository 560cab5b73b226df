/*
 * Holds five optional category summaries for a report and exposes flat getters that reach into
 * each summary's genericSummary. Every getter checks both the category object and its
 * genericSummary for null and returns zero when either is missing, so a partial response still
 * gives numbers. The five summaries are parcelled as nested Parcelables in one fixed order and
 * read back in that order.
 */
package io.snappy.snappyrewards.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RWSummaryReportResponse implements Parcelable{

    public PointsSummary pointsSummary;
    public GiftCardSummary giftcardsSummary;
    public CouponSummary couponsSummary;
    public MembershipSummary membershipsSummary;
    public PunchCardsSummary punchCardsSummary;

    /**
     * Read order must match the write order below: points, gift cards, coupons, memberships, punch
     * cards; a mismatch would hand a value to the wrong class loader.
     */
    protected RWSummaryReportResponse(Parcel in) {
        pointsSummary = in.readParcelable(PointsSummary.class.getClassLoader());
        giftcardsSummary = in.readParcelable(GiftCardSummary.class.getClassLoader());
        couponsSummary = in.readParcelable(CouponSummary.class.getClassLoader());
        membershipsSummary = in.readParcelable(MembershipSummary.class.getClassLoader());
        punchCardsSummary = in.readParcelable(PunchCardsSummary.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null, so a missing category is written as null and read back as
        // null, which the getters then turn into zero.
        dest.writeParcelable(pointsSummary, flags);
        dest.writeParcelable(giftcardsSummary, flags);
        dest.writeParcelable(couponsSummary, flags);
        dest.writeParcelable(membershipsSummary, flags);
        dest.writeParcelable(punchCardsSummary, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns zero when no points data arrived, so callers cannot tell "no data" from "zero
     * earned".
     */
    public int getPointsEarned(){
        if(pointsSummary != null && pointsSummary.genericSummary != null){
            return pointsSummary.genericSummary.totalPointsEarned;
        }
        return 0;
    }

    public int getPointsRedeemed(){
        if(pointsSummary != null && pointsSummary.genericSummary != null){
            return pointsSummary.genericSummary.totalPointsRedeemed;
        }
        return 0;
    }

    /**
     * The (int) cast truncates the stored purchase count toward zero before returning it.
     */
    public int getGiftCardPurchased(){
        if(giftcardsSummary != null && giftcardsSummary.genericSummary != null){
            return (int)giftcardsSummary.genericSummary.purchaseCount;
        }
        return 0;
    }

    /**
     * The 0.0f fallback is widened to the double 0.0; amounts come from genericSummary without
     * rounding.
     */
    public double getGiftCardPurchasedAmount(){
        if(giftcardsSummary != null && giftcardsSummary.genericSummary != null){
            return giftcardsSummary.genericSummary.purchaseAmount;
        }
        return 0.0f;
    }

    /**
     * Same null guard and (int) truncation as the purchase count, applied to the redeem count.
     */
    public int getGiftCardRedeemed(){
        if(giftcardsSummary != null && giftcardsSummary.genericSummary != null){
            return (int)giftcardsSummary.genericSummary.redeemCount;
        }
        return 0;
    }

    public double getGiftCardRedeemedAmount(){
        if(giftcardsSummary != null && giftcardsSummary.genericSummary != null){
            return giftcardsSummary.genericSummary.redeemAmount;
        }
        return 0.0f;
    }

    /**
     * Membership getters all depend on membershipsSummary.genericSummary; if either is null,
     * deposit, spent, selfcare and tip amounts all read as 0.0.
     */
    public double getMembershipDepositAmount(){
        if(membershipsSummary != null && membershipsSummary.genericSummary != null){
            return membershipsSummary.genericSummary.depositAmount;
        }
        return 0f;
    }

    public double getMembershipDepositSpentAmount(){
        if(membershipsSummary != null && membershipsSummary.genericSummary != null){
            return membershipsSummary.genericSummary.paidWithDepositAmount;
        }
        return 0f;
    }

    /**
     * Reads selfcareDepositAmount from the same membership summary that backs the deposit getter.
     */
    public double getSelfcareDepositAmount(){
        if(membershipsSummary != null && membershipsSummary.genericSummary != null){
            return membershipsSummary.genericSummary.selfcareDepositAmount;
        }
        return 0f;
    }

    public double getMembershipTipAmount(){
        if(membershipsSummary != null && membershipsSummary.genericSummary != null){
            return membershipsSummary.genericSummary.tipsAmount;
        }
        return 0f;
    }

    /**
     * Coupon counts come from couponsSummary; "sent" maps to instancesAssigned.
     */
    public int getCouponSent(){
        if(couponsSummary != null && couponsSummary.genericSummary != null){
            return couponsSummary.genericSummary.instancesAssigned;
        }
        return 0;
    }

    public int getCouponRedeemed(){
        if(couponsSummary != null && couponsSummary.genericSummary != null){
            return couponsSummary.genericSummary.instancesRedeemed;
        }
        return 0;
    }

    /**
     * Punch card getters read from punchCardsSummary; "earned" maps to totalPunchCardPointsEarned
     * and "redeemed" to totalPunchCardUnitsRedeemed.
     */
    public int getPunchCardsEarned(){
        if(punchCardsSummary != null && punchCardsSummary.genericSummary != null){
            return punchCardsSummary.genericSummary.totalPunchCardPointsEarned;
        }
        return 0;
    }

    public int getPunchCardsRedeemed(){
        if(punchCardsSummary != null && punchCardsSummary.genericSummary != null){
            return punchCardsSummary.genericSummary.totalPunchCardUnitsRedeemed;
        }
        return 0;
    }

    /**
     * Android finds this public static CREATOR to rebuild the response from a Parcel.
     */
    public static final Creator<RWSummaryReportResponse> CREATOR = new Creator<RWSummaryReportResponse>() {
        @Override
        public RWSummaryReportResponse createFromParcel(Parcel in) {
            return new RWSummaryReportResponse(in);
        }

        @Override
        public RWSummaryReportResponse[] newArray(int size) {
            return new RWSummaryReportResponse[size];
        }
    };
}
