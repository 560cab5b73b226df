/*
 * Lets the operator add money to a checked-in customer's membership balance. The customer, flow
 * context and check-in count come from the intent. The current balance shows either as a plain
 * whole number when the store has a custom membership name, or as currency in the store's locale,
 * and the amount field is formatted and parsed the same way. The button or a keyboard action
 * parses the amount and sends a deposit request keyed by the customer's telephone; on success the
 * screen exits to main with a success message. onCreate and later check-in signals refresh the
 * count badge through onCustomerCheckIn.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.CurrencyTextWatcher;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.DepositRequest;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsPaymentTransactionResponse;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.text.NumberFormat;
import java.text.ParseException;

public class OperatorMembershipDepositActivity extends OperatorBaseActivity {
    public static final String INTENT_CHECK_IN_COUNT = "checkInCount";
    CustomerCenterREST user;
    TextView checkInCount;
    RewardsFlowContext flowContext;
    TextInputEditText amountField;
    /**
     * Total checked-in entries; the badge shows this minus one.
     */
    int count;
    Button depositBtn;
    /**
     * True when the store defines a custom membership name. It switches the balance display, field
     * formatting and amount parsing from currency to plain numbers.
     */
    boolean customMembershipName = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_membership_deposit);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        checkInCount = (TextView)findViewById(R.id.check_in_count);
        // A missing extra defaults to 0, which hides the badge.
        count = getIntent().getIntExtra(INTENT_CHECK_IN_COUNT, 0);
        user = getIntent().getParcelableExtra("checkedInUser");
        flowContext = getIntent().getParcelableExtra("flowContext");
        updateCheckInCount(count);
        customMembershipName = store.settings.membershipSettings.customMembershipName != null;
        // Without a customer, the critical-error handler runs and the rest of setup is skipped, so
        // the field and button are never wired.
        if (user == null) {
            RewardsUtil.handleCriticalError(this, null);
            return;
        }
        LinearLayout scrollContent = (LinearLayout)findViewById(R.id.linear_layout);
        scrollContent.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));
        TextView membershipBalanceLabel = (TextView)findViewById(R.id.membership_balance_label);
        TextView membershipBalance = (TextView)findViewById(R.id.membership_balance);
        if (store.settings.membershipSettings.customMembershipName != null) {
            membershipBalanceLabel.setText(getString(R.string.custom_membership_balance, RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null)));
            // "%.0f" rounds half up to a whole number, so a balance of 12.5 shows "13".
            membershipBalance.setText(String.format("%.0f",user.getBalance()));
        } else {
            membershipBalanceLabel.setText(getString(R.string.membership_balance));
            membershipBalance.setText(Utils.getCurrencyString(user.getBalance(), Utils.getLocaleFromString(store.getLocale())));
        }
        amountField = (TextInputEditText)findViewById(R.id.enter_amount_field);
        amountField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        if (!customMembershipName) {
            // The currency watcher is attached only in currency mode, so the text matches what the
            // currency parser in onDeposit expects.
            CurrencyTextWatcher watcher = new CurrencyTextWatcher(amountField, false);
            watcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(((RewardsApplication)getApplication()).getStoreLocale()));
            amountField.addTextChangedListener(watcher);
        }
        amountField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == R.id.membership_deposit_ime || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                // When a key event comes with the action, only ACTION_DOWN submits, so a press and
                // its release do not send two deposits. The action is consumed either way.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    onDeposit();
                }
                return true;
            }
            return false;
        });
        depositBtn = (Button)findViewById(R.id.membership_deposit);
        depositBtn.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        depositBtn.setOnClickListener((v)->onDeposit());
        ((TextView)findViewById(R.id.membership_deposit_label)).setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        ((TextView)findViewById(R.id.membership_status)).setText(user.getMemberStatusString(this, false));
        // Fetches the live count right away, replacing the value passed in the intent.
        onCustomerCheckIn();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setBackAndExitVisibility(true,false);
    }
    private void updateCheckInCount(int count) {
        this.count = count;
        // A count of 0 or 1 hides the badge but keeps its space; a count of 3 shows "2".
        if (count <= 1) {
            checkInCount.setVisibility(View.INVISIBLE);
        } else {
            checkInCount.setText(Integer.toString(count - 1));
            checkInCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCustomerCheckIn() {
        SnappyRewardsRESTService.getCheckedInCustomers(this, new SnappyRequestCallback<StoreCheckedInUser[]>() {
            @Override
            public void onSuccess(StoreCheckedInUser[] response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                // A null response counts as 0 and hides the badge. Errors are ignored, so the
                // badge keeps its last value.
                updateCheckInCount(response == null ? 0 : response.length);
            }

            @Override
            public void onError(ErrorREST error) {

            }
        });
    }

    private void onDeposit() {
        // The button is disabled first to block repeat submits. It is enabled again on a parse
        // failure and in both server callbacks.
        depositBtn.setEnabled(false);
        double amount = 0;
        try {
           String text = amountField.getText().toString();
            if (customMembershipName) {
                // In custom mode the text must be a plain number, such as "50" giving 50.0; empty
                // text throws NumberFormatException.
                amount = Double.parseDouble(text);
            } else {
                // The store-locale currency parser expects text in that locale's currency pattern,
                // such as the watcher's output; other text throws ParseException.
                amount = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()).parse(text).doubleValue();
            }
        } catch (ParseException | NumberFormatException e) {
            // A bad amount only re-enables the button, with no message to the operator.
            e.printStackTrace();
            depositBtn.setEnabled(true);
            return;
        }
        DepositRequest depositRequest = new DepositRequest();
        depositRequest.depositAmount = amount;
        depositRequest.telephone = user.telephone;
        showLoading();
        SnappyRewardsRESTService.membershipDepositForOperator(this, depositRequest, new SnappyRequestCallback<RewardsPaymentTransactionResponse>() {
            @Override
            public void onSuccess(RewardsPaymentTransactionResponse response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                hideLoading();
                depositBtn.setEnabled(true);
                // The flow context and the success message string are handed to onExitToMain.
                onExitToMain(flowContext, null,false, false,null, getString(R.string.membership_deposit_success), true);
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }
                depositBtn.setEnabled(true);
                hideLoading();
                // On failure the server's message is shown as a toast and the screen stays open
                // for another try.
                Toast.makeText(OperatorMembershipDepositActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
