/*
 * Asks a checked-in customer to approve a pending membership payment, optionally after choosing a
 * tip, and sends the approval to the rewards REST service. The check-in response and the user
 * arrive as parcelable extras set by getCreateIntent. The check-in response is handed back as the
 * result when the customer cancels or when the approval succeeds. An idle timer, restarted by each
 * user interaction, opens CountDownActivity after 40 seconds; if that countdown ends untouched,
 * the flow restarts from customer check-in. Operator push notifications for cancel or approve
 * close the screen with RESULT_OK.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.Tip;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CustomerApproveMembershipPayRequest;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomerApproveMembershipPayActivity extends RewardsBaseActivity {

    private static final String INTENT_ARG_CHECK_IN_RESPONSE = "checkInResponse";
    private static final String INTENT_ARG_CHECKED_IN_USER = "checkedInUser";
    public static final String INTENT_RESULT_CHECK_IN_RESPONSE = "resultCheckInResponse";

    private RewardsCheckinResponse checkIn;
    private StoreCheckedInUser user;

    Handler idleHandler;
    Runnable idleRunnable;

    /**
     * onCreate reads both objects back under these same keys and uses user.pendingPayment directly
     * to show the amount.
     */
    public static Intent getCreateIntent(Context context, RewardsCheckinResponse checkInResponse, StoreCheckedInUser checkedInUser) {
        Intent intent = new Intent(context, CustomerApproveMembershipPayActivity.class);
        intent.putExtra(INTENT_ARG_CHECK_IN_RESPONSE, checkInResponse);
        intent.putExtra(INTENT_ARG_CHECKED_IN_USER, checkedInUser);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_approve_membership_pay);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        checkIn = (RewardsCheckinResponse)getIntent().getParcelableExtra(INTENT_ARG_CHECK_IN_RESPONSE);
        user = (StoreCheckedInUser)getIntent().getParcelableExtra(INTENT_ARG_CHECKED_IN_USER);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linear_layout);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        TextView amountLabel = (TextView)findViewById(R.id.membership_bill_amount_label);
        amountLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        TextView amountText = (TextView)findViewById(R.id.membership_bill_amount);
        // pendingPayment.amount is in hundredths. With no custom membership name it is shown as
        // currency in the store's locale. Otherwise it is a plain number with no decimals, so 1234
        // shows as 12.
        if (store.settings.membershipSettings.customMembershipName == null) {
            amountText.setText(Utils.getCurrencyString(user.pendingPayment.amount / 100.0, Utils.getLocaleFromString(store.getLocale())));
        } else {
            amountText.setText(String.format("%.0f", user.pendingPayment.amount / 100.0));
        }
        amountText.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        Button approveBtn = (Button)findViewById(R.id.approve_btn);
        approveBtn.setBackground(
                UIUtils.getButtonBackground(
                        getResources().getColor(R.color.rewards_button_backgroundStart),
                        getResources().getColor(R.color.rewards_button_backgroundEnd),
                        getResources().getColor(R.color.SnappyDefaultThemeLightGray)
                )
        );
        Button cancelBtn = (Button)findViewById(R.id.cancel_btn);

        approveBtn.setOnClickListener(v -> {
            // With no tips configured, approve at once with a zero tip. Otherwise the tip screen
            // gets the amount in whole units.
            Tip[] tips = store.getTips();
            if (tips == null || tips.length == 0) {
                approvePayment(0.0);
            } else {
                Intent newIntent = new Intent(CustomerApproveMembershipPayActivity.this, MembershipPayChooseTipActivity.class);
                // The tip screen gets the spending amount as a double in whole units, so an amount
                // of 1250 is sent as 12.5.
                newIntent.putExtra("spendingAmount", (user.pendingPayment.amount / 100.0));
                startActivityForResult(newIntent, MembershipPaySummaryActivity.INTENT_REQUEST_CODE_TIP);
            }
        });

        // Cancelling sends no request and only returns the unchanged check-in response to the
        // caller.
        cancelBtn.setOnClickListener(v -> {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(INTENT_RESULT_CHECK_IN_RESPONSE, checkIn);
            setResult(RESULT_OK, resultIntent);
            finish();
        });

        // register for push notifications
        if (Utils.checkPlayServices(this)) {
            ((RewardsApplication) getApplication()).registerTopics();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.gcm_subscribe_error), Toast.LENGTH_LONG).show();
        }

        // Creates the handler and posts the first 40-second idle check once the screen is set up.
        initIdleHandler();
    }

    @Override
    public void onStart() {
        super.onStart();
        setBackAndExitVisibility(false, false);
    }

    private void approvePayment(double tip) {
        showLoading();
        CustomerApproveMembershipPayRequest request = new CustomerApproveMembershipPayRequest();
        request.customerId = user.customerId;
        request.fromOperator = false;
        // The tip is sent in hundredths and rounded to the nearest whole number, so a tip of 1.5
        // becomes 150.
        request.tip = Math.round(tip * 100.0);
        SnappyRewardsRESTService.approveMembershipPayment(this, request, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void obj, Header[] headers, int statusCode) {
                // The reply can arrive after the screen is no longer initialized. In that case
                // nothing is hidden, shown, set as a result or finished.
                if (!isInitialized)
                    return;

                hideLoading();

                Intent resultIntent = new Intent();
                resultIntent.putExtra(INTENT_RESULT_CHECK_IN_RESPONSE, checkIn);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized)
                    return;

                hideLoading();

                // On error the screen stays open with the loading view hidden, so the customer can
                // press approve again.
                Toast.makeText(CustomerApproveMembershipPayActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Back is swallowed, so the customer can leave only through approve, cancel, an operator
     * notification or the idle countdown.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    void onSignOut() {
        RewardsFlowUtil.restartFromCustomerCheckin(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with data starts the approval, with a tip defaulting to 0.0. A cancelled
        // tip screen leaves this screen waiting. The return skips the base class handling for this
        // request code.
        if (requestCode == MembershipPaySummaryActivity.INTENT_REQUEST_CODE_TIP) {
            if (resultCode == RESULT_OK && data != null) {
                approvePayment(data.getDoubleExtra("tipAmount", 0.0));
            }
            return;
        }
        else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY) {
            // startCountDownActivity cleared the handler, so it is rebuilt here in every case.
            // RESULT_OK means the countdown ran out and the customer is signed out;
            // RESULT_CANCELED means they touched the screen and stay.
            initIdleHandler();
            if (resultCode != RESULT_CANCELED) {
                onSignOut();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private Runnable createNewRunnable() {
        // The returned runnable is what resetIdleTimer posts to open the countdown when the
        // customer has been idle.
        return this::startCountDownActivity;
    }

    void startCountDownActivity(){
        Intent countDownActivity = new Intent(this, CountDownActivity.class);
        startActivityForResult(countDownActivity, RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY);
        // Clearing the handler makes resetIdleTimer return early, so interactions on the countdown
        // screen cannot schedule another idle check until onActivityResult rebuilds the handler.
        clearTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending idle check so it cannot launch the countdown after the activity is
        // destroyed.
        clearTimer();
    }

    void initIdleHandler() {
        idleHandler = new Handler();
        resetIdleTimer();
    }

    public  void clearTimer() {
        if (idleHandler != null) {
            // Passing null removes every pending runnable and message on this handler, not just
            // the idle runnable.
            idleHandler.removeCallbacksAndMessages(null);
        }
        idleRunnable = null;
        idleHandler = null;
    }

    @Override
    public void onUserInteraction() {
        resetIdleTimer(); // timer is automatically removed by startCountDownActivity method
    }

    void resetIdleTimer(){
        if(idleHandler==null)
            return;

        // The first call creates the runnable. Later calls remove its pending post before posting
        // it again, so each interaction pushes the single idle check 40 seconds forward.
        if(idleRunnable!=null)
            idleHandler.removeCallbacksAndMessages(null);
        else
            idleRunnable = createNewRunnable();

        idleHandler.postDelayed(idleRunnable, 40000); // time for idle user right here!
    }

    @Override
    public List<String> getNotificationList() {
        // These are the push notification names this screen wants delivered to handleNotification.
        List<String> notificationList = new ArrayList<>();
        notificationList.add("operatorCancelMembershipPayNotification");
        notificationList.add("operatorApproveMembershipPayNotification");
        return notificationList;
    }

    @Override
    public boolean handleNotification(String notification, Intent intent) {
        // Both operator decisions close the screen with RESULT_OK but with no check-in extra,
        // unlike the customer's own cancel or approval. Any other name goes to the base class.
        if ("operatorCancelMembershipPayNotification".equals(notification)) {
            setResult(RESULT_OK);
            finish();
            return true;
        } else if ("operatorApproveMembershipPayNotification".equals(notification)) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.handleNotification(notification, intent);
    }
}
