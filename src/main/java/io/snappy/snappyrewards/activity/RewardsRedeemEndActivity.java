/*
 * Shows the last screen of a redemption: the redeemed item's name, a start-over button and, when
 * the store allows it, a redeem-another button. The flow context must arrive as the "flowContext"
 * extra; without it the activity reports a critical error and sets up no views. Start over either
 * opens the operator password prompt, whose result comes back through onActivityResult, or calls
 * onPasswordConfirmed directly. onPasswordConfirmed then either prints through doPrint or restarts
 * the flow from the main screen. Redeem another reopens RewardsRedeemActivity with the same
 * context, and the back button does nothing.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

public class RewardsRedeemEndActivity extends RewardsBaseActivity {
    /**
     * Extra key for the redeemed item's display name; RewardsRedeemEnterMobileActivity sets it
     * alongside "flowContext" when it opens this screen.
     */
    public static final String INTENT_REDEEM_ITEM_NAME = "itemName";

    /**
     * Set once in onCreate from the intent; later used for printing and handed on unchanged when
     * the customer redeems another item.
     */
    RewardsFlowContext flowContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards_redeem_end);

        // set background
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        flowContext = getIntent().getParcelableExtra("flowContext");
        // A missing context stops onCreate here, so none of the labels or buttons below are set
        // up.
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        // Read only for display here and for the operator prompt message; no check is made on it.
        String itemName = getIntent().getStringExtra(INTENT_REDEEM_ITEM_NAME);

        TextView title1 = (TextView) findViewById(R.id.title_label1);
        TextView title2 = (TextView) findViewById(R.id.title_label2);
        title1.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        title2.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        TextView tv = (TextView) findViewById(R.id.rewards_redeem_end_you_have_selected);
        tv.setText(itemName);
        tv.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        Button btn = (Button) findViewById(R.id.start_over);
        btn.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        btn.setOnClickListener(v -> {
            // The password prompt is skipped in staff-facing mode, or when the store setting does
            // not ask for authorization; in both cases the flow finishes at once.
            if (!store.features.rewardsStaffFacingMode && store.settings.rwSettings.promptForAuthorizationAtFlowEnd) {
                // The request code must match the check in onActivityResult, or a confirmed
                // password would never finish the flow.
                RewardsUtil.showOperatorPasswordPrompt(RewardsRedeemEndActivity.this, getString(R.string.redeemed_item_message, itemName), false, RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD);
            } else {
                onPasswordConfirmed();
            }
        });

        btn = (Button) findViewById(R.id.redeem_another);

        btn.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        // Redeem another is hidden when repeat redemption is disallowed or no customer is logged
        // in, and its click listener is only attached when it is visible.
        if (store.settings.rwSettings.disallowRepeatRedeem || !flowContext.isLoggedIn()) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(v -> {
                Intent intent = new Intent(RewardsRedeemEndActivity.this, RewardsRedeemActivity.class);
                // The same flowContext object is passed on, so the next redeem screen sees the
                // same customer and staff details.
                intent.putExtra("flowContext", flowContext);
                startActivity(intent);
            });
        }
    }

    /**
     * The empty body swallows the back button, so the customer cannot step back into the redeem
     * screens from here.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Runs either straight from the start-over click or after the password prompt returns
     * RESULT_OK. Stores with guest printing print the context; all others restart at the main
     * screen.
     */
    private void onPasswordConfirmed() {
        if (store.features.guestRewardsPrintSupported) {
            doPrint(flowContext);
        } else {
            RewardsFlowUtil.restartFromMain(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Operator password prompt
        if (requestCode == RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD) {
            // A cancelled prompt leaves the customer on this screen. The return keeps this code
            // away from super.
            if (resultCode == RESULT_OK) {
                onPasswordConfirmed();
            }
            return;
        } else if (requestCode == RewardsUtil.REQUEST_CODE_PRINT_RECEIPT_FOR_REDEEM) {
            // The receipt print result restarts from main whatever the result code, then still
            // reaches super.
            RewardsFlowUtil.restartFromMain(this);
        }

        // Request codes other than the operator prompt, including the print receipt code, reach
        // the base handler.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
