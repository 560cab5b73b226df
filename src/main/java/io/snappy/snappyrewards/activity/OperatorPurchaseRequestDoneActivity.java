/*
 * Shows the outcome of a deposit, either from a payment transaction response carrying a status,
 * bonus cash and bonus points, or, when no response is passed, as a success built from the amount
 * on the passed customer. A checked-in count badge is first filled from an intent value, then
 * refreshed from a server query whose successful reply replaces it. Continue restarts the operator
 * flow from its main screen, and back press does nothing.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.RewardsPaymentTransactionResponse;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;

public class OperatorPurchaseRequestDoneActivity extends OperatorBaseActivity {

    /**
     * Parcelable RewardsPaymentTransactionResponse; when it is absent the screen falls back to
     * INTENT_CUSTOMER.
     */
    public static final String INTENT_PAYMENT_RESPONSE = "paymentResponse";
    public static final String INTENT_CUSTOMER = "customer";
    /**
     * Int extra, 0 when absent, used only until the server query returns.
     */
    public static final String INTENT_CHECK_IN_COUNT = "checkInCount";

    ImageView icon;
    TextView label;
    TextView depositAmount;
    Button continueBtn;
    TextView bonusPoints;
    TextView bonusCash;

    TextView checkInCount;

    /**
     * Read from the intent and used only when no payment response was passed.
     */
    StoreCheckedInUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_purchase_request_done);

        checkInCount = findViewById(R.id.check_in_count);
        // Filled from the intent first so the badge shows something before the network reply
        // arrives.
        updateCheckInCount(getIntent().getIntExtra(INTENT_CHECK_IN_COUNT,0));

        // Triggers an immediate server refresh of the count.
        onCustomerCheckIn();

        user = getIntent().getParcelableExtra(INTENT_CUSTOMER);
        RewardsPaymentTransactionResponse transactionResponse =
                getIntent().getParcelableExtra(INTENT_PAYMENT_RESPONSE);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        label = findViewById(R.id.pay_label);
        depositAmount = findViewById(R.id.pay_amount);
        icon = findViewById(R.id.success_icon);
        bonusCash = findViewById(R.id.bonus_cash);
        bonusPoints = findViewById(R.id.bonus_points);
        continueBtn = findViewById(R.id.membership_done_continue);

        label.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        depositAmount.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        continueBtn.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        bonusCash.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        bonusPoints.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        continueBtn.setOnClickListener(view -> onContinue());


        if (transactionResponse != null) {
            updateView(transactionResponse);
        }
        else {
            updateView(user);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setBackAndExitVisibility(true, false);
    }

    /**
     * The badge shows one less than the count; 3 shows "2", while 1 or 0 hide the badge but keep
     * its space.
     */
    private void updateCheckInCount(int cnt) {
        if (cnt <= 1) {
            checkInCount.setVisibility(View.INVISIBLE);
        }
        else {
            checkInCount.setText(Integer.toString(cnt - 1));
            checkInCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCustomerCheckIn() {
        SnappyRewardsRESTService.getCheckedInCustomers(this, new SnappyRequestCallback<StoreCheckedInUser[]>() {
            @Override
            public void onSuccess(StoreCheckedInUser[] response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    // activity is no longer initialized
                    return;
                }
                // A null response is counted as 0, which hides the badge.
                updateCheckInCount(response == null ? 0 : response.length);
            }

            // Errors are ignored, so the badge keeps its last value.
            @Override
            public void onError(ErrorREST error) {

            }
        });
    }

    private void updateView(RewardsPaymentTransactionResponse doc) {

        // A null transaction leaves every view in its layout default.
        MembershipTransaction trx = doc.transaction;
        if (trx != null) {
            // Bonus cash is formatted without cents in the store's locale; a zero or negative
            // amount hides the row.
            if (trx.bonusCash > 0) {
                bonusCash.setVisibility(View.VISIBLE);
                bonusCash.setText(getString(R.string.bonus_cash) + ": " +
                    Utils.getCurrencyStringWithoutCents(trx.bonusCash, Utils.getLocaleFromString(store.getLocale())));
            }
            else {
                bonusCash.setVisibility(View.GONE);
            }

            if (trx.bonusPoints > 0) {
                bonusPoints.setVisibility(View.VISIBLE);
                bonusPoints.setText(getString(R.string.bonus_points) + ": " + trx.bonusPoints);
            }
            else {
                bonusPoints.setVisibility(View.GONE);
            }
            // Only these three statuses set the label and icon; any other status keeps the layout
            // defaults.
            if (trx.status ==  MembershipTransaction.TRANSACTION_STATUS.APPROVED) {
                label.setText(R.string.membership_deposit_success);
                depositAmount.setVisibility(View.VISIBLE);
                depositAmount.setText(Utils.getCurrencyString(trx.deposit, Utils.getLocaleFromString(store.getLocale())));
                icon.setImageResource(R.drawable.success);
            }
            else if (trx.status ==  MembershipTransaction.TRANSACTION_STATUS.HOLDING) {
                label.setText(R.string.membership_deposit_pending);
                // INVISIBLE rather than GONE keeps the amount's space, so the layout does not
                // shift.
                depositAmount.setVisibility(View.INVISIBLE);
                icon.setImageResource(R.drawable.deposit_pending);
            }
            else if (trx.status ==  MembershipTransaction.TRANSACTION_STATUS.REJECTED) {
                // On rejection, the deposit amount is put into the label text instead of the
                // amount view.
                label.setText(getString(R.string.membership_deposit_rejected,
                        Utils.getCurrencyString(trx.deposit, Utils.getLocaleFromString(store.getLocale()))));
                depositAmount.setVisibility(View.INVISIBLE);
                icon.setImageResource(R.drawable.deposit_fail);
            }
        }
    }

    /**
     * Needs doc.data to be non-null; amountInCents is divided by 100.0 before formatting, so 2550
     * is passed to the formatter as 25.5.
     */
    private void updateView(StoreCheckedInUser doc) {

        bonusPoints.setVisibility(View.GONE);
        bonusCash.setVisibility(View.GONE);
        label.setText(R.string.giftcard_deposit_success);
        // Needs INTENT_CUSTOMER whenever no payment response is passed.
        depositAmount.setText(Utils.getCurrencyString(doc.data.amountInCents / 100.0,
                Utils.getLocaleFromString(store.getLocale())));
        depositAmount.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.success);
    }

    private void onContinue() {
        // Continue is the only way out, because back press does nothing.
        RewardsFlowUtil.restartFromOperatorMain(this);
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }
}
