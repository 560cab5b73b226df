/*
 * Receives Firebase Cloud Messaging pushes and re-sends each one as a LocalBroadcastManager
 * broadcast inside the app. The broadcast carries the message's data map, copied into a Bundle
 * under the "data" extra. A message whose data has a non-empty "category" is routed by that value.
 * Otherwise it is routed by the topic it came from, once the store-specific prefix and a
 * resource-defined suffix are stripped to leave one of the key constants. Messages that match no
 * route are dropped without any broadcast, and new registration tokens are passed to
 * SnappySingleton.setGcmToken.
 */
package io.snappy.snappyrewards.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.snappy.common.model.Store;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;

import java.util.Map;

public class RewardsGcmListenerService extends FirebaseMessagingService {

    /**
     * Topic keys as they remain after stripping. Each begins with a hyphen because the store id
     * sits just before it in the full topic name. They are compared case-insensitively in
     * onMessageReceived.
     */
    public static final String REWARDS_CHECKIN_NOTIFICATION = "-rewardscheckin";
    public static final String REWARDS_UPDATED_NOTIFICATION = "-rewardsupdated";
    public static final String EXTERNAL_AMOUNT_NOTIFICATION = "-externalamount";
    public static final String REWARDS_DEPOSIT_NOTIFICATION = "-rewards_deposit";
    public static final String REWARDS_GIFT_CARD_NOTIFICATION = "-rewards_gift_card";
    public static final String OPERATOR_MEMBERSHIP_PAY_NOTIFICATION = "-operatormembershippay";
    public static final String OPERATOR_MEMBERSHIP_PAY_APPROVE_NOTIFICATION = "-operatormembershippayapprove";
    public static final String OPERATOR_DEPOSIT_APPROVE_NOTIFICATION = "-operatordepositapprove";
    public static final String OPERATOR_MEMBERSHIP_PAY_CANCEL_NOTIFICATION = "-operatorcancelmembershippay";
    public static final String OPERATOR_MEMBERSHIP_FEE_PAY_ACCEPT_NOTIFICATION = "-operatormembershippayapproved";
    public static final String OPERATOR_MEMBERSHIP_FEE_PAY_REJECT_NOTIFICATION = "-operatormembershippayrejected";
    public static final String CUSTOMER_MEMBERSHIP_PAY_APPROVE_NOTIFICATION = "-customermembershippayapprove";
    public static final String CUSTOMER_MEMBERSHIP_FEE_PAY_NOTIFICATION = "-pay_membership_fee";

    private static final String TAG = RewardsGcmListenerService.class.getSimpleName();

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // Stores the new token after the superclass call; nothing here re-subscribes topics.
        SnappySingleton.setGcmToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        Log.d(TAG, "From: " + from);
        // A message without data produces no broadcast at all.
        if (data != null) {
            String category = data.get("category");
            // Every data entry is copied as a string, including "category" itself, so receivers
            // get the full payload unchanged.
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            // A non-empty category takes precedence: topic-based routing is skipped entirely for
            // such messages, even if they also came from a store topic.
            if (!TextUtils.isEmpty(category)) {

                // Category values are matched case-sensitively, unlike the topic keys below.
                switch (category) {
                    case "MEMBERSHIP_DEPOSIT":
                        Intent intent = new Intent("membershipDepositNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        break;
                    case "REWARDS_REDEEM_SCAN":
                        Intent intentQR = new Intent("rewardsQRCodeScan");
                        intentQR.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentQR);
                        break;
                    case "GUEST_GIFTCARD_ACTION":
                        Intent giftIntent = new Intent("giftCardPurchaseNotification");
                        giftIntent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(giftIntent);
                        break;
                    case "REWARDS_TRANSACTION_CLAIMED":
                        Intent gainIntent = new Intent("rewardsGainQRCodeScan");
                        gainIntent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(gainIntent);
                        break;
                    // Unknown categories are ignored without logging.
                    default:
                        break;
                }
            } else {
                // Topic routing needs the current store for its id; with no store or no sender,
                // the message is dropped.
                Store store = SnappySingleton.getStore();
                if (store != null && from != null) {
                    // Reduce the topic name to its notification key by stripping suffix and store prefix
                    String suffix = getString(R.string.topic_suffix);
                    // The suffix is removed first so the prefix check below leaves only the key.
                    // For example, with store id 42 and a suffix "_dev",
                    // "/topics/42-rewardsupdated_dev" becomes "/topics/42-rewardsupdated", then
                    // "-rewardsupdated". An empty suffix resource skips this step.
                    if (!TextUtils.isEmpty(suffix) && from.endsWith(suffix)) {
                        from = from.substring(0, from.length() - suffix.length());
                    }

                    String topicPrefix = "/topics/" + store.getStoreId();
                    // If the topic belongs to a different store id, the prefix stays on and no
                    // constant can match, so the message is dropped.
                    if (from.startsWith(topicPrefix)) {
                        from = from.substring(topicPrefix.length());
                    }

                    // Each key maps to one broadcast action. The chain stops at the first match,
                    // and a sender matching none of the branches sends nothing.
                    if (EXTERNAL_AMOUNT_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("externalPayAmountNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (REWARDS_CHECKIN_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("rewardsCheckInNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (REWARDS_UPDATED_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("rewardsUpdateNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (REWARDS_DEPOSIT_NOTIFICATION.equalsIgnoreCase(from)) {
                        // Deposit, gift card and membership fee pay topics reuse the check-in
                        // action, so a single receiver of rewardsCheckInNotification gets all four
                        // kinds; they can only be told apart by the bundle contents.
                        Intent intent = new Intent("rewardsCheckInNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (REWARDS_GIFT_CARD_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("rewardsCheckInNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (OPERATOR_MEMBERSHIP_PAY_NOTIFICATION.equalsIgnoreCase(from)) {
                        // The operator membership keys must match in full, so
                        // "-operatormembershippay" does not swallow
                        // "-operatormembershippayapprove" despite sharing its start.
                        Intent intent = new Intent("operatorMembershipPayNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (CUSTOMER_MEMBERSHIP_PAY_APPROVE_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("customerApproveMembershipPayNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (OPERATOR_MEMBERSHIP_PAY_APPROVE_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("operatorApproveMembershipPayNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (OPERATOR_MEMBERSHIP_PAY_CANCEL_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("operatorCancelMembershipPayNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (OPERATOR_DEPOSIT_APPROVE_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("operatorApproveMembershipDepositNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (CUSTOMER_MEMBERSHIP_FEE_PAY_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("rewardsCheckInNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (OPERATOR_MEMBERSHIP_FEE_PAY_REJECT_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("operatorRejectMembershipFeePayNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } else if (OPERATOR_MEMBERSHIP_FEE_PAY_ACCEPT_NOTIFICATION.equalsIgnoreCase(from)) {
                        Intent intent = new Intent("operatorApproveMembershipFeePayNotification");
                        intent.putExtra("data", bundle);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }

                }
            }
        }
    }

}
