package io.snappy.snappyrewards.activity;

import android.content.Intent;

import io.snappy.snappyrewards.RewardsApplication;

import java.util.List;

/**
 * Base of the operator (staff tablet) screens. Each one is told through onCustomerCheckIn when a
 * customer checks in, or deposits, buys a gift card or pays a membership fee, which are reported
 * with the same push, so it can update its checked-in count or list.
 */
public abstract class OperatorBaseActivity extends RewardsBaseActivity {

    /**
     * Called on the main thread while the screen is in the foreground.
     */
    protected abstract void onCustomerCheckIn();

    @Override
    public List<String> getNotificationList() {
        List<String> notificationList = super.getNotificationList();
        notificationList.add(RewardsApplication.REWARDS_CHECK_IN_NOTIFICATION);
        return notificationList;
    }

    @Override
    public boolean handleNotification(String action, Intent intent) {
        if (RewardsApplication.REWARDS_CHECK_IN_NOTIFICATION.equals(action)) {
            onCustomerCheckIn();
            return true;
        }
        return super.handleNotification(action, intent);
    }
}
