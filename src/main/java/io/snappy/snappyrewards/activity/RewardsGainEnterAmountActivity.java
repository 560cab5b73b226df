/*
 * Reads a bill amount typed by the operator, checks that it parses to a positive number, and
 * passes it on through the flow context that came with the launching intent. The confirm button
 * and the keyboard's Done action both run that check in onNext. If the result for the
 * operator-wait membership-pay request code arrives with RESULT_OK, the flow restarts from the
 * operator's main screen for the checked-in user. Any other request code goes to the base class.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

/**
 * Manual entry of the bill amount. The amount then goes on the same way as an amount pushed to
 * RewardsGainPOSEnterAmountActivity.
 */
public class RewardsGainEnterAmountActivity extends RewardsBaseActivity {

    /**
     * Taken from the launching intent. onNext writes the accepted amount into it before the flow
     * starts, so the screens that follow can read totalBillAmount from it.
     */
    RewardsFlowContext flowContext;
    EditText amountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards_gain_enter_amount);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        flowContext = getIntent().getParcelableExtra("flowContext");
        // If there is no flow context, the critical error is reported and setup stops here. No
        // listeners are attached, so onNext can never run with a null context.
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this, getString(R.string.error_no_flow_context));
            return;
        }

        TextView title = findViewById(R.id.title_label);
        title.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        amountField = findViewById(R.id.enter_amount_field);
        amountField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        // The keyboard's Done action behaves like the confirm button.
        amountField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onNext();
                return true;
            }
            return false;
        });

        Button confirmButton = findViewById(R.id.enter_amount_confirm);
        confirmButton.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        confirmButton.setOnClickListener(v -> onNext());
    }

    /**
     * Example: "18.50" parses to 18.5 and is accepted. "" or "abc" throw, which leaves amount at
     * 0, and the check below refuses them.
     */
    private void onNext() {
        // Empty, unparsable and non-positive amounts are all refused with the same message.
        double amount = 0;
        try {
            amount = Double.parseDouble(amountField.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        if (amount <= 0) {
            amountField.setError(getString(R.string.error_amount_empty));
            amountField.requestFocus();
            return;
        }

        // Set on the context as well as passed as an argument, because the context travels on.
        // EarnRewardsTest reads 18.5 back from the next screen's intent.
        flowContext.totalBillAmount = amount;

        // It goes on as a pushed amount does.
        RewardsFlowUtil.startBillAmountFlow(this, store, flowContext, amount, o -> hideLoading(), o -> hideLoading());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The operator's two-tablet payment is finished or cancelled.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_OPERATOR_WAIT_MEMBERSHIP_PAY) {
            // Any other result for this request code is ignored, and this screen stays as it is.
            if (resultCode == RESULT_OK) {
                RewardsFlowUtil.restartFromOperatorMain(this, null, flowContext.checkedInUser);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
