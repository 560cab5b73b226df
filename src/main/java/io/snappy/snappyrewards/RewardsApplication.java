/*
 * Holds app-wide state for the rewards app, built around the current store. On startup it picks
 * the UI language (the saved choice, otherwise the device locale), sets the REST client timeout to
 * 20000, and starts the print thread when queue printing is enabled. setStore keeps the store here
 * and in SnappySingleton in step. The staff user, locale, login password and push topic list are
 * all derived from that store. Punch card definitions are fetched once through the REST service
 * and cached here until logout, so later calls to the callback-based getter return the cache
 * without a network request.
 */
package io.snappy.snappyrewards;

import android.content.Context;
import android.content.Intent;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.app.SnappyBaseApplication;
import io.snappy.common.model.Store;
import io.snappy.common.model.StoreStaff;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRESTClient;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.activity.RewardsLoginActivity;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RewardsApplication extends SnappyBaseApplication {
    public static final String GIFTCARD_PURCHASE_NOTIFICATION = "giftCardPurchaseNotification";
    public static final String MEMBERSHIP_DEPOSIT_NOTIFICATION = "membershipDepositNotification";
    public static final String EXTERNAL_PAY_AMOUNT__DEPOSIT_NOTIFICATION = "externalPayAmountNotification";
    public static final String REWARDS_CHECK_IN_NOTIFICATION = "rewardsCheckInNotification";
    public static final String REWARDS_REDEEM_QR_CODE_SCAN = "rewardsQRCodeScan";
    public static final String REWARDS_QR_CODE_CREDIT_BALANCE = "rewardsQRCodeCreditBalance";
    public static final String REWARDS_QR_CODE_POINTS_BALANCE = "rewardsQRCodePointsBalance";
    public static final String REWARDS_QR_CODE_CUSTOMERID = "rewardsQRCodeCustomerID";
    public static final String REWARDS_UPDATE_NOTIFICATION = "rewardsUpdateNotification";
    public static final String REWARDS_GAIN_QR_CODE_SCAN = "rewardsGainQRCodeScan";
    public static final String OPERATOR_MEMBERSHIP_PAY_NOTIFICATION = "operatorMembershipPayNotification";
    public static final String OPERATOR_CANCEL_MEMBERSHIP_PAY_NOTIFICATION = "operatorCancelMembershipPayNotification";
    public static final String CUSTOMER_APPROVE_MEMBERSHIP_PAY_NOTIFICATION = "customerApproveMembershipPayNotification";
    public static final String OPERATOR_APPROVE_MEMBERSHIP_PAY_NOTIFICATION = "operatorApproveMembershipPayNotification";
    public static final String OPERATOR_APPROVE_MEMBERSHIP_DEPOSIT_NOTIFICATION = "operatorApproveMembershipDepositNotification";
    public static final String OPERATOR_APPROVE_MEMBERSHIP_FEE_PAY_NOTIFICATION = "operatorApproveMembershipFeePayNotification";
    public static final String OPERATOR_REJECT_MEMBERSHIP_FEE_PAY_NOTIFICATION = "operatorRejectMembershipFeePayNotification";
    /**
     * Current store, or null when none is set; every getter below checks for null before using it.
     */
    Store store;
    /**
     * Cached punch card definitions. null means not loaded yet, so the next callback-based get
     * fetches them; an empty list means loaded with none.
     */
    List<PunchCardDefinitionREST> punchCardDefinitions;

    @Override
    public void onCreate() {
        super.onCreate();

        // A saved language overrides the device locale, and only the language part of the default
        // locale is used, e.g. "en" from en_CA.
        String lang = RewardsUtil.getSavedLanguage(this);
        if (lang != null) {
            SnappySingleton.setLanguageCode(lang);
        } else {
            SnappySingleton.setLanguageCode(Locale.getDefault().getLanguage());
        }

        SnappyRESTClient.setClientTimeOut(20000);

        // Queue printing needs its worker thread running, so it is started once here, at app
        // start, only when that setting is on.
        if (RewardsUtil.isPrintQueue(this)) {
            startPrintThread();
        }
    }

    @Override
    public Store getStore() {
        return store;
    }

    public String getPassword() {
        // With no store, a null store id is passed to the lookup.
        return RewardsUtil.getLoginPassword(this, store == null ? null : store.getStoreId());
    }

    public void setStore(Store store) {
        this.store = store;
        // Mirrors the store into SnappySingleton, so code that reads it there sees the same store
        // as getStore.
        SnappySingleton.setStore(store);
    }

    @Override
    public StoreStaff getUser_2() {
        return getStore() != null ? getStore().getStaff() : null;
    }

    public Locale getStoreLocale() {
        if (store != null) {
            return Utils.getLocaleFromString(store.getLocale());
        } else{
            // Falls back to Locale.CANADA when no store has been set yet.
            return Locale.CANADA;
        }
    }

    @Override
    public void handleReturnToLogin(Context context) {
        Intent i = new Intent(context, RewardsLoginActivity.class);
        // NEW_TASK is required because the given context may not be an Activity; combined with
        // CLEAR_TASK it drops the existing back stack, so Back cannot return to screens of the
        // ended session.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    @Override
    protected List<String> getGCMTopicList() {
        Store store = getStore();
        if (store == null) {
            // With no store there is no id to build topics from, so an empty list is returned.
            return new ArrayList<>();
        }
        List<String> topicList = new ArrayList<>();

        // Each topic is the store id plus a fixed suffix, e.g. store id "42" gives
        // "42-externalamount", so only messages for this store are received.
        topicList.add(store.getStoreId()+"-externalamount");
        topicList.add(store.getStoreId()+"-rewardscheckin");
        topicList.add(store.getStoreId()+"-rewardsupdated");
        topicList.add(store.getStoreId()+"-rewards_deposit");
        topicList.add(store.getStoreId()+"-rewards_gift_card");
        topicList.add(store.getStoreId()+"-operatormembershippay");
        topicList.add(store.getStoreId()+"-operatorcancelmembershippay");
        topicList.add(store.getStoreId()+"-customermembershippayapprove");
        topicList.add(store.getStoreId()+"-operatormembershippayapprove");
        topicList.add(store.getStoreId()+"-operatordepositapprove");
        topicList.add(store.getStoreId()+"-operatormembershippayapproved");
        topicList.add(store.getStoreId()+"-operatormembershippayrejected");
        topicList.add(store.getStoreId()+"-pay_membership_fee");

        return topicList;
    }

    @Override
    public String getAppName() {
        return "RW";
    }

    public List<PunchCardDefinitionREST> getPunchCardDefinitions() {
        return punchCardDefinitions;
    }

    /**
     * Answers from the cache when it is loaded, passing null headers and status 200. Otherwise it
     * fetches, caches through setPunchCardDefinition and hands back the cached list rather than
     * the raw array. An error is passed through and leaves the cache null, so the next call tries
     * again.
     */
    public void getPunchCardDefinitions(Context context, SnappyRequestCallback<List<PunchCardDefinitionREST>> callback) {

        if (punchCardDefinitions != null) {
            callback.onSuccess(punchCardDefinitions, null, 200);
            return;
        }

        SnappyRewardsRESTService.getPunchCardDefinitions(context, new SnappyRequestCallback<PunchCardDefinitionREST[]>() {
            @Override
            public void onSuccess(PunchCardDefinitionREST[] response, Header[] headers, int statusCode) {
                setPunchCardDefinition(response);
                callback.onSuccess(getPunchCardDefinitions(), headers, statusCode);
            }

            @Override
            public void onError(ErrorREST errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    @Override
    public void onLogout() {
        super.onLogout();
        // Clears the cache so the next session fetches definitions again instead of reusing the
        // previous store's.
        punchCardDefinitions = null;
    }

    /**
     * A null response becomes an empty list, so the cache counts as loaded and is not fetched
     * again. Each call builds a fresh list, so a list handed out earlier is not changed.
     */
    public void setPunchCardDefinition(PunchCardDefinitionREST[] definitions) {

        if (definitions == null) {
            punchCardDefinitions = new ArrayList<>();
            return ;
        }
        punchCardDefinitions = new ArrayList<>();
        Collections.addAll(punchCardDefinitions, definitions);
    }
}
