/*
 * Starts the screens of the rewards, membership, punch card, gift card, coupon and charge card
 * flows. It picks the next screen from the current store's features and settings and from the
 * flags on a RewardsFlowContext. Most start methods build an Intent for one activity, put a flow
 * context under the flowContext key and start it, often on a new context built from the caller's
 * with a few fields set, so each screen gets the state the next one reads. The store comes from
 * SnappySingleton, and where a method needs it and finds none it reports a critical error and
 * starts nothing. Three methods call the REST service first and only move on from its callback,
 * reporting back through optional onFail and onSuccess callbacks. The restart methods clear the
 * back stack down to a root screen, and a few screens are started for a result whose request code
 * the caller must handle.
 */
package io.snappy.snappyrewards.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.activity.SnappyActivity;
import io.snappy.common.model.Store;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.activity.ChargeCardPayActivity;
import io.snappy.snappyrewards.activity.CustomerPurchaseCustomizationActivity;
import io.snappy.snappyrewards.activity.CustomerWelcomeActivity;
import io.snappy.snappyrewards.activity.GiftCardLoginActivity;
import io.snappy.snappyrewards.activity.GiftCardPurchaseActivity;
import io.snappy.snappyrewards.activity.GiftCardSummaryActivity;
import io.snappy.snappyrewards.activity.MainSelectionActivity;
import io.snappy.snappyrewards.activity.MembershipCheckActivity;
import io.snappy.snappyrewards.activity.MembershipDepositDoneActivity;
import io.snappy.snappyrewards.activity.MembershipDepositLoginActivity;
import io.snappy.snappyrewards.activity.MembershipDepositSummaryActivity;
import io.snappy.snappyrewards.activity.MembershipGiftCardPayDoneActivity;
import io.snappy.snappyrewards.activity.MembershipGiftCardPaySummaryActivity;
import io.snappy.snappyrewards.activity.MembershipMigrateActivity;
import io.snappy.snappyrewards.activity.MembershipPayDoneActivity;
import io.snappy.snappyrewards.activity.MembershipPayLoginActivity;
import io.snappy.snappyrewards.activity.MembershipPaySummaryActivity;
import io.snappy.snappyrewards.activity.MembershipRegisterActivity;
import io.snappy.snappyrewards.activity.MembershipRegisterCompanyLoginActivity;
import io.snappy.snappyrewards.activity.MembershipSelectionActivity;
import io.snappy.snappyrewards.activity.OperatorMainActivity;
import io.snappy.snappyrewards.activity.OperatorMembershipDepositActivity;
import io.snappy.snappyrewards.activity.OperatorWaitingMembershipPayActivity;
import io.snappy.snappyrewards.activity.PunchCardEarnActivity;
import io.snappy.snappyrewards.activity.PunchCardEnterMobileActivity;
import io.snappy.snappyrewards.activity.RewardsBaseActivity;
import io.snappy.snappyrewards.activity.RewardsEnterTableNumberActivity;
import io.snappy.snappyrewards.activity.RewardsGainChooseRewardActivity;
import io.snappy.snappyrewards.activity.RewardsGainEndActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterAmountActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterMobileActivity;
import io.snappy.snappyrewards.activity.RewardsGainEnterQuantityActivity;
import io.snappy.snappyrewards.activity.RewardsGainPOSEnterAmountActivity;
import io.snappy.snappyrewards.activity.RewardsRedeemEnterMobileActivity;
import io.snappy.snappyrewards.activity.RewardsSummaryActivity;
import io.snappy.snappyrewards.activity.SelectCouponActivity;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.MembershipGiftCardPayData;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.OperatorStartMembershipPayRequest;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsPrintInfo;
import io.snappy.snappyrewards.model.RewardsSplitData;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Holds only static methods and string constants, so it keeps no state of its own; every call
 * works from its arguments and the store in SnappySingleton.
 */
public class RewardsFlowUtil {

    /////// CONSTANTS ///////

    public static final String INTENT_FLOW_CONTEXT = "flowContext";
    /**
     * Extra key for the checked-in customer. The customer purchase flows put a
     * RewardsCheckinResponse under it, while the operator deposit flow puts a CustomerCenterREST,
     * so each receiving screen must read the type its own flow sends. INTENT_FLOW_CONTEXT above is
     * the key the screens read the flow context from.
     */
    public static final String INTENT_CHECKED_IN_USER = "checkedInUser";

    /////// INITIAL FLOWS ///////

    public static void restartFromCustomerCheckin(Activity activity) {
        // With CLEAR_TOP and NEW_TASK, if the welcome screen is already in the task, every
        // activity above it is finished and it is brought forward, which ends whatever flow was
        // running; the slide animation then applies to that transition.
        Intent intent = new Intent(activity, CustomerWelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public static void restartFromOperatorMain(Activity activity) {
        // Same as the two-argument form with no toast message and no user to open.
        restartFromOperatorMain(activity, null);
    }

    public static void restartFromOperatorMain(Activity activity, String toastMessage) {
        // Delegates with no user to open.
        restartFromOperatorMain(activity, toastMessage, null);
    }

    public static void restartFromOperatorMain(Activity activity, String toastMessage, StoreCheckedInUser openUser) {
        // Both extras are put even when null, so OperatorMainActivity sees the keys with null
        // values; the back stack above the operator main screen is cleared as in the customer
        // restart.
        Intent intent = new Intent(activity, OperatorMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("toastMessage", toastMessage);
        intent.putExtra("openUser", openUser);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public static void restartFromMain(Activity activity) {
        // Delegates with no toast message.
        restartFromMain(activity, null);
    }

    public static void restartFromMain(Activity activity, String message) {
        // Unlike the other restart methods, no transition animation is overridden here, so the
        // system default is used.
        Intent intent = new Intent(activity, MainSelectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("toastMessage", message);
        activity.startActivity(intent);
    }

    public static void restartFromMainWithPendingAmount(SnappyActivity activity, double amount, String onBehalf) {
        // The pending amount and the onBehalfOf name go to the main selection screen, which is
        // brought forward with the stack above it cleared.
        Intent intent = new Intent(activity, MainSelectionActivity.class);
        intent.putExtra("pendingAmount", amount);
        intent.putExtra("onBehalfOf", onBehalf);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /////// SUB FLOWS ///////

    public static void startMembershipDepositFlow(SnappyActivity activity, RewardsFlowContext flowContext, boolean isFromMainSelection) {
        // Written on the caller's own context before the branch, so the caller sees the flag too;
        // the not-logged-in branch sets it again on its new context.
        flowContext.isFromMainSelection = isFromMainSelection;
        if (flowContext.isLoggedIn()) {
            Store currentStore = SnappySingleton.getStore();
            // A logged-in deposit needs the store to check registration info; without one the
            // critical error handler runs and no screen is started.
            if (currentStore == null) {
                RewardsUtil.handleCriticalError(activity);
                return;
            }
            RewardsUser user = flowContext.getUser();
            // A user whose registration info for this store is filled goes straight to the deposit
            // summary; otherwise the registration screen opens first with MEMBERSHIP as its next
            // step, so the deposit follows registration.
            if (flowContext.hasFilledRegistrationInfo(currentStore)) {
                startMembershipDepositActivity(activity, flowContext, user, flowContext.userAuthToken);
            } else {
                startMembershipRegisterActivity(activity, flowContext, user, flowContext.userAuthToken, MembershipRegisterActivity.NEXT_STEP.MEMBERSHIP);
            }
        } else {
            // Without a logged-in user the flow starts at the deposit login screen on a new
            // context that carries the flag.
            RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
            newFlowContext.isFromMainSelection = isFromMainSelection;
            startMembershipLoginActivity(activity, newFlowContext);
        }
    }

    public static void startPayCheckFlow(SnappyActivity activity, RewardsFlowContext flowContext) {
        Store currentStore = SnappySingleton.getStore();
        // With no store, an error naming the missing store is shown and no screen is started.
        if (currentStore == null) {
            RewardsUtil.handleCriticalError(activity, activity.getString(R.string.error_no_store));
            return;
        }
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        // Set on the new context, so the following screens run as a payment flow; the caller's
        // object is not touched by this assignment.
        newFlowContext.isPaymentFlow = true;
        // The table number prompt comes first when the store asks for it, and the table screen is
        // told to go on with REWARD. Otherwise the store's quantityBasedRewards setting decides
        // between the quantity screen and the amount screen.
        if (currentStore.features.rewardsPromptForTableNumber) {
            startRewardsEnterTableNumberActivity(activity, newFlowContext, RewardsEnterTableNumberActivity.NEXT_STEP.REWARD);
        } else {
            if (currentStore.settings.rewardsSettings.quantityBasedRewards) {
                startRewardsGainEnterQuantityActivity(activity, newFlowContext);
            } else {
                startRewardsGainEnterAmountActivity(activity, newFlowContext);
            }
        }
    }

    public static void startVIPPayFlow(SnappyActivity activity, RewardsFlowContext flowContext) {
        Store currentStore = SnappySingleton.getStore();
        if (currentStore == null) {
            RewardsUtil.handleCriticalError(activity, activity.getString(R.string.error_no_store));
            return;
        }
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.isPaymentFlow = true;
        // This flag makes startBillAmountFlow send the entered amount to the membership pay login
        // instead of the normal reward gain. Unlike startPayCheckFlow, the quantity setting is not
        // checked: after the optional table number this flow always goes to the amount screen.
        newFlowContext.quantityBasedVIPPay = true;
        if (currentStore.features.rewardsPromptForTableNumber) {
            startRewardsEnterTableNumberActivity(activity, newFlowContext, RewardsEnterTableNumberActivity.NEXT_STEP.REWARD);
        } else {
            startRewardsGainEnterAmountActivity(activity, newFlowContext);
        }
    }

    public static void startMembershipPayFlowWithTelephone(SnappyActivity activity, StoreCheckedInUser checkedInUser, String telephone, boolean isFromOperator) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext();
        // The telephone is kept only when non-empty, so a null or empty string leaves the field as
        // the new context sets it.
        if (!TextUtils.isEmpty(telephone)) {
            newFlowContext.telephone = telephone;
        }
        // The checked-in user is stored only in operator mode; otherwise the argument is ignored.
        // Operator mode also clears isFromMainSelection and later makes startBillAmountFlow take
        // the operator payment path.
        if (isFromOperator) {
            newFlowContext.isFromOperator = true;
            newFlowContext.isFromMainSelection = false;
            newFlowContext.checkedInUser = checkedInUser;
        }
        newFlowContext.isPaymentFlow = true;
        // Skips the table number prompt and the quantity setting that startPayCheckFlow applies.
        startRewardsGainEnterAmountActivity(activity, newFlowContext);
    }

    public static void startPunchCardFlow(SnappyActivity activity, RewardsFlowContext flowContext) {
        Store currentStore = SnappySingleton.getStore();
        if (currentStore == null) {
            RewardsUtil.handleCriticalError(activity, activity.getString(R.string.error_no_store));
            return;
        }
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.isPaymentFlow = true;
        // Here the table number screen is told to go on with PUNCH_CARD, so the punch card earn
        // screen follows it.
        if (currentStore.features.rewardsPromptForTableNumber) {
            startRewardsEnterTableNumberActivity(activity, newFlowContext, RewardsEnterTableNumberActivity.NEXT_STEP.PUNCH_CARD);
        } else {
            startPunchCardEarnActivity(activity, newFlowContext);
        }
    }

    /////// GAIN / EARN ACTIVITIES ///////

    public static void startRewardsGainEnterAmountActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Store currentStore = SnappySingleton.getStore();
        // Same store check as the other flows, with a fixed message.
        if (currentStore == null) {
            RewardsUtil.handleCriticalError(activity, "Cannot determine store");
            return;
        }
        // Stores that support POS get the screen for POS-provided amounts; others enter the amount
        // by hand. The context is passed as given, not a new one.
        if (currentStore.rewardsPosSupported) {
            Intent intent = new Intent(activity, RewardsGainPOSEnterAmountActivity.class);
            intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, RewardsGainEnterAmountActivity.class);
            intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
            activity.startActivity(intent);
        }
    }

    public static void startRewardsGainEnterQuantityActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        // There is no POS variant for quantities, so no store lookup is made here.
        Intent intent = new Intent(activity, RewardsGainEnterQuantityActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startPunchCardEarnActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, PunchCardEarnActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startPunchCardMobileActivity(SnappyActivity activity, LinkedHashMap<PunchCardDefinitionREST, Integer> punchCardAmount, RewardsFlowContext flowContext) {
        // The LinkedHashMap keeps the punch cards in the order they were added; it is set on a new
        // context before the mobile number screen opens.
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.punchCardAmount = punchCardAmount;
        Intent intent = new Intent(activity, PunchCardEnterMobileActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        activity.startActivity(intent);
    }

    /////// REWARDS FLOWS ///////

    /**
     * A bill amount, entered or pushed by the POS, goes on by the flow. The branch order matters:
     * operator mode wins over quantity-based VIP pay, which wins over membership deposit; the plain
     * reward gain flow comes last.
     */
    public static void startBillAmountFlow(RewardsBaseActivity activity, Store store, RewardsFlowContext flowContext, double amount, RewardsUtil.Callback onFail, RewardsUtil.Callback onSuccess) {
        // Only the selection and reward gain branches use amount, and only the reward gain branch
        // ever calls onFail or onSuccess. The operator and VIP branches read the bill from the
        // context's totalBillAmount, so that field must already hold it.
        if (flowContext.isFromOperator) {
            startOperatorMembershipPayFlow(activity, flowContext, false, false);
        } else if (flowContext.quantityBasedVIPPay) {
            startMembershipPayFlow(activity, flowContext, false, false);
        } else if (store.features.isMembershipDepositSupported()) {
            // The amount becomes the new context's totalBillAmount for the membership selection
            // screen.
            startMembershipSelectionActivity(activity, flowContext, amount);
        } else {
            startRewardGainFlow(activity, flowContext, amount, onFail, onSuccess);
        }
    }

    public static void startRewardGainFlow(final RewardsBaseActivity activity, RewardsFlowContext flowContext, double totalAmountSpend, final RewardsUtil.Callback onFail, final RewardsUtil.Callback onSuccess) {
        // A missing store fails at once: the error handler runs and onFail, if given, is called
        // with null.
        final Store store = SnappySingleton.getStore();
        if (store == null) {
            RewardsUtil.handleCriticalError(activity, "Cannot determine store");
            if (onFail != null) {
                onFail.onCallback(null);
            }
            return;
        }
        final RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        // The chained assignment stores the amount on the new context and keeps a final copy that
        // the async callback below can read; for example, 25.0 spent becomes both totalBillAmount
        // and spentAmount.
        final double spentAmount = newFlowContext.totalBillAmount = totalAmountSpend;
        // An empty auth token means no customer is logged in. When the store requires a printed
        // ticket in that case, the points are earned later through the ticket instead of now.
        if (store.settings.rwSettings.printTicketToEarnRewards && TextUtils.isEmpty(newFlowContext.userAuthToken)) {
            activity.showLoading();
            SnappyRewardsRESTService.earnRewardsLater(activity, totalAmountSpend, new SnappyRequestCallback<SnappyRewardsRESTService.RewardsEarnLaterResponse>() {
                @Override
                public void onSuccess(SnappyRewardsRESTService.RewardsEarnLaterResponse response, Header[] headers, int statusCode) {
                    // The response may arrive after the activity has been destroyed; then nothing
                    // more is done, not even the callbacks.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    // A null response counts as failure: loading is hidden, onFail runs and an
                    // error toast is shown.
                    if (response == null) {
                        activity.hideLoading();
                        if (onFail != null) {
                            onFail.onCallback(null);
                        }
                        Toast.makeText(activity, R.string.error_earn_rewards_later, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ticket carries the URL and points from the server, the amount spent and
                    // the store's rewards.
                    RewardsPrintInfo.RewardsEarnLaterInfo earnLaterInfo = new RewardsPrintInfo.RewardsEarnLaterInfo(response.url, spentAmount, response.points, store.getStoreRewards());
                    RewardsApplication rewardsApplication = (RewardsApplication) activity.getApplication();
                    // The print task is queued only if the application has a print thread; without
                    // one the user gets a toast and neither callback is called.
                    if (rewardsApplication.getPrintThread() != null) {
                        rewardsApplication.getPrintThread().addPrintTask(earnLaterInfo);
                        // Checked again after queueing, so onSuccess and the exit to main run only
                        // on a live activity; the print task stays queued either way.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        if (onSuccess != null) {
                            onSuccess.onCallback(null);
                        }
                        // Returns to the main screen with the rewards success message.
                        activity.onExitToMain(newFlowContext, null, false, false, null, activity.getString(R.string.rewards_successful), false);
                    } else {
                        activity.hideLoading();
                        Toast.makeText(activity, R.string.error_print_not_enabled, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(ErrorREST error) {
                    // On a destroyed activity the error is dropped; otherwise onFail runs and the
                    // same toast is shown as for a null response.
                    if (activity.isDestroyed()) {
                        return;
                    }
                    if (onFail != null) {
                        onFail.onCallback(null);
                    }
                    Toast.makeText(activity, R.string.error_earn_rewards_later, Toast.LENGTH_LONG).show();
                }
            });
        } else if (!store.settings.rwSettings.showRewardsOptions) {
            // Without reward options, points are earned directly, with no split data.
            startGainRewardSubFlow(activity, newFlowContext, totalAmountSpend, EarnRewardRequest.REWARD_TYPE.POINTS, null, onFail, onSuccess);
        } else {
            startChooseRewardActivity(activity, newFlowContext, null);
            // Here onSuccess means the choose-reward screen was started, not that a reward was
            // earned.
            if (onSuccess != null) {
                onSuccess.onCallback(null);
            }
        }
    }

    public static void startOperatorMembershipPayFlow(final SnappyActivity activity, final RewardsFlowContext flowContext, final boolean wantToBeMember, final boolean chargeCard) {
        OperatorStartMembershipPayRequest request = new OperatorStartMembershipPayRequest();
        // The customer comes from the checked-in user on the context.
        request.customerId = flowContext.getCheckedInCustomerId();
        // The bill amount is sent in hundredths, rounded to the nearest one, so 12.50 becomes
        // 1250 and 0.29 becomes 29.
        request.amount = Math.round(flowContext.totalBillAmount * 100.0);
        // The waiting screen opens only after the server accepts the payment request; on error a
        // toast with the server's message is shown and the flow stays on the current screen.
        SnappyRewardsRESTService.initiateMembershipPayment(activity, request, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void nothing, Header[] headers, int statusCode) {
                Intent intent = new Intent(activity, OperatorWaitingMembershipPayActivity.class);
                // The caller's context is passed as given, with the bill it holds.
                intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
                // The request code must match the code the calling activity checks in
                // onActivityResult.
                activity.startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_OPERATOR_WAIT_MEMBERSHIP_PAY);
            }

            @Override
            public void onError(ErrorREST error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void startMembershipPayFlow(SnappyActivity activity, RewardsFlowContext flowContext, boolean wantToBeMember, boolean chargeCard) {
        // Both flags reach the pay login screen as boolean extras.
        startMembershipLoginForPayActivity(activity, flowContext, wantToBeMember, chargeCard);
    }

    public static void startRewardsRedeemFlow(SnappyActivity activity, RewardsFlowContext flowContext, Store currentStore) {
        // The store is passed in rather than read from SnappySingleton and is used directly, so it
        // must be non-null. The table number screen then goes on with REDEEM.
        if (currentStore.features.rewardsPromptForTableNumber) {
            RewardsFlowUtil.startRewardsEnterTableNumberActivity(activity, flowContext, RewardsEnterTableNumberActivity.NEXT_STEP.REDEEM);
        } else {
            startRewardsRedeemActivity(activity, flowContext);
        }
    }

    public static void startRewardsEnterTableNumberActivity(SnappyActivity activity, RewardsFlowContext flowContext, RewardsEnterTableNumberActivity.NEXT_STEP nextStep) {
        Intent intent = new Intent(activity, RewardsEnterTableNumberActivity.class);
        // The next step travels as the enum's name string, so the extra is a plain String.
        intent.putExtra("nextStep", nextStep.name());
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startRewardsRedeemActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, RewardsRedeemEnterMobileActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    /////// MEMBERSHIP DEPOSIT ACTIVITIES ///////

    public static void startMembershipDepositActivity(SnappyActivity activity, RewardsFlowContext flowContext, RewardsUser user, String userAuthToken) {
        // The user and token are set on a new context before the deposit summary screen opens.
        final RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.setUser(user);
        newFlowContext.userAuthToken = userAuthToken;
        Intent intent = new Intent(activity, MembershipDepositSummaryActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        activity.startActivity(intent);
    }

    public static void startMembershipRegisterActivity(SnappyActivity activity, RewardsFlowContext flowContext, RewardsUser user, String userAuthToken, MembershipRegisterActivity.NEXT_STEP nextStep) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.setUser(user);
        newFlowContext.userAuthToken = userAuthToken;
        // The user must be non-null because its customer id is read here; the token goes both on
        // the context and to getCreateIntent.
        Intent intent = MembershipRegisterActivity.getCreateIntent(activity, newFlowContext, nextStep, user.getCustomerId(), userAuthToken, null);
        activity.startActivity(intent);
    }

    public static void startMembershipRegistrationFlow(SnappyActivity activity) {
        RewardsFlowContext flowContext = new RewardsFlowContext();
        // A fresh context flagged for registration only, starting at the same login screen that
        // the deposit flow uses when no user is logged in.
        flowContext.isMembershipRegistrationOnly = true;
        startMembershipLoginActivity(activity, flowContext);
    }

    public static void startEnterpriseMembershipRegistrationFlow(SnappyActivity activity) {
        RewardsFlowContext flowContext = new RewardsFlowContext();
        // Same flag, but the flow starts at the company login screen.
        flowContext.isMembershipRegistrationOnly = true;
        startEnterpriseMembershipLoginActivity(activity, flowContext);
    }

    private static void startMembershipLoginActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, MembershipDepositLoginActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    private static void startEnterpriseMembershipLoginActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, MembershipRegisterCompanyLoginActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startMembershipSelectionActivity(SnappyActivity activity, RewardsFlowContext flowContext, double billAmount) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.totalBillAmount = billAmount;
        // The bill is set on a new context before the selection screen opens.
        Intent intent = new Intent(activity, MembershipSelectionActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        activity.startActivity(intent);
    }

    public static void startMembershipDepositDoneActivity(SnappyActivity activity, RewardsFlowContext flowContext, RewardsUser user, boolean paymentRequested) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.setUser(user);
        Intent intent = new Intent(activity, MembershipDepositDoneActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        // The paymentRequested flag is sent under the key membershipFee.
        intent.putExtra("membershipFee", paymentRequested);
        activity.startActivity(intent);
    }

    /////// MEMBERSHIP PAY ACTIVITIES ///////

    private static void startMembershipLoginForPayActivity(SnappyActivity activity, RewardsFlowContext flowContext, boolean wantToBeMember, boolean chargeCard) {
        Intent intent = new Intent(activity, MembershipPayLoginActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        intent.putExtra("wantToBeMember", wantToBeMember);
        intent.putExtra("chargeCard", chargeCard);
        activity.startActivity(intent);
    }

    public static void startMembershipPaySummaryActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, MembershipPaySummaryActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startMembershipPayDoneActivity(SnappyActivity activity, double tipAmount, RewardsFlowContext flowContext, RewardsUser user, MembershipTransaction payBillTransaction) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        // The tip, user and pay transaction are set on a new context for the done screen.
        newFlowContext.tipAmount = tipAmount;
        newFlowContext.setUser(user);
        newFlowContext.payBillTransaction = payBillTransaction;
        Intent intent = new Intent(activity, MembershipPayDoneActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        activity.startActivity(intent);
    }

    /////// GIFT CARD PAY ACTIVITIES ///////

    public static void startMembershipGiftCardPaySummaryActivity(SnappyActivity activity, GiftCardREST giftCard, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, MembershipGiftCardPaySummaryActivity.class);
        // The gift card goes as its own extra next to the context.
        intent.putExtra("giftCard", giftCard);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startMembershipGiftCardPayDoneActivity(SnappyActivity activity, double tipAmount, RewardsFlowContext flowContext, MembershipGiftCardPayData transaction) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        // Only the tip goes on the context; the transaction is a separate extra.
        newFlowContext.tipAmount = tipAmount;
        Intent intent = new Intent(activity, MembershipGiftCardPayDoneActivity.class);
        intent.putExtra("transaction", transaction);
        intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        activity.startActivity(intent);
    }

    /////// GAIN / EARN ACTIVITY HELPER METHODS ///////

    public static void startRewardsGainEndActivity(RewardsBaseActivity activity, String customerId, ArrayList<RewardsTransaction> results, RewardsSplitData splitData, RewardsGainEndActivity.TYPE type, RewardsFlowContext flowContext) {
        // Same as the seven-argument form with no success message.
        startRewardsGainEndActivity(activity, customerId, results, splitData, type, flowContext, null);
    }

    public static void startRewardsGainEndActivity(RewardsBaseActivity activity, String customerId, ArrayList<RewardsTransaction> results, RewardsSplitData splitData, RewardsGainEndActivity.TYPE type, RewardsFlowContext flowContext, String successMessage) {
        Store currentStore = SnappySingleton.getStore();
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        // gainTransaction is set only when there is exactly one result; for null, empty or several
        // results the field is left as the new context has it.
        if (results != null && results.size() == 1) {
            newFlowContext.gainTransaction = results.get(0);
        }
        // The end screen is shown when no store is known, or when the store is not in staff-facing
        // mode and has the survey on; otherwise the flow exits to main with successMessage. For
        // example, staff-facing mode with the survey on still exits to main.
        if (currentStore == null || (!currentStore.features.rewardsStaffFacingMode && currentStore.settings.rwSettings.rewardsSurvey)) {
            Intent intent = new Intent(activity, RewardsGainEndActivity.class);
            intent.putParcelableArrayListExtra("rewardEarned", results);
            intent.putExtra("customerId", customerId);
            // The type travels as its string form.
            intent.putExtra("type", type.toString());
            intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
            if (splitData != null) {
                intent.putExtra("splitData", splitData);
            }
            activity.startActivity(intent);
        } else {
            activity.onExitToMain(newFlowContext, null, false, false, null, successMessage, true);
        }
    }

    public static void startChooseRewardActivity(SnappyActivity activity, RewardsFlowContext flowContext, RewardsSplitData splitData) {
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        Intent chooseRewardsIntent = new Intent(activity, RewardsGainChooseRewardActivity.class);
        chooseRewardsIntent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
        chooseRewardsIntent.putExtra("splitData", splitData);
        // The chooser gets the caller's simple class name, so it can tell which screen started it;
        // splitData is put even when null.
        chooseRewardsIntent.putExtra("callingActivity", activity.getClass().getSimpleName());
        activity.startActivity(chooseRewardsIntent);
    }

    public static void startGainRewardSubFlow(final RewardsBaseActivity activity, RewardsFlowContext flowContext, double totalAmountSpend, EarnRewardRequest.REWARD_TYPE rewardType, final RewardsSplitData splitData, final RewardsUtil.Callback onFail, final RewardsUtil.Callback onSuccess) {
        // The amount and reward type go on a new context, which both branches hand on.
        final RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        newFlowContext.totalBillAmount = totalAmountSpend;
        newFlowContext.rewardType = rewardType;
        // Login is checked on the given context. Without a login the customer must enter a mobile
        // number first, and onSuccess then only means that screen was started.
        if (!flowContext.isLoggedIn()) {
            Intent intent = new Intent(activity, RewardsGainEnterMobileActivity.class);
            intent.putExtra(INTENT_FLOW_CONTEXT, newFlowContext);
            if (splitData != null) {
                intent.putExtra("splitData", splitData);
            }
            activity.startActivity(intent);
            if (onSuccess != null) {
                onSuccess.onCallback(null);
            }
        } else {
            // The earn request uses the token, order type and category of the given context and
            // the membership flag of the new one.
            SnappyRewardsRESTService.earnRewardWithAuthToken(activity, flowContext.userAuthToken, totalAmountSpend, flowContext.orderType, flowContext.category, rewardType, newFlowContext.paidWithMembership(),
                    new SnappyRequestCallback<RewardsTransaction>() {
                @Override
                public void onSuccess(RewardsTransaction result, Header[] headers, int statusCode) {
                    // A single result is wrapped in a one-element list, so
                    // startRewardsGainEndActivity also sets it as gainTransaction; onSuccess runs
                    // after the end screen or the exit to main has been started.
                    if (result != null) {
                        ArrayList<RewardsTransaction> transactions = new ArrayList<>(1);
                        transactions.add(result);
                        startRewardsGainEndActivity(activity, newFlowContext.getCustomerId(), transactions, splitData, RewardsGainEndActivity.TYPE.REWARDS, newFlowContext, activity.getString(R.string.rewards_successful));
                        if (onSuccess != null) {
                            onSuccess.onCallback(null);
                        }
                    } else {
                        // A null result is treated as failure, with a generic toast.
                        Toast.makeText(activity, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                        if (onFail != null) {
                            onFail.onCallback(null);
                        }
                    }
                }

                @Override
                public void onError(ErrorREST error) {
                    Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
                    if (onFail != null) {
                        onFail.onCallback(null);
                    }
                }
            });
        }
    }

    /////// MEMBERSHIP CHECK ACTIVITIES ///////

    public static void startMembershipCheckFlow(SnappyActivity activity) {
        startMembershipCheckActivity(activity);
    }

    public static void startSendCouponFlow(SnappyActivity activity) {
        // No telephone and not operator mode.
        startSendCouponFlowWithTelephone(activity, null, false);
    }

    public static void startSendCouponFlowWithTelephone(SnappyActivity activity, String telephone, boolean isFromOperator) {
        RewardsFlowContext context = new RewardsFlowContext();
        // Same rule as in the pay flow: the telephone is kept only when non-empty, and operator
        // mode clears isFromMainSelection.
        if (!TextUtils.isEmpty(telephone)) {
            context.telephone = telephone;
        }
        if (isFromOperator) {
            context.isFromOperator = true;
            context.isFromMainSelection = false;
        }
        // SelectCouponActivity builds its own intent from the context.
        activity.startActivity(SelectCouponActivity.getCreateIntent(activity, context));
    }

    private static void startMembershipCheckActivity(SnappyActivity activity) {
        Intent intent = new Intent(activity, MembershipCheckActivity.class);
        // This standalone flow, like the migrate and summary flows, starts with a fresh context.
        intent.putExtra(INTENT_FLOW_CONTEXT, new RewardsFlowContext());
        activity.startActivity(intent);
    }

    public static void startMembershipMigrateFlow(SnappyActivity activity) {
        startMembershipMigrateActivity(activity);
    }

    private static void startMembershipMigrateActivity(SnappyActivity activity) {
        Intent intent = new Intent(activity, MembershipMigrateActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, new RewardsFlowContext());
        activity.startActivity(intent);
    }

    /////// REWARDS SUMMARY ACTIVITIES ///////

    public static void startRewardsSummaryFlow(SnappyActivity activity) {
        Intent intent = new Intent(activity, RewardsSummaryActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, new RewardsFlowContext());
        activity.startActivity(intent);
    }

    /////// GIFT CARD PURCHASE ACTIVITIES ///////

    public static void startOperatorGiftCardFlow(SnappyActivity activity) {
        RewardsFlowContext flowContext = new RewardsFlowContext();
        // Operator gift card sales differ from startGiftCardFlow only by this flag.
        flowContext.isFromOperator = true;
        startGiftCardLoginActivity(activity, flowContext);
    }

    public static void startGiftCardFlow(SnappyActivity activity) {
        startGiftCardLoginActivity(activity, new RewardsFlowContext());
    }

    private static void startGiftCardLoginActivity(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, GiftCardLoginActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    public static void startGiftCardPurchaseActivity(SnappyActivity activity, String authToken, String telephone, String email, RewardsFlowContext flowContext) {
        // GiftCardPurchaseActivity builds the intent from the login details and the context.
        activity.startActivity(GiftCardPurchaseActivity.getCreateIntent(activity, authToken, telephone, email, flowContext));
    }

    public static void startGiftCardDoneActivity(SnappyActivity activity, GiftCardREST giftCard, String authToken, String telephone, String email, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, GiftCardSummaryActivity.class);
        // The login details and the bought card reach the summary screen as separate extras.
        intent.putExtra("authToken", authToken);
        intent.putExtra("telephone", telephone);
        intent.putExtra("email", email);
        intent.putExtra("giftCard", giftCard);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    /////// CHARGE CARD ACTIVITIES ///////

    public static void startChargeCardPayFlow(SnappyActivity activity, RewardsFlowContext flowContext) {
        Intent intent = new Intent(activity, ChargeCardPayActivity.class);
        // The context is passed as given.
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        activity.startActivity(intent);
    }

    /////// CUSTOMER PURCHASE ACTIVITIES ///////

    public static void startCustomerGiftCardFlow(SnappyActivity activity, RewardsCheckinResponse checkedInUser) {
        Intent intent = new Intent(activity, CustomerPurchaseCustomizationActivity.class);
        intent.putExtra(INTENT_CHECKED_IN_USER, checkedInUser);
        // The purchase type is put as the enum itself, which works because Java enums are
        // Serializable; the table number step, by contrast, is sent as a name string.
        intent.putExtra("rewardsType", CustomerPurchaseCustomizationActivity.PURCHASE_TYPE.GIFT_CARD);
        // The request code is shared with the membership deposit purchase. The result handler
        // cannot tell the two apart by code alone.
        activity.startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_PURCHASE);
    }

    public static void startCustomerMembershipDepositFlow(SnappyActivity activity, RewardsCheckinResponse checkedInUser) {
        Intent intent = new Intent(activity, CustomerPurchaseCustomizationActivity.class);
        intent.putExtra(INTENT_CHECKED_IN_USER, checkedInUser);
        // Same screen and request code as the gift card purchase; the two are told apart only by
        // this purchase type extra.
        intent.putExtra("rewardsType", CustomerPurchaseCustomizationActivity.PURCHASE_TYPE.MEMBERSHIP_DEPOSIT);
        activity.startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_PURCHASE);
    }

    public static void startOperatorMembershipDepositFlow(SnappyActivity activity, CustomerCenterREST customer) {
        RewardsFlowContext flowContext = new RewardsFlowContext();
        // The customer must be non-null because its telephone is read; an empty telephone is left
        // off the context.
        if (!TextUtils.isEmpty(customer.telephone)) {
            flowContext.telephone = customer.telephone;
        }
        // Operator mode with isFromMainSelection cleared, as in the other operator flows.
        flowContext.isFromOperator = true;
        flowContext.isFromMainSelection = false;

        Intent intent = new Intent(activity, OperatorMembershipDepositActivity.class);
        intent.putExtra(INTENT_FLOW_CONTEXT, flowContext);
        // Here the checked-in user extra holds a CustomerCenterREST, not a RewardsCheckinResponse.
        intent.putExtra(INTENT_CHECKED_IN_USER, customer);
        // The request code must match the code the calling activity checks in onActivityResult.
        activity.startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_OPERATOR_DEPOSIT);
    }
}
