/*
 * Waits on a POS screen for an external pay-amount notification, and also lets an operator open
 * manual amount entry after a password prompt. onCreate requires a flow context from the intent
 * and otherwise stops with a critical error. handleNotification parses the amount and the
 * onBehalfOf value from the notification's data bundle, stores both in the flow context, and
 * starts the bill-amount flow when the amount is positive. A successful password prompt returns to
 * onActivityResult, which opens RewardsGainEnterAmountActivity with the same context.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

public class RewardsGainPOSEnterAmountActivity extends RewardsBaseActivity {

    /**
     * Shared by the notification handler, which updates it, and the manual entry path, which
     * forwards it.
     */
    RewardsFlowContext flowContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards_gain_posenter_amount);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        Intent intent = getIntent();

        flowContext=intent.getParcelableExtra("flowContext");
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        TextView rewardsLabel=findViewById(R.id.title_label);
        rewardsLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        Button enterButton=findViewById(R.id.enter_amount_manually_button);
        // A correct operator password returns to onActivityResult, which opens manual amount
        // entry.
        enterButton.setOnClickListener(v -> RewardsUtil.showOperatorPasswordPrompt(RewardsGainPOSEnterAmountActivity.this, null, true, RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD));
    }

    @Override
    public boolean handleNotification(String name, Intent env) {
        // Only this notification name is consumed here and reported as handled; all others go to
        // the base class.
        if ("externalPayAmountNotification".equals(name)) {
            Bundle bundle = env.getBundleExtra("data");
            String amountString = bundle.getString("amount");

            double amount = 0;
            if (amountString != null) {
                try {
                    amount = Double.parseDouble(amountString);
                } catch (NumberFormatException ignored) {
                    // an unparsable amount counts as zero
                }
            }

            String onBehalfOf = bundle.getString("onBehalfOf");

            // Both fields are written even when the amount is zero, so a later manual entry
            // carries the last onBehalfOf value.
            flowContext.onBehalfOf = onBehalfOf;
            flowContext.totalBillAmount = amount;

            // Zero, negative and unparsable amounts are accepted silently and start nothing.
            if (amount > 0) {
                RewardsFlowUtil.startBillAmountFlow(this, store, flowContext, amount, null, null);
            }

            return true;
        }

        return super.handleNotification(name, env);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled prompt, leaves the operator on this
        // screen.
        if (requestCode == RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, RewardsGainEnterAmountActivity.class);
                intent.putExtra("flowContext", flowContext);
                startActivity(intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
