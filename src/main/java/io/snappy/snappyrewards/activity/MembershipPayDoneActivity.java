/*
 * Shows the result of a membership bill payment and then moves the guest on. onCreate reads the
 * flow context from the launching intent and goes to the critical-error path unless it holds a
 * logged-in user. It then fills the balance and member status from that user, and the paid and
 * unpaid amounts from the context's payBillTransaction. The continue button, and a RESULT_OK from
 * the operator password request, both call doNext. doNext picks the next screen from the operator
 * flag and the store's feature flags.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

public class MembershipPayDoneActivity extends RewardsBaseActivity {

    /**
     * Set only in onCreate. doNext reads it without a null check, which holds because the continue
     * listener is wired only after the logged-in check has passed.
     */
    private RewardsFlowContext flowContext;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "flowContext" must match the one used by the code that starts this screen; a
        // missing extra gives null and ends in the critical-error path.
        this.flowContext = getIntent().getParcelableExtra("flowContext");
        if (flowContext == null || !flowContext.isLoggedIn()){
            RewardsUtil.handleCriticalError(this, null);
            // Returning here also skips setContentView, so none of the view lookups below run.
            return;
        }
        RewardsUser user = flowContext.getUser();

        setContentView(R.layout.activity_membership_pay_done);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));


        final TextView membershipBalanceLabel = findViewById(R.id.membership_balance_label);
        final TextView membershipStatusLabel = findViewById(R.id.membership_status_label);
        final TextView membershipBalanceValue = findViewById(R.id.membership_balance);

        membershipBalanceLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipStatusLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipBalanceValue.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // A custom membership name turns the balance into a plain count in that unit, with the
        // name translated for the current language code. "%.0f" drops the decimals by rounding, so
        // a balance of 125.6 shows as "126".
        if (store.settings.membershipSettings.customMembershipName != null) {
            membershipBalanceLabel.setText(
                    getString(R.string.custom_membership_balance, RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null)));
            membershipBalanceValue.setText(String.format("%.0f", user.getBalance()));
        } else {
            membershipBalanceLabel.setText(getString(R.string.membership_balance));
            // Without a custom name the balance is a currency amount formatted with the locale
            // parsed from the store's locale string.
            membershipBalanceValue.setText(Utils.getCurrencyString(user.getBalance(), Utils.getLocaleFromString(store.getLocale())));
        }

        final TextView membershipStatusValue = findViewById(R.id.membership_status);
        membershipStatusValue.setText(user.getMemberStatusString(this, false));
        membershipStatusValue.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // May be null when no payment record was put into the context before this screen was
        // started.
        MembershipTransaction transaction = flowContext.payBillTransaction;
        // Without the payment record, return here. The paid and unpaid views keep their layout
        // defaults; the continue button still moves the flow on.
        if (transaction == null) {
            UIUtils.showTapToDismissSnackbar(this, rootView, "Payment transaction not found", R.color.snack_bar_failure_color);
            findViewById(R.id.membership_done_continue).setOnClickListener(view -> onContinue());
            return;
        }

        ((TextView)findViewById(R.id.membership_pay_label)).setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        TextView membershipPayAmount = findViewById(R.id.membership_pay_amount);
        membershipPayAmount.setText(Utils.getCurrencyString(transaction.paidAmount, Utils.getLocaleFromString(store.getLocale())));
        membershipPayAmount.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        TextView membershipUnpaidLabel = findViewById(R.id.membership_unpaid_label);
        membershipUnpaidLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        TextView membershipUnpaidAmount = findViewById(R.id.membership_unpaid_amount);
        // Only a strictly positive unpaid amount shows the row. Zero or a negative value hides
        // both the label and the amount with GONE, so the row takes no space.
        if (transaction.getUnpaid() > 0){
            membershipUnpaidAmount.setVisibility(View.VISIBLE);
            membershipUnpaidLabel.setVisibility(View.VISIBLE);
            membershipUnpaidAmount.setText(Utils.getCurrencyString(transaction.getUnpaid(),
                    Utils.getLocaleFromString(store.getLocale())));
        } else {
            membershipUnpaidAmount.setVisibility(View.GONE);
            membershipUnpaidLabel.setVisibility(View.GONE);
        }

        Button continueBtn = findViewById(R.id.membership_done_continue);
        // The gradient runs between the rewards button start and end colours, with the theme light
        // gray as the third colour.
        Drawable backgroundDrawable = UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray));
        continueBtn.setBackground(backgroundDrawable);
        continueBtn.setOnClickListener(view -> onContinue());
    }


    /**
     * A single entry point for the button; doNext is also reached from onActivityResult.
     */
    private void onContinue(){
        doNext();
    }

    private void doNext() {
        // A flow started by an operator goes back to the operator main screen with the checked-in
        // user and skips every reward step.
        if (flowContext.isFromOperator) {
            RewardsFlowUtil.restartFromOperatorMain(MembershipPayDoneActivity.this, null, flowContext.checkedInUser);
            return;
        }

        // Rewards are offered only when guest rewards are supported and membership payments are
        // not set to give no rewards. The loading indicator shown here is hidden by both callbacks
        // passed to the gain flow.
        if (store.features.guestRewardsSupported && ! store.features.membershipPayNoRewards) {
            showLoading();
            RewardsFlowUtil.startRewardGainFlow(MembershipPayDoneActivity.this, flowContext, flowContext.totalBillAmount, o -> hideLoading(),
                    o -> hideLoading());
        } else {
            // Otherwise the end screen opens directly in its MEMBERSHIP mode for this context's
            // customer id.
            RewardsFlowUtil.startRewardsGainEndActivity(this, flowContext.getCustomerId(), null, null, RewardsGainEndActivity.TYPE.MEMBERSHIP, flowContext);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // For the operator password prompt, only RESULT_OK moves on; any other result stays
            // on this screen. Other request codes go to super.
            case RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD:
                if (resultCode == Activity.RESULT_OK) {
                    doNext();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Back navigation is disabled on this screen.
    @Override public void onBackPressed() {

    }
}
