/*
 * Ends an earn or pay flow. onCreate reads the flow context, the customer, the result type and the
 * earned transactions from the intent. It fills the earned line and one rating view per survey
 * question from the store's rating. Submit collects the nonzero ratings and posts them, and both
 * submit and done leave through finishFlow. Back is disabled, so those two buttons are the only
 * ways out.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.StoreRating;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.StoreRatingRequest;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.LongRatingView;
import io.snappy.snappyrewards.view.RatingView;
import io.snappy.snappyrewards.view.ShortRatingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Last screen of an earn or a pay: shows what was earned and the store's survey. Sending the
 * ratings, or "done", ends the flow. A split bill arrives here only after its batch earn, with one
 * transaction per party, so nothing of the split is left to continue.
 */
public class RewardsGainEndActivity extends RewardsBaseActivity {

    /**
     * Passed by name as the "type" extra. REWARDS with transactions lists what was earned and
     * PUNCH_CARD shows a fixed message; the other types hide the earned line.
     */
    public enum TYPE {
        REWARDS,
        PUNCH_CARD,
        MEMBERSHIP,
        CHARGE_CARD
    }

    RewardsFlowContext flowContext;
    /**
     * Whose ratings sendStoreRating posts; read from the intent.
     */
    String customerId;
    /**
     * Filled in onCreate, short questions first, and read in that order by onSubmit.
     */
    List<RatingView> ratingViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards_gain_end);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        flowContext = getIntent().getParcelableExtra("flowContext");
        if (flowContext == null) {
            // With no flow context there is nothing to show or end, so setup stops here.
            RewardsUtil.handleCriticalError(this);
            return;
        }
        customerId = getIntent().getStringExtra("customerId");
        // The extra holds a constant's name, for example "PUNCH_CARD".
        TYPE type = TYPE.valueOf(getIntent().getStringExtra("type"));
        ArrayList<RewardsTransaction> transactions = getIntent().getParcelableArrayListExtra("rewardEarned");

        TextView earnedLabel = findViewById(R.id.gain_end_earned);
        earnedLabel.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        if (type == TYPE.REWARDS && transactions != null && !transactions.isEmpty()) {
            // One line per transaction; a split bill has one per party, so the phone is shown.
            StringBuilder text = new StringBuilder();
            for (RewardsTransaction t : transactions) {
                if (text.length() > 0) text.append('\n');
                // A split between two parties gives two lines, each starting with that party's
                // phone; a single transaction shows no phone.
                if (transactions.size() > 1 && t.telephone != null) text.append(t.telephone).append("  ");
                // Cashback shows a fixed label in place of the transaction's points.
                if (flowContext.rewardType == EarnRewardRequest.REWARD_TYPE.CASHBACK) {
                    text.append(getString(R.string.cashback_2_percent));
                } else {
                    text.append(getString(R.string.points_earned, t.pointsEarned));
                }
                // Bonus points are appended only when some were earned, so a 0 adds nothing.
                if (t.bonusPointsEarned > 0) {
                    text.append("  ").append(getString(R.string.bonus_points_earned, t.bonusPointsEarned));
                }
            }
            earnedLabel.setText(text);
        } else if (type == TYPE.PUNCH_CARD) {
            earnedLabel.setText(R.string.punch_card_successful);
        } else {
            earnedLabel.setVisibility(View.GONE);
        }

        // One rating view per survey question: hearts for short questions, 1 to 10 for long ones.
        LinearLayout ratingContainer = findViewById(R.id.gain_end_rating_container);
        // With no store, or a survey with no questions, no rating views are added and the submit
        // area is hidden below.
        StoreRating storeRating = store != null ? store.getStoreRating() : null;
        if (storeRating != null && !storeRating.isEmpty()) {
            for (StoreRating.StoreRatingItem item : storeRating.getShortQuestions()) {
                ShortRatingView view = new ShortRatingView(this);
                view.setRatingDefinition(item);
                ratingContainer.addView(view);
                ratingViews.add(view);
            }
            for (StoreRating.StoreRatingItem item : storeRating.getLongQuestions()) {
                LongRatingView view = new LongRatingView(this);
                view.setRatingDefinition(item);
                ratingContainer.addView(view);
                ratingViews.add(view);
            }
        }

        Button submitButton = findViewById(R.id.gain_end_submit);
        submitButton.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        submitButton.setOnClickListener(v -> onSubmit());
        // With no questions, only the done button is left to end the flow.
        if (ratingViews.isEmpty()) {
            ratingContainer.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }

        findViewById(R.id.gain_end_done).setOnClickListener(v -> finishFlow());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The earn is done, so there is no way back into the flow.
        setBackAndExitVisibility(false, true);
    }

    /**
     * Back does nothing, which matches the hidden back control set in onStart; the screen is left
     * only through done or submit.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Sends only the questions the customer answered; with none, the flow just ends. The flow
     * ends whether or not the ratings could be sent.
     */
    private void onSubmit() {
        List<StoreRatingRequest> ratings = new ArrayList<>();
        for (RatingView view : ratingViews) {
            // A rating of 0 counts as unanswered, so a survey with three questions and one answer
            // sends one request.
            if (view.getRating() > 0) {
                StoreRatingRequest request = new StoreRatingRequest();
                request.point = view.getRating();
                request.type = view.getItem().code;
                ratings.add(request);
            }
        }
        if (ratings.isEmpty()) {
            finishFlow();
            return;
        }

        showLoading();
        SnappyRewardsRESTService.sendStoreRating(this, customerId, ratings, new SnappyRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result, Header[] headers, int statusCode) {
                // If the screen closed while the request ran, the callback does nothing and
                // finishFlow is not called again.
                if (isDestroyed()) return;
                hideLoading();
                finishFlow();
            }

            @Override
            public void onError(ErrorREST error) {
                if (isDestroyed()) return;
                hideLoading();
                Toast.makeText(RewardsGainEndActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                finishFlow();
            }
        });
    }

    /**
     * Same exit as a flow that ends without this screen (RewardsFlowUtil.startRewardsGainEndActivity).
     */
    private void finishFlow() {
        // Passes the same flow context this screen received, so the exit sees the finished flow's
        // state.
        onExitToMain(flowContext, null, false, false, null, null, true);
    }
}
