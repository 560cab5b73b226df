/*
 * Closing screen of a purchase that restarts its own idle timer on every touch and, once the timer
 * expires, launches CountDownActivity for a result. The timer is a Handler plus one reusable
 * Runnable. clearTimer nulls the Handler, which turns resetIdleTimer into a no-op until
 * initIdleHandler builds a new one. For that reason the timer is cleared before leaving the screen
 * and re-armed when the countdown screen returns. The Continue button clears the timer and opens
 * CustomerCheckedInActivity with the user taken from the launching intent.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

/**
 * Closing screen of a purchase. After 20 s without a touch it opens CountDownActivity. Any
 * result other than RESULT_CANCELED from that screen restarts the flow at customer check-in.
 */
public class CustomerPurchaseEndActivity extends RewardsBaseActivity {
    public static final String INTENT_REWARDS_USER = "rewardsUser";
    /**
     * Built on the first arm and then reused, so a reset reposts the same callback instead of
     * creating a new one.
     */
    Runnable idleRunnable;
    RewardsCheckinResponse user;
    /**
     * A null value means the timer is disarmed; touches are then ignored until initIdleHandler
     * runs again.
     */
    Handler idleHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_purchase_end);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        // Not read again here except to be passed on by onContinue.
        user = getIntent().getParcelableExtra(INTENT_REWARDS_USER);

        Button continueButton = findViewById(R.id.continue_button);
        continueButton.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        continueButton.setOnClickListener(v-> onContinue());

        initIdleHandler();
    }

    @Override
    public void onStart() {
        super.onStart();
        setBackAndExitVisibility(false, false);
    }

    /**
     * Left empty so the back key cannot leave this screen; only Continue or the idle countdown
     * moves the flow on.
     */
    @Override
    public void onBackPressed() {
    }

    void onSignOut() {
        RewardsFlowUtil.restartFromCustomerCheckin(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The countdown result comes only from startCountDownActivity, which cleared the timer.
        // The timer is re-armed here before deciding whether to sign out.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY) {
            initIdleHandler();
            if (resultCode != RESULT_CANCELED) {
                onSignOut();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Runnable createNewRunnable() {
        return this::startCountDownActivity;
    }

    void startCountDownActivity(){
        startActivityForResult(new Intent(CustomerPurchaseEndActivity.this, CountDownActivity.class), RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY);
        // Clearing right after launching stops the timer from firing again while the countdown
        // screen is showing.
        clearTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearTimer();
    }

    void initIdleHandler(){
        // A Handler built with no arguments binds to the calling thread's looper, which is the
        // main thread when this runs from onCreate or onActivityResult.
        idleHandler = new Handler();
        resetIdleTimer();
    }
    public void clearTimer(){
        if(idleHandler != null) {
            // A null token removes every pending callback and message on this handler, not only
            // the idle runnable.
            idleHandler.removeCallbacksAndMessages(null);
        }
        idleRunnable = null;
        idleHandler = null;
    }

    @Override
    public void onUserInteraction() {
        resetIdleTimer();
    }
    void resetIdleTimer(){
        if(idleHandler == null){
            return;
        }

        // A pending post is removed before reposting, so at most one callback is queued; a touch
        // at 5 s therefore moves the timeout from 20 s to 25 s.
        if(idleRunnable != null){
            idleHandler.removeCallbacksAndMessages(null);
        }
        else{
            idleRunnable = createNewRunnable();
        }

        idleHandler.postDelayed(idleRunnable, 20000);
    }

    private void onContinue() {
        // Without this, the countdown screen could open on top of the next screen 20 s later.
        clearTimer();
        startActivity(CustomerCheckedInActivity.getCreateIntent(this, user));
    }
}
