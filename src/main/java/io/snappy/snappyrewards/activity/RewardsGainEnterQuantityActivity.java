/*
 * Lets the operator pick a purchased quantity on a punch card view and starts the reward-gain flow
 * with that quantity as the amount. onCreate needs a flow context and a store, else it reports a
 * critical error and returns. The view's "more" action opens EnterNumberActivity for a larger
 * number, and the result is written back into the view in onActivityResult under the request code
 * 119 that onMore also uses. The next button reads the current value and hands it to
 * RewardsFlowUtil.startRewardGainFlow.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.PunchCardView;

public class RewardsGainEnterQuantityActivity extends RewardsBaseActivity {

    PunchCardView amountView;
    RewardsFlowContext flowContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enter_quantity);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        Intent intent = getIntent();

        flowContext=intent.getParcelableExtra("flowContext");
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this, getString(R.string.error_no_flow_context));
            return;
        }

        // The store is checked after the flow context, so a missing context is the error reported
        // when both are absent.
        if (store == null) {
            RewardsUtil.handleCriticalError(this, "No Store");
            return;
        }


        ((TextView)findViewById(R.id.enter_amount_instruction)).setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        amountView = (PunchCardView)findViewById(R.id.enter_amount_view);
        amountView.setValueChangedListener(new PunchCardView.PunchCardListener() {
            @Override
            public void onValueChanged(PunchCardView amountView) {

            }

            @Override
            public void onMore() {
                RewardsGainEnterQuantityActivity.this.onMore();
            }
        });

        Button nextButton = (Button)findViewById(R.id.next_btn);
        nextButton.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        nextButton.setOnClickListener(v -> onNext());

    }

    private void onNext() {
        double amount = amountView.getAmount();

        // Both callbacks only hide the loading indicator, whatever value they receive.
        RewardsFlowUtil.startRewardGainFlow(this, flowContext, amount, value -> hideLoading(), value -> hideLoading());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Must match the request code passed in onMore; a cancelled entry leaves the view's
        // current amount unchanged.
        if (requestCode == 119) {
            if (resultCode == RESULT_OK) {
                // Falls back to -1 when the extra is absent, and that value is set on the view as
                // is.
                int number = data.getIntExtra("resultNumber", -1);
                amountView.setAmount(number);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    private void onMore() {
        Intent intent = new Intent(this, EnterNumberActivity.class);
        startActivityForResult(intent, 119);
    }
}
