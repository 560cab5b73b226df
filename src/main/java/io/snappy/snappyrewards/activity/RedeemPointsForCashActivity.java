/*
 * Lets the user pick how to redeem points against the bill in the flow context, and returns the
 * choice to the caller. After showing the points and the bill total, it adds one button per
 * FIXED_CASH store reward. If a VARIABLE_CASH reward exists, it also shows a points field and a
 * redeem button. A fixed button returns RESULT_OK with that RewardsItem under redeemOption. Redeem
 * returns the variable item plus the entered points under redeemPoints. Cancel finishes without
 * setting a result.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.util.RewardsUtil;

/**
 * An activity for REDEEM POINTS
 */
public class RedeemPointsForCashActivity extends RewardsBaseActivity implements View.OnClickListener {

    /**
     * Keys the caller uses to read the returned intent.
     */
    public static final String INTENT_RESULT_REDEEM_OPTION = "redeemOption";
    public static final String INTENT_RESULT_REDEEM_POINTS = "redeemPoints";

    RewardsFlowContext flowContext;
    RewardsUser user;

    /**
     * The last VARIABLE_CASH reward in the store list; while it is null, onRedeem does nothing.
     */
    RewardsItem variableItem;

    LinearLayout optionContainer;
    View pointsContainer;
    TextInputEditText pointsField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFullScreen = false;

        // Tapping outside does not finish the activity, so it ends only through an option, redeem
        // or cancel.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_redeem_points_for_cash);

        flowContext = getIntent().getParcelableExtra("flowContext");

        // Check for critical parameter
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        // Obtain the user
        user = flowContext.getUser();

        // Error if null
        if (user == null)  {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        TextView points = findViewById(R.id.reward_redeem_total_points);
        TextView billAmount = findViewById(R.id.reward_redeem_bill_amount);
        optionContainer = findViewById(R.id.redeem_options_container);
        pointsContainer = findViewById(R.id.redeem_points_input_container);
        pointsField = findViewById(R.id.redeem_points_input);

        Button redeemButton = findViewById(R.id.redeem_button);
        Button cancelButton = findViewById(R.id.redeem_cancel_button);

        points.setText(getString(R.string.points_earned, user.getPoints()));
        billAmount.setText(Utils.getCurrencyString(flowContext.totalBillAmount, store));


        redeemButton.setOnClickListener(v -> onRedeem());
        cancelButton.setOnClickListener(v -> finish());

        if (!store.getStoreRewards().isEmpty()) {

            int added = 0;

            for (RewardsItem item : store.getStoreRewards()) {

                if (item.getOptionType() == RewardsItem.OPTION_TYPE.FIXED_CASH) {
                    Button button = new Button(this, null, 0, R.style.SnappyRewardsButtonAltStyle);
                    button.setText(item.getName(SnappySingleton.getLanguageCode()));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Only buttons after the first get a top margin, which spaces them apart
                    // without a gap above the first.
                    if (added != 0) {
                        params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.rewards_medium_padding), 0, 0);
                    }

                    button.setTag(item);
                    button.setOnClickListener(this);
                    optionContainer.addView(button, params);

                    ++added;
                }
                else if (item.getOptionType() == RewardsItem.OPTION_TYPE.VARIABLE_CASH) {
                    // If several variable rewards exist, the later one in the list replaces the
                    // earlier.
                    variableItem = item;

                    pointsContainer.setVisibility(View.VISIBLE);
                    redeemButton.setVisibility(View.VISIBLE);
                }
            }

            // The container stays hidden unless at least one fixed option was added, and also when
            // the store has no rewards.
            if (added>0) optionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Will handle variable cash item
     */
    private void onRedeem() {
        if (variableItem != null) {
            int points = 0;

            try {
                // Empty, non-numeric or out-of-int-range text leaves points at 0. For example,
                // "abc" gives 0 and "-5" gives -5, and both show the field error; "120" is
                // returned as the result.
                points = Integer.parseInt(pointsField.getText().toString());
            }
            catch (Exception ignored) {}

            if (points <= 0) {
                pointsField.setError(getString(R.string.error_redeem_enter_points));
                pointsField.requestFocus();
            }

            else {
                pointsField.setError(null);

                Intent data = new Intent();

                data.putExtra(INTENT_RESULT_REDEEM_OPTION, variableItem);
                data.putExtra(INTENT_RESULT_REDEEM_POINTS, points);

                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the fixed option buttons use this listener and carry a RewardsItem tag; the null
        // check makes an untagged view do nothing.
        RewardsItem option = (RewardsItem) view.getTag();

        if (option != null) {
            Intent data = new Intent();

            data.putExtra(INTENT_RESULT_REDEEM_OPTION, option);

            setResult(RESULT_OK, data);
            finish();
        }
    }
}
