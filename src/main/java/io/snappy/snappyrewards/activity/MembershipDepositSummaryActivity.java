/*
 * Lets a logged-in member top up their balance, pay the membership fee, link a physical card, or
 * skip to the next step. The deposit and fee actions first disable the action buttons. In
 * staff-facing mode they then call the REST service directly; otherwise an operator password
 * prompt runs first, and its result returns through onActivityResult. Card linking starts a
 * scanner, turns its result into a QRScanResult, and sends the code to the link-card endpoint. The
 * shared flowContext carries the user, auth token, staff name and table number, is updated after a
 * deposit or fee payment, and is passed to the next activity. Buttons are re-enabled on failure,
 * on a cancelled prompt, and in every onResume.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.zxing.BarcodeFormat;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.CurrencyTextWatcher;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.DepositRequest;
import io.snappy.snappyrewards.model.FeePayRequest;
import io.snappy.snappyrewards.model.FeePayResponse;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MembershipDepositSummaryActivity extends RewardsBaseActivity {

    /**
     * The scanner is given both link codes. Results under REQUEST_LINK_QR_CARD carry a list of
     * maps, and results under REQUEST_LINK_CARD carry a parcelable QRScanResult. All four codes
     * must stay distinct because onActivityResult switches on them.
     */
    private static final int REQUEST_LINK_QR_CARD = 113;
    private static final int REQUEST_LINK_CARD = 114;
    private static final int REQUEST_DEPOSIT_PASSWORD = 105;
    private static final int REQUEST_PAY_FEE_PASSWORD = 106;

    /**
     * Read from the launching Intent. Mutated in place (user, deposit amount, member status) and
     * then handed to the following activities.
     */
    private RewardsFlowContext flowContext;

    /**
     * Kept as fields so updateButtonText, setButtonsEnabled and the request callbacks can change
     * them after onCreate. doAfterPayFee also reads linkBtn's visibility.
     */
    Button noDepositBtn;
    Button linkBtn;
    Button depositBtn;
    Button payFeeBtn;
    TextInputEditText amountField;
    TextView feeLabel;

    /**
     * Builds the screen only for a logged-in flow. It shows the balance, wires the amount field
     * and four buttons, shows or hides the deposit section, then sets the labels through
     * updateButtonText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flowContext = getIntent().getParcelableExtra("flowContext");

        // A missing context or logged-out user is passed to handleCriticalError, and the method
        // returns before any layout or view field is set up.
        if (flowContext == null || !flowContext.isLoggedIn()) {
            RewardsUtil.handleCriticalError(this, null);
            return;
        }

        RewardsUser user = flowContext.getUser();

        setContentView(R.layout.activity_membership_deposit_summary);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        LinearLayout linearLayout = findViewById(R.id.linear_layout);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        TextView membershipBalanceLabel = findViewById(R.id.membership_balance_label);
        TextView membershipBalance = findViewById(R.id.membership_balance);

        // With a custom membership name, the balance is shown as a bare whole number with no
        // currency sign; for example, 12.6 becomes "13". Otherwise it is formatted as currency in
        // the store locale.
        if (store.settings.membershipSettings.customMembershipName != null) {
            membershipBalanceLabel.setText(getString(R.string.custom_membership_balance,
                    RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName,
                        SnappySingleton.getLanguageCode(), null)));
            membershipBalance.setText(String.format("%.0f", user.getBalance()));
        }
        else {
            membershipBalanceLabel.setText(getString(R.string.membership_balance));
            membershipBalance.setText(Utils.getCurrencyString(user.getBalance(), Utils.getLocaleFromString(store.getLocale())));
        }

        amountField = findViewById(R.id.enter_amount_field);
        amountField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        // The watcher's formatter uses the store locale, which is the same currency NumberFormat
        // that doAfterDeposit uses to parse the text back into a number.
        CurrencyTextWatcher amountWatcher = new CurrencyTextWatcher(amountField, false);
        amountWatcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()));
        amountField.addTextChangedListener(amountWatcher);
        // Enter on a hardware keyboard (IME_NULL), Done, or the custom deposit action all submit.
        // For key events only ACTION_DOWN submits, and the matching up event is consumed so one
        // key press starts one deposit.
        amountField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == R.id.membership_deposit_ime ||
                    actionId == EditorInfo.IME_NULL ||
                    actionId == EditorInfo.IME_ACTION_DONE) {
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                onDeposit();
                return true;
            }
            return false;
        });

        // The deposit, fee and link buttons share the same three-colour background from
        // UIUtils.getButtonBackground.
        depositBtn = findViewById(R.id.membership_deposit);
        depositBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        depositBtn.setOnClickListener(v -> MembershipDepositSummaryActivity.this.onDeposit());
        noDepositBtn = findViewById(R.id.membership_no_deposit);
        noDepositBtn.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        noDepositBtn.setOnClickListener(v -> MembershipDepositSummaryActivity.this.onNoDeposit());

        payFeeBtn = findViewById(R.id.membership_membership_fee);
        payFeeBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        payFeeBtn.setOnClickListener(v -> MembershipDepositSummaryActivity.this.onPayFee());
        linkBtn = findViewById(R.id.membership_link_card);
        linkBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        linkBtn.setOnClickListener(v -> MembershipDepositSummaryActivity.this.onLinkCard());
        // Shown only when the store supports physical membership cards. After a successful fee
        // payment, doAfterPayFee uses this visibility to decide whether to stay on the screen.
        linkBtn.setVisibility(store.features.membershipPhysicalCardSupported ? View.VISIBLE : View.GONE);

        View depositUIHeader = findViewById(R.id.membership_header_right);
        View depositDivider = findViewById(R.id.v_divider);
        TextView depositLabel = findViewById(R.id.membership_deposit_label);
        depositLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        View depositAmountContainer = findViewById(R.id.membership_enter_amount_container);
        feeLabel = findViewById(R.id.membership_fee_label);
        feeLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        // Deposits need store support and a flow that is not registration-only; updateButtonText
        // recomputes the same expression. When deposits are off, the header and divider become
        // INVISIBLE and keep their space, while the label, amount container and button are removed
        // with GONE.
        boolean enableDeposit = store.features.isMembershipDepositSupported() && !flowContext.isMembershipRegistrationOnly;
        if (!enableDeposit) {
            depositUIHeader.setVisibility(View.INVISIBLE);
            depositDivider.setVisibility(View.INVISIBLE);
            depositLabel.setVisibility(View.GONE);
            depositAmountContainer.setVisibility(View.GONE);
            depositBtn.setVisibility(View.GONE);
        }
        else {
            depositUIHeader.setVisibility(View.VISIBLE);
            depositDivider.setVisibility(View.VISIBLE);
            depositLabel.setVisibility(View.VISIBLE);
            depositAmountContainer.setVisibility(View.VISIBLE);
            depositBtn.setVisibility(View.VISIBLE);
        }

        updateButtonText(user);
    }

    /**
     * Sets the status text, the fee label, the pay-fee button and the skip button text from three
     * inputs: the store's fee support together with a registration-only flow, the user's member
     * status, and whether deposits are enabled. If the fee condition fails and deposits are off,
     * the skip button keeps whatever text it already had.
     */
    private void updateButtonText(RewardsUser user) {
        boolean enableDeposit = store.features.isMembershipDepositSupported() && !flowContext.isMembershipRegistrationOnly;
        ((TextView) findViewById(R.id.membership_status)).setText(user.getMemberStatusString(this, false));

        // A member sees no pay-fee button. A non-member sees the button and a label with
        // store.membershipFee formatted in the store locale.
        if (store.membershipFeeSupported && flowContext.isMembershipRegistrationOnly) {
            // probably the registration flow, we show membership fee options to the customer
            if (user.getMemberStatus() == RewardsUser.MemberStatus.YES) {
                // if they're already a valid member, pay fee is disabled, no need
                if (enableDeposit) {
                    feeLabel.setVisibility(View.GONE);
                }
                else {
                    feeLabel.setVisibility(View.VISIBLE);
                    feeLabel.setText(R.string.membership_fee_already_member);
                }
                payFeeBtn.setVisibility(View.GONE);
            }
            else {
                payFeeBtn.setVisibility(View.VISIBLE);
                feeLabel.setVisibility(View.VISIBLE);
                feeLabel.setText(getString(R.string.membership_fee_title,
                        Utils.getCurrencyString(store.membershipFee, Utils.getLocaleFromString(store.getLocale()))));
            }
        }
        else {
            // no membership fee to pay, just show the deposit UI
            payFeeBtn.setVisibility(View.GONE);
            feeLabel.setVisibility(View.GONE);
        }

        // configure the no deposit option
        if (store.membershipFeeSupported && flowContext.isMembershipRegistrationOnly) {
            // probably the registration flow, we show membership fee options to the customer
            if (user.getMemberStatus() == RewardsUser.MemberStatus.YES) {
                // they're already a valid member, so don't pay the membership fee
                if (enableDeposit) {
                    // The skip button's text depends on member status and on deposits being
                    // enabled; the inline comments give each case.
                    noDepositBtn.setText(R.string.membership_no_deposit);
                }
                else {
                    // no deposit supported and they're already a valid member
                    noDepositBtn.setText(R.string.continue_flow);
                }
            }
            else {
                // they're not a valid member yet
                if (enableDeposit) {
                    noDepositBtn.setText(R.string.continue_flow);
                }
                else {
                    // no deposit supported and they're not a valid member yet
                    noDepositBtn.setText(R.string.membership_dont_pay_fee);
                }
            }
        }
        else if (enableDeposit) {
            // no membership fee to pay, just let them skip the deposit
            noDepositBtn.setText(R.string.membership_no_deposit);
        }
    }

    /**
     * Runs on every start, so the back and exit controls are reapplied after returning from the
     * password prompt or the scanner.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setBackAndExitVisibility(false, true);
    }

    /**
     * Disabling the buttons first blocks a second fee submission. Without staff-facing mode, the
     * prompt's message includes the fee amount, and a successful result re-enters through
     * REQUEST_PAY_FEE_PASSWORD.
     */
    private void onPayFee() {
        setButtonsEnabled(false);

        //in rewardsStaffFacingMode, payment allowed by default
        if (store.features.rewardsStaffFacingMode){
            // buttons stay disabled here; doAfterPayFee re-enables them when the request ends.
            doAfterPayFee();
        }
        else{
            // otherwise ask for the operator password before paying the membership fee
            RewardsUtil.showOperatorPasswordPrompt(this,
                    getString(R.string.membership_fee_lock_message,
                            Utils.getCurrencyString(store.membershipFee, Utils.getLocaleFromString(store.getLocale()))
                    ),
                    true, true,
                    getString(R.string.confirm),
                    REQUEST_PAY_FEE_PASSWORD, false);
        }
    }

    /**
     * The field text here only fills the prompt message. doAfterDeposit reads and parses the field
     * again once the password step passes.
     */
    private void onDeposit() {
        setButtonsEnabled(false);
        String amountString = amountField.getText().toString();

        if (store.features.rewardsStaffFacingMode) {
            doAfterDeposit();
        } else {
            RewardsUtil.showOperatorPasswordPrompt(this,
                    getString(R.string.membership_deposit_lock_message, amountString),
                    true,
                    REQUEST_DEPOSIT_PASSWORD);
        }
    }

    /**
     * Card linking does not disable the other buttons. It is also called again from
     * onRequestPermissionsResult once camera permission is granted.
     */
    private void onLinkCard() {
        RewardsUtil.scanForQR(this,
                REQUEST_LINK_CARD,
                REQUEST_LINK_QR_CARD,
                false,
                getString(R.string.scan_store_card_qr),
                getString(R.string.scan_card_instruction));
    }

    ////// QR scan permission /////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted camera permission retries the scan. A denied or empty result does nothing, and
        // all other codes go to the superclass.
        switch (requestCode) {
            case RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onLinkCard();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    ////// QR card scan callback //////////////////////////////////////////////////////////////////

    private void onCardScanned(QRScanResult result) {
        // Both recognised result kinds send their value to the same linkMembershipCard call: a
        // BarCodeResult sends its code and a MembershipCardQRResult sends its cardNo. Any other
        // kind, or null, since instanceof is false for null, shows the unsupported-card message.
        if (result instanceof QRScanResult.BarCodeResult) {
            showLoading();
            SnappyRewardsRESTService.linkMembershipCard(this,
                    flowContext.userAuthToken,
                    ((QRScanResult.BarCodeResult) result).code,
                    new SnappyRequestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isSuccessful, Header[] headers, int statusCode) {
                            // When isInitialized is false, the callback returns without touching
                            // the views. The Boolean payload is not read, so any onSuccess shows
                            // the success message.
                            if (!isInitialized) {
                                return;
                            }

                            hideLoading();
                            UIUtils.showTapToDismissSnackbar(MembershipDepositSummaryActivity.this, rootView, R.string.membership_link_card_successful, R.color.snack_bar_success_color);
                        }

                        @Override
                        public void onError(ErrorREST error) {
                            if (!isInitialized) {
                                return;
                            }

                            hideLoading();
                            UIUtils.showTapToDismissSnackbar(MembershipDepositSummaryActivity.this, rootView, error.getMessage(), R.color.snack_bar_failure_color);
                        }
                    });
        }
        else if (result instanceof QRScanResult.MembershipCardQRResult) {
            // Same request and handling as the barcode branch, using the card number parsed from a
            // membership-card QR code.
            showLoading();
            SnappyRewardsRESTService.linkMembershipCard(this,
                    flowContext.userAuthToken,
                    ((QRScanResult.MembershipCardQRResult) result).cardNo,
                    new SnappyRequestCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean isSuccessful, Header[] headers, int statusCode) {
                            if (!isInitialized) {
                                return;
                            }

                            hideLoading();
                            UIUtils.showTapToDismissSnackbar(MembershipDepositSummaryActivity.this, rootView, R.string.membership_link_card_successful, R.color.snack_bar_success_color);
                        }

                        @Override
                        public void onError(ErrorREST error) {
                            if (!isInitialized) {
                                return;
                            }

                            hideLoading();
                            UIUtils.showTapToDismissSnackbar(MembershipDepositSummaryActivity.this, rootView, error.getMessage(), R.color.snack_bar_failure_color);
                        }
                    });
        }
        else {
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    ////// end of QR card scan callback ///////////////////////////////////////////////////////////

    private void onNoDeposit() {
        // Flows started from the main selection or for registration only exit to main with
        // flowContext read again from the launching Intent. Other flows continue to the membership
        // pay summary.
        setButtonsEnabled(false);

        if (flowContext.isFromMainSelection || flowContext.isMembershipRegistrationOnly) {
            RewardsFlowContext context = getIntent().getParcelableExtra("flowContext");
            super.onExitToMain(context, null, true, true, getString(R.string.confirm), null, false);
            return;
        }

        RewardsFlowUtil.startMembershipPaySummaryActivity(this, flowContext);
    }

    /**
     * Parses the formatted field with the store locale's currency format; for example, "$25.00"
     * under en_US gives 25.0. Empty text, or text not in that format, throws ParseException, and
     * the buttons are re-enabled without a message. A missing auth token also stops here before
     * anything is sent.
     */
    private void doAfterDeposit() {
        String amountString = amountField.getText().toString();
        double amount;
        try {
            amount = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()).parse(amountString).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            setButtonsEnabled(true);
            return;
        }

        if (flowContext.userAuthToken == null) {
            Toast.makeText(MembershipDepositSummaryActivity.this, "No auth token present", Toast.LENGTH_LONG).show();
            setButtonsEnabled(true);
            return;
        }

        showLoading();

        // The request carries the parsed amount plus the staff name and table number from the flow
        // context.
        DepositRequest request = new DepositRequest();
        request.depositAmount = amount;
        request.staffName = flowContext.staffName;
        request.tableNumber = flowContext.tableNo;

        SnappyRewardsRESTService.membershipDeposit(MembershipDepositSummaryActivity.this, flowContext.userAuthToken, request, new SnappyRequestCallback<RewardsUserOld>() {
            @Override
            public void onSuccess(RewardsUserOld user, Header[] headers, int statusCode) {
                hideLoading();
                flowContext.setUser(user);
                flowContext.originalDepositAmount = amount;
                RewardsFlowUtil.startMembershipDepositDoneActivity(MembershipDepositSummaryActivity.this, flowContext, user, false);
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(MembershipDepositSummaryActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                setButtonsEnabled(true);
            }
        });
    }

    /**
     * Builds the fee request from the staff name, table number and customer id, then sends it. A
     * null response counts as failure and shows the generic rewards error.
     */
    private void doAfterPayFee() {
        if (flowContext.userAuthToken == null) {
            Toast.makeText(MembershipDepositSummaryActivity.this, "No auth token present", Toast.LENGTH_LONG).show();
            setButtonsEnabled(true);
            return;
        }

        showLoading();

        FeePayRequest request = new FeePayRequest();
        request.staffName = flowContext.staffName;
        request.tableNumber = flowContext.tableNo;
        request.customerId = flowContext.getCustomerId();

        SnappyRewardsRESTService.membershipFeePay(MembershipDepositSummaryActivity.this, request, new SnappyRequestCallback<FeePayResponse>() {
            @Override
            public void onSuccess(FeePayResponse response, Header[] headers, int statusCode) {
                hideLoading();
                if (response == null) {
                    Toast.makeText(MembershipDepositSummaryActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                    setButtonsEnabled(true);
                    return;
                }

                // When card linking is available, the user is marked as a member locally and the
                // labels are refreshed. The activity then stays open so a card can be linked,
                // instead of moving on.
                if (linkBtn.getVisibility() == View.VISIBLE) {
                    flowContext.getUser().setMemberStatus(RewardsUser.MemberStatus.YES);

                    updateButtonText(flowContext.getUser());
                    setButtonsEnabled(true);
                    return;
                }

                // Otherwise the flow follows the same split as onNoDeposit, except that the
                // main-selection and registration-only cases print before exiting.
                if (flowContext.isFromMainSelection || flowContext.isMembershipRegistrationOnly) {
                    printThenExit(flowContext);
                } else {
                    RewardsFlowUtil.startMembershipPaySummaryActivity(MembershipDepositSummaryActivity.this, flowContext);
                }
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(MembershipDepositSummaryActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                setButtonsEnabled(true);
            }
        });
    }

    /**
     * linkBtn is left out, so card linking stays available while a deposit or fee request is
     * running.
     */
    private void setButtonsEnabled(boolean enable) {
        depositBtn.setEnabled(enable);
        noDepositBtn.setEnabled(enable);
        payFeeBtn.setEnabled(enable);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For both password codes, RESULT_OK continues to the request, and any other result, such
        // as a cancel, re-enables the buttons.
        switch (requestCode) {
            case REQUEST_DEPOSIT_PASSWORD:
                if (resultCode == RESULT_OK) {
                    doAfterDeposit();
                }
                else {
                    setButtonsEnabled(true);
                }
                break;

            case REQUEST_PAY_FEE_PASSWORD:
                if (resultCode == RESULT_OK) {
                    doAfterPayFee();
                }
                else {
                    setButtonsEnabled(true);
                }
                break;

            // The result code is not checked here. The "data" extra must be a list of maps, and
            // each map's "VALUE" entry is run through ScanCPActivity.filterQRCode as a QR code. An
            // empty list, a missing extra, or null data does nothing.
            case REQUEST_LINK_QR_CARD: {
                if (data != null) {
                    Serializable scanResult = (data.getExtras() == null) ? null : data.getExtras().getSerializable("data");
                    if (scanResult instanceof List) {
                        List<Map<String, String>> resultSet = (List) scanResult;
                        Iterator<Map<String, String>> iter = resultSet.iterator();
                        // only the first scanned code is used
                        while (iter.hasNext()) {
                            Map<String, String> foo = iter.next();
                            String typeName = foo.get("TYPE");
                            String barcode = foo.get("VALUE");

                            QRScanResult qrResult = ScanCPActivity.filterQRCode(barcode, BarcodeFormat.QR_CODE, false, false, false, false);
                            onCardScanned(qrResult);
                            break;
                        }
                    }
                }
            }
            break;

            // Only a RESULT_OK result with data is passed on. A missing "qrCodeUrl" extra arrives
            // as null and shows the unsupported-card message.
            case REQUEST_LINK_CARD:
                if (resultCode == RESULT_OK && data != null) {
                    QRScanResult barcode = data.getParcelableExtra("qrCodeUrl");
                    onCardScanned(barcode);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Back is honoured only while rewardsBack exists and is visible; otherwise the press is
     * ignored.
     */
    @Override
    public void onBackPressed() {
        if (rewardsBack != null && rewardsBack.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    /**
     * Re-enables the action buttons whenever the screen returns to the foreground, for example
     * after the next activity or the password prompt closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setButtonsEnabled(true);
    }

}
