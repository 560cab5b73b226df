/*
 * Verifies a checked-in customer's phone with a code sent by the server, then hands off to the
 * membership pay approval screen. onCreate reads the check-in response and user from the intent,
 * shows the formatted number and requests a code; editing in the number view starts only once that
 * request succeeds. A full entry logs the customer in with the code, and a successful login opens
 * the approval screen for a result, whose check-in response is passed back to this screen's
 * caller. An idle timer, reset on every user interaction, opens a countdown screen after 40
 * seconds, and operator notifications can finish the screen at any time.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.NumberValidateView;

import java.util.ArrayList;
import java.util.List;

public class CustomerMobileValidationActivity extends RewardsBaseActivity
        implements NumberValidateView.NumberValidateViewListener {

    /**
     * These keys are shared only by getCreateIntent and onCreate, so both sides must use the same
     * constant.
     */
    private static final String INTENT_ARG_CHECK_IN_RESPONSE = "checkInResponse";
    private static final String INTENT_ARG_CHECKED_IN_USER = "checkedInUser";

    /**
     * The approval screen's result data is also read under this same key in onActivityResult, so
     * the key serves both screens.
     */
    public static final String INTENT_RESULT_CHECK_IN_RESPONSE = "resultCheckInResponse";

    private RewardsCheckinResponse checkIn;
    private StoreCheckedInUser user;

    private NumberValidateView validateView;

    /**
     * Both objects are read back with getParcelableExtra, so the types passed here must be
     * parcelable.
     */
    public static Intent getCreateIntent(Context caller,
                                         RewardsCheckinResponse checkIn,
                                         StoreCheckedInUser user) {
        Intent intent = new Intent(caller, CustomerMobileValidationActivity.class);
        intent.putExtra(INTENT_ARG_CHECK_IN_RESPONSE, checkIn);
        intent.putExtra(INTENT_ARG_CHECKED_IN_USER, user);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_mobile_validation);

        getWindow().getDecorView().setBackgroundColor(
                getResources().getColor(R.color.SnappyDefaultThemeBackground));

        this.checkIn = getIntent().getParcelableExtra(INTENT_ARG_CHECK_IN_RESPONSE);
        this.user = getIntent().getParcelableExtra(INTENT_ARG_CHECKED_IN_USER);

        final TextView label_textview =
                findViewById(R.id.enter_mobile_validate_label);
        label_textview.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        // store is inherited from the base activity; its locale string selects how the number is
        // formatted.
        label_textview.setText(Utils.formatPhoneNumber(this.user.telephone,
                Utils.getLocaleFromString(store.getLocale())));

        this.validateView = findViewById(R.id.enter_mobile_validate_view);
        validateView.setNumberValidateListener(this);

        // Without Play Services, only a toast is shown and the screen carries on without topic
        // registration.
        if (Utils.checkPlayServices(this)) {
            ((RewardsApplication)getApplication()).registerTopics();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.gcm_subscribe_error),
                    Toast.LENGTH_LONG).show();
        }

        // The timer starts before the code request, so time spent waiting on the network already
        // counts toward the 40 seconds.
        initIdleHandler();

        showLoading();
        // If this request fails, startEditing is never called, and the user sees only the error
        // message.
        SnappyRewardsRESTService.membershipSendValidationCode(this, this.user.telephone, "",
                new SnappyRequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response, Header[] headers, int statusCode) {
                        hideLoading();
                        validateView.startEditing();
                    }

                    @Override
                    public void onError(ErrorREST err) {
                        hideLoading();
                        Toast.makeText(CustomerMobileValidationActivity.this,
                                err.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        setBackAndExitVisibility(true, false);
    }

    //BEGIN FULLSCREEN NUMBER ENTRY EVENTS --

    @Override
    public void onFullEntry(String s) {
        // The PIN is read from the view itself; the s argument is not used.
        String pin = this.validateView.getContent();

        showLoading();
        SnappyRewardsRESTService.membershipLoginCustomer(this, this.user.telephone, pin, null,
                SnappyRewardsRESTService.MembershipLoginRequest_TYPE.PAY,
                new SnappyRequestCallback<RewardsUserOld>() {
                    @Override
                    public void onSuccess(RewardsUserOld u, Header[] headers, int statusCode) {
                        hideLoading();
                        // The auth token comes from the response headers, not from the body.
                        String authToken = RewardsUtil.getAuthToken(headers);

                        // Login counts only if the user, the header token and the customerId are
                        // all present; otherwise a generic error toast is shown and the screen
                        // stays open.
                        if (u != null && authToken != null && u.customerId != null) {
                            if (checkIn != null) {
                                // The token is stored on the shared checkIn object before it is
                                // handed to the approval screen, so that screen receives it. A
                                // null checkIn is passed on unchanged.
                                checkIn.authToken = authToken;
                            }

                            Utils.hideKeyboard(CustomerMobileValidationActivity.this);
                            Intent intent = CustomerApproveMembershipPayActivity
                                    .getCreateIntent(CustomerMobileValidationActivity.this,
                                            checkIn, user);
                            // The request code must match the check in onActivityResult.
                            startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_APPROVE);
                        } else {
                            Toast.makeText(CustomerMobileValidationActivity.this,
                                    R.string.error_membership_login, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(ErrorREST err) {
                        hideLoading();
                        Toast.makeText(CustomerMobileValidationActivity.this,
                                err.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Abandons this flow and returns to the customer check-in start.
     */
    void onSignOut() {
        RewardsFlowUtil.restartFromCustomerCheckin(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: the approval screen returns OK with data, so its check-in response is copied
        // under the same key and this screen finishes with OK. If data is null, the screen
        // finishes with a bare OK.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CUSTOMER_MEMBERSHIP_PAY_APPROVE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(INTENT_RESULT_CHECK_IN_RESPONSE,
                            (RewardsCheckinResponse)data.getParcelableExtra(INTENT_RESULT_CHECK_IN_RESPONSE));
                    setResult(Activity.RESULT_OK, returnIntent);
                } else {
                    setResult(Activity.RESULT_OK);
                }

                finish();
            }

            // For the approval screen a non-OK result leaves this screen open so the PIN can be
            // retried, and super is skipped.
            return;
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY) {
            // startCountDownActivity cleared the timer, so it is rebuilt here. Any result other
            // than RESULT_CANCELED from the countdown signs the customer out.
            initIdleHandler();

            if (resultCode != Activity.RESULT_CANCELED) {
                onSignOut();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //handling inactivity timer

    private Runnable createNewRunnable() {
        // The runnable is only a method reference, so resetIdleTimer can reuse it across reposts.
        return this::startCountDownActivity;
    }

    void startCountDownActivity() {
        Intent intent = new Intent(this, CountDownActivity.class);
        // The countdown result is routed back through onActivityResult by this request code.
        startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY);
        // The timer stays off while the countdown screen is shown. It is rebuilt only when that
        // screen returns.
        clearTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, a pending post could open the countdown screen after the activity is
        // destroyed.
        clearTimer();
    }

    /**
     * A null idleHandler means the timer is off, and resetIdleTimer then does nothing.
     */
    Handler idleHandler;
    Runnable idleRunnable;

    void initIdleHandler() {
        // new Handler() binds to the calling thread's looper; its callers, onCreate and
        // onActivityResult, run on the main thread.
        idleHandler = new Handler();
        resetIdleTimer();
    }

    public void clearTimer() {
        if (idleHandler != null) {
            // Passing null removes every pending callback and message on this handler, not just
            // idleRunnable.
            idleHandler.removeCallbacksAndMessages(null);
        }

        idleRunnable = null;
        idleHandler = null;
    }

    @Override
    public void onUserInteraction() {
        resetIdleTimer();
    }

    void resetIdleTimer() {
        if (idleHandler == null)
            return;

        // The first call creates the runnable, and later calls cancel the pending post and reuse
        // it. Example: an interaction 30 seconds in reposts it, so the countdown opens 70 seconds
        // after start.
        if (idleRunnable != null) {
            idleHandler.removeCallbacksAndMessages(null);
        } else {
            idleRunnable = createNewRunnable();
        }

        // 40000 milliseconds is 40 seconds of inactivity.
        idleHandler.postDelayed(idleRunnable, 40000L);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the default back handling leaves the screen.
        Utils.hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public List<String> getNotificationList() {
        // These names must match the strings compared in handleNotification.
        List<String> retList = new ArrayList<>();
        retList.add("operatorCancelMembershipPayNotification");
        retList.add("operatorApproveMembershipPayNotification");
        return retList;
    }

    @Override
    public boolean handleNotification(String notificationString, Intent intent) {
        // Cancel and approve both finish with RESULT_OK and no data, so the caller cannot tell
        // them apart by the result. Unknown names fall through to the base class.
        if ("operatorCancelMembershipPayNotification".equals(notificationString)) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        } else if ("operatorApproveMembershipPayNotification".equals(notificationString)) {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }

        return super.handleNotification(notificationString, intent);
    }
}
