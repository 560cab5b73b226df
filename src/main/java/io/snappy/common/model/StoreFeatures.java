/*
 * Holds a store's feature switches, read as public fields. Most default to false, while
 * membershipDepositSupported, webLineupSupported and membershipCheckSupported default to true, and
 * unassigned fields take Java's false. Each helper method combines membershipSupported with more
 * specific flags, so none of those features reports as supported while membership itself is off.
 */
package io.snappy.common.model;

import java.util.ArrayList;
import java.util.List;

public class StoreFeatures {
    public boolean pickupSupported;
    public boolean deliverySupported;
    public boolean dineInSupported;
    public boolean membershipMigrationSupported = false;
    public boolean guestRewardsSupported = false;
    public boolean guestRewardsRegistrationRequired = false;
    public boolean guestGiftcardSupported = false;
    public boolean guestGiftcardAutoApproveSupported = false;
    public boolean membershipSeparateRegistrationSupported = false;
    public boolean membershipDepositSupported = true;
    public boolean membershipSupported = false;
    public boolean membershipFeeSupported = false;
    public boolean membershipPayNoRewards = false;
    public boolean membershipCorpAccountSupported = false;
    public boolean rewardsSkipValidation = false;
    public boolean rewardsStaffFacingMode = false;
    public boolean rewardsPunchCardSupported = false;
    public boolean orderingSupported = false;
    public boolean timeOfPointsByOrderTypeSupported;
    /**
     * Starts as an empty list rather than null.
     */
    public List<String> allowedInternationAreaCodes = new ArrayList<>();
    public boolean lineupPrintSupported = false;
    public boolean chargeCardsSupported = false;
    public boolean membershipPhysicalCardSupported = false;
    public boolean guestRewardsPrintSupported = false;
    public boolean rewardsPromptForTableNumber = false;
    public boolean couponSupported = false;
    public boolean physicalGiftcardSupported = false;
    public boolean tableManagementSupported = false;
    public boolean inStoreReservationSupported = false;
    public boolean inStoreLineupSupported = false;
    public boolean guestRewardsCashBackSupported = false;
    public boolean allowWalkinPartyInfo = false;
    public boolean supportLineupDashboard = false;
    public boolean lineupVoiceReminderSupported = false;
    public boolean webLineupSupported = true;
    public boolean cpLineupSupported = false;
    public boolean cpReservationSupported = false;
    public boolean membershipCheckSupported = true;
    public boolean supportCouponSending = false;
    public boolean contactTracingSupported = false;
    public boolean serviceRequestSupported = false;
    public boolean keepHistory;

    public boolean isEnterpriseMembershipSupported() {
        return membershipSupported && membershipCorpAccountSupported;
    }
    public boolean isSeparateMembershipRegistrationSupported() {
        // This is true when separate registration is switched on, or when a fee is charged without
        // a deposit. Example: membership on, separate off, deposit off and fee on gives true;
        // turning the deposit on gives false.
        return membershipSupported && (membershipSeparateRegistrationSupported || (!membershipDepositSupported && membershipFeeSupported));
    }
    public boolean isMembershipDepositSupported() {
        return membershipSupported && membershipDepositSupported;
    }
    /**
     * Uses the same condition as isMembershipDepositSupported.
     */
    public boolean isPaymentSupported() {
        return membershipSupported && membershipDepositSupported;
    }
}
