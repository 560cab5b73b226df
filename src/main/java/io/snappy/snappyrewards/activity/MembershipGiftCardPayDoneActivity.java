/*
 * Shows the result of a membership gift card payment from two Intent extras, the flow context and
 * a MembershipGiftCardPayData record. The balance, amount paid and outstanding amount are stored
 * in minor units and divided by 100 for display, and the outstanding row appears only when it is
 * positive. Continue, or a successful operator-password result, returns to the main screen, and
 * the back key is ignored.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.MembershipGiftCardPayData;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsUtil;

public class MembershipGiftCardPayDoneActivity extends RewardsBaseActivity {
    /**
     * Extra key under which the caller must put the MembershipGiftCardPayData.
     */
    public static final String INTENT_TRANSACTION = "transaction";

    private RewardsFlowContext flowContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flowContext = getIntent().getParcelableExtra("flowContext");
        MembershipGiftCardPayData transaction = getIntent().getParcelableExtra(INTENT_TRANSACTION);

        // Both extras are required. If either is absent, handleCriticalError runs and the layout
        // is never inflated.
        if (flowContext == null || transaction == null) {
            RewardsUtil.handleCriticalError(this, null);
            return;
        }

        setContentView(R.layout.activity_membership_giftcard_pay_done);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        RelativeLayout linearLayout = findViewById(R.id.relative_layout);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        TextView membershipBalanceLabel = findViewById(R.id.membership_balance_label);
        TextView membershipBalance = findViewById(R.id.membership_balance);
        membershipBalanceLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipBalance.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        if (store.settings.membershipSettings.customMembershipName != null) {
            membershipBalanceLabel.setText(getString(R.string.custom_membership_balance,
                    RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName,
                        SnappySingleton.getLanguageCode(), null)));
            // The custom-name branch shows a rounded whole number; for example, a balance of 1260
            // becomes 12.6 and is shown as "13". The other branch passes the same divided value to
            // Utils.getCurrencyString with the store locale.
            membershipBalance.setText(String.format("%.0f", transaction.balance / 100.0));
        }
        else {
            membershipBalanceLabel.setText(getString(R.string.membership_balance));
            membershipBalance.setText(Utils.getCurrencyString(transaction.balance / 100.0, Utils.getLocaleFromString(store.getLocale())));
        }

        ((TextView) findViewById(R.id.membership_pay_label)).setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        TextView payValue = findViewById(R.id.membership_pay_amount);
        payValue.setText(Utils.getCurrencyString(transaction.amountPaid / 100.0, Utils.getLocaleFromString(store.getLocale())));
        payValue.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        TextView unpaidLabel = findViewById(R.id.membership_unpaid_label);
        unpaidLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        TextView unpaidValue = findViewById(R.id.membership_unpaid_amount);
        // Zero or a negative outstanding amount hides both the label and the value. For example,
        // 350 is shown as the currency string for 3.5.
        if (transaction.outstanding > 0) {
            unpaidValue.setVisibility(View.VISIBLE);
            unpaidLabel.setVisibility(View.VISIBLE);
            unpaidValue.setText(Utils.getCurrencyString(transaction.outstanding / 100.0, Utils.getLocaleFromString(store.getLocale())));
        }
        else {
            unpaidValue.setVisibility(View.GONE);
            unpaidLabel.setVisibility(View.GONE);
        }

        Button continueButton = findViewById(R.id.membership_done_continue);
        continueButton.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd)
                ,getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        continueButton.setOnClickListener(v -> MembershipGiftCardPayDoneActivity.this.onContinue());
    }

    private void onContinue() {
        doNext();
    }

    /**
     * Both continue and a successful password result lead here, so the exit behaviour is changed
     * in one place.
     */
    private void doNext() {
        onExitToMain();
    }

    /**
     * An operator-password result returns to main only on RESULT_OK; any other result keeps the
     * screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD:
                if (resultCode == RESULT_OK) {
                    doNext();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Empty on purpose, so the continue button is the only way off this screen.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }

}
