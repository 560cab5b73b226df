/*
 * Collects a table number and an optional staff name for the rewards flow, writes them into the
 * flow context taken from the intent, and then starts the step named by the "nextStep" extra. The
 * flow context must be present; without it a critical error is raised and the screen is not wired.
 * The continue button and the keyboard's Done action both lead to the same validation and routing
 * in doNext.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

public class RewardsEnterTableNumberActivity extends RewardsBaseActivity {
    /**
     * Extra holding the name of a NEXT_STEP constant; when it is absent, REWARD is used.
     */
    public static final String INTENT_NEXT_STEP = "nextStep";
    public enum NEXT_STEP {
        REWARD,
        REDEEM,
        MEMBERSHIP,
        PUNCH_CARD
    }

    RewardsFlowContext flowContext;
    NEXT_STEP nextStep;
    TextInputEditText tableNo;
    TextInputEditText staff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nextStepString = getIntent().getStringExtra(INTENT_NEXT_STEP);
        nextStep = NEXT_STEP.REWARD;
        if (nextStepString != null) {
            // valueOf needs an exact constant name and throws IllegalArgumentException for any
            // other string.
            nextStep = NEXT_STEP.valueOf(nextStepString);
        }
        setContentView(R.layout.activity_rewards_enter_table_number);
        getWindow().getDecorView().setBackgroundColor(
                getResources().getColor(R.color.SnappyDefaultThemeBackground)
        );
        flowContext = getIntent().getParcelableExtra("flowContext");

        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this, getString(R.string.error_no_flow_context));
            // Returning here leaves the views without listeners, so doNext can never run with a
            // null flowContext.
            return;
        }

        TextView title = findViewById(R.id.title_label);
        title.setTextColor(
                getResources().getColor(R.color.rewards_primary_label_color)
        );

        Button nextButton = findViewById(R.id.enter_table_continue);
        nextButton.setBackground(
                UIUtils.getButtonBackground(
                        getResources().getColor(R.color.rewards_button_backgroundStart),
                        getResources().getColor(R.color.rewards_button_backgroundEnd),
                        getResources().getColor(R.color.SnappyDefaultThemeLightGray)
                )
        );
        nextButton.setOnClickListener(v -> doNext());

        tableNo = findViewById(R.id.enter_amount_table_number);
        tableNo.setTextColor(
                getResources().getColor(R.color.rewards_secondary_label_color)
        );
        // Done on the keyboard acts like the continue button; other actions fall through to
        // default handling.
        tableNo.setOnEditorActionListener(
                (v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        doNext();
                        return true;
                    }
                    return false;
                }
        );

        staff = findViewById(R.id.enter_staff);
        staff.setTextColor(
                getResources().getColor(R.color.rewards_secondary_label_color)
        );
    }

    private void doNext() {
        String tableNo = this.tableNo.getText().toString();
        // An empty table number shows an error on the field and stops, leaving the flow context
        // untouched.
        if (tableNo.isEmpty()) {
            this.tableNo.setError(getString(R.string.error_table_empty));
            this.tableNo.requestFocus();
            return;
        }
        flowContext.tableNo = tableNo;

        String s = staff.getText().toString();
        // An empty staff field leaves any staffName already in the context unchanged.
        if (!s.isEmpty()) {
            flowContext.staffName = s;
        }

        // The context is updated in place before the next screen starts, so it carries the table
        // and staff values; MEMBERSHIP also passes whether the flow began from the main selection.
        switch (nextStep) {
            case REWARD:
                RewardsFlowUtil.startRewardsGainEnterAmountActivity(this, flowContext);
                break;
            case REDEEM:
                RewardsFlowUtil.startRewardsRedeemActivity(this, flowContext);
                break;
            case MEMBERSHIP:
                RewardsFlowUtil.startMembershipDepositFlow(this, flowContext, flowContext.isFromMainSelection);
                break;
            case PUNCH_CARD:
                RewardsFlowUtil.startPunchCardEarnActivity(this, flowContext);
                break;
        }
    }
}
