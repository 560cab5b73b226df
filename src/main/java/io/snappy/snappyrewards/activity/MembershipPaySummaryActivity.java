/*
 * Shows a logged-in member's stored balance, membership status and bill total, and offers ways to
 * settle the bill: paying from the balance, topping it up, redeeming a scanned gift card, or
 * continuing without paying from the balance. onCreate reads the flow context from the launching
 * intent, wires the buttons and draws the screen once through updateView. The cached user is
 * patched after a payment and replaced by onRefresh, which runs after a pull-to-refresh, a deposit
 * notification or a gift card redemption. Payment runs from tryToPay, through an optional
 * partial-pay confirmation, to doPay and the done screen. Results from the tip chooser and both
 * scanners come back through onActivityResult and are told apart by request code.
 */
package io.snappy.snappyrewards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.Tip;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.MembershipPayRequest;
import io.snappy.snappyrewards.model.MembershipPayResponse;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MembershipPaySummaryActivity extends RewardsBaseActivity {
    /**
     * Request code for the tip chooser; onActivityResult matches it to read the chosen tip before
     * paying.
     */
    public static final int INTENT_REQUEST_CODE_TIP = 100;

    private RewardsFlowContext flowContext;
    /**
     * Member used for balance checks and display. doPay patches its status and balance on success,
     * and onRefresh replaces it with the server copy.
     */
    private RewardsUser user;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Button payBtn;
    private Button depositBtn;
    private Button continueBtn;
    private Button depositGiftcardBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        this.flowContext = i.getParcelableExtra("flowContext");

        // A missing or logged-out context returns before setContentView, so no view fields are
        // assigned and no listeners are set.
        if (flowContext == null || !flowContext.isLoggedIn()) {
            RewardsUtil.handleCriticalError(this, null);
            return;
        }

        setContentView(R.layout.activity_membership_pay_summary);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
        linearLayout.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        user = this.flowContext.getUser();

        TextView tv = (TextView) findViewById(R.id.membership_bill_amount_label);
        tv.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        tv = (TextView) findViewById(R.id.membership_bill_amount);
        // Amounts are formatted with the store's locale; updateView writes this same label again
        // on every redraw.
        tv.setText(Utils.getCurrencyString(flowContext.totalBillAmount, Utils.getLocaleFromString(store.getLocale())));
        tv.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        tv = (TextView) findViewById(R.id.choose_option_label);
        tv.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        payBtn = (Button) findViewById(R.id.membership_pay);
        payBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        depositBtn = (Button) findViewById(R.id.membership_deposit);

        continueBtn = (Button) findViewById(R.id.membership_pay_without_member);
        continueBtn.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        depositGiftcardBtn = (Button) findViewById(R.id.membership_gift_card_deposit);
        // The gift card button shows only when the store flag is set; updateView may still hide it
        // for operator flows.
        depositGiftcardBtn.setVisibility(store.features.physicalGiftcardSupported ? View.VISIBLE : View.GONE);
        depositGiftcardBtn.setOnClickListener(v -> onScanGiftCard());

        // With tips configured, the bill goes to the tip chooser and payment resumes in
        // onActivityResult; with none, it pays with a zero tip.
        payBtn.setOnClickListener(v -> {
            Tip[] tips = store.getTips();

            if (tips != null && tips.length != 0) {
                Intent intent = new Intent(this, MembershipPayChooseTipActivity.class);
                intent.putExtra("spendingAmount", flowContext.totalBillAmount);
                startActivityForResult(intent, INTENT_REQUEST_CODE_TIP);
            } else {
                tryToPay(flowContext.totalBillAmount, 0.0);
            }
        });

        depositBtn.setOnClickListener(v -> RewardsFlowUtil.startMembershipDepositFlow(this, flowContext, false));

        // Skips paying from the balance. With guest rewards the gain flow runs with loading shown,
        // and both callbacks hide it; otherwise it jumps straight to the end screen as a
        // membership type.
        continueBtn.setOnClickListener(v -> {
            if (store.features.guestRewardsSupported) {
                showLoading();
                RewardsFlowUtil.startRewardGainFlow(
                        this,
                        flowContext,
                        flowContext.totalBillAmount,
                        o -> hideLoading(),
                        o -> hideLoading()
                );
            } else {
                RewardsFlowUtil.startRewardsGainEndActivity(
                        this,
                        flowContext.getCustomerId(),
                        null,
                        null,
                        RewardsGainEndActivity.TYPE.MEMBERSHIP,
                        flowContext
                );
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        // First render uses the user taken from the flow context; later renders come from
        // onRefresh.
        updateView(user);
    }

    /**
     * Both request codes are passed to the scanner helper; whichever code the result returns with
     * selects the branch in onActivityResult that parses it.
     */
    private void onScanGiftCard() {
        RewardsUtil.scanForQR(
                this,
                RewardsUtil.INTENT_REQUEST_CODE_SCAN_GIFT_CARD,
                RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN,
                true,
                getString(R.string.scan_giftcard_label),
                getString(R.string.scan_gift_card_instruction)
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A camera grant restarts the scan; a denial or an empty result array does nothing
        // further.
        switch (requestCode) {
            // Camera permission requested for scanning
            case RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION: {
                // Only the first grant result is checked, since this request is for the camera
                // alone.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onScanGiftCard();
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Redeems the code against the member's auth token. On success it refreshes, so the new
     * balance shows and the pay and deposit buttons are re-evaluated. The isDestroyed checks stop
     * UI work after the screen has closed.
     */
    private void doRedeemGiftCard(String code) {
        SnappyRewardsRESTService.redeemGiftCard(
                this,
                code,
                flowContext.userAuthToken,
                new SnappyRequestCallback<SnappyRewardsRESTService.OperatorValidationCodeResponse>() {
                    @Override
                    public void onSuccess(SnappyRewardsRESTService.OperatorValidationCodeResponse response, Header[] headers, int statusCode) {
                        if (isDestroyed()) return;

                        UIUtils.showTapToDismissSnackbar(MembershipPaySummaryActivity.this, rootView,
                                R.string.gift_card_redeem_success, R.color.snack_bar_success_color);

                        onRefresh();
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        if (isDestroyed()) return;

                        Toast.makeText(MembershipPaySummaryActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Pays at once when the balance covers bill plus tip; otherwise doPay runs only if the
     * partial-pay dialog is confirmed, as its negative action is null. Example: balance 30, bill
     * 25, tip 5 gives 30 < 30, which is false, so it pays directly; a tip of 6 asks first.
     */
    private void tryToPay(double billAmount, double tipAmount) {
        if (user == null) {
            UIUtils.showTapToDismissSnackbar(this, rootView, "Unable to determine user for payment", R.color.snack_bar_failure_color);
            return;
        }

        // If the user does not have enough to pay the full amount
        if (user.getBalance() < billAmount + tipAmount) {
            UIUtils.showConfirmation(this, getString(R.string.partial_pay_body), getString(R.string.partial_pay_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doPay(billAmount, tipAmount);
                }
            }, null);
        } else {
            doPay(billAmount, tipAmount);
        }
    }

    /**
     * Loading stays shown until a callback hides it. The charged amount is the sum of bill and
     * tip, for example 25 + 5 = 30.
     */
    private void doPay(double billAmount, double tipAmount) {
        showLoading();

        MembershipPayRequest payRequest = new MembershipPayRequest();
        payRequest.billAmount = billAmount;
        payRequest.tipAmount = tipAmount;
        payRequest.paymentAmount = billAmount + tipAmount;
        payRequest.staffName = flowContext.staffName;
        payRequest.tableNumber = flowContext.tableNo;

        SnappyRewardsRESTService.membershipPay(this, flowContext.userAuthToken, payRequest, new SnappyRequestCallback<MembershipPayResponse>() {
            @Override
            public void onSuccess(MembershipPayResponse response, Header[] headers, int statusCode) {
                if (isDestroyed()) return;

                hideLoading();

                if (response == null) {
                    UIUtils.showTapToDismissSnackbar(MembershipPaySummaryActivity.this, rootView, "Response is invalid", R.color.snack_bar_failure_color);
                    return;
                }

                // Status and balance are copied before the transaction check, so the cached user
                // matches the server even when the transaction is missing, though the view is not
                // redrawn then.
                user.setMemberStatus(response.status);
                user.setBalance(response.balance);

                if (response.transaction == null) {
                    UIUtils.showTapToDismissSnackbar(MembershipPaySummaryActivity.this, rootView, "Response does not have a valid transaction", R.color.snack_bar_failure_color);
                    return;
                }

                // The done screen receives the tip separately from the transaction, together with
                // the updated user.
                RewardsFlowUtil.startMembershipPayDoneActivity(MembershipPaySummaryActivity.this, tipAmount, flowContext, user, response.transaction);
            }

            @Override
            public void onError(ErrorREST error) {
                if (isDestroyed()) return;

                hideLoading();
                UIUtils.showTapToDismissSnackbar(MembershipPaySummaryActivity.this, rootView, error.getMessage(), R.color.snack_bar_failure_color);
            }
        });
    }

    /**
     * Redraws balance, status and bill, then decides pay and deposit button states from the
     * balance against the largest possible payment.
     */
    private void updateView(RewardsUser user) {
        TextView balanceLbl = (TextView) findViewById(R.id.membership_balance_label);
        TextView statusLbl = (TextView) findViewById(R.id.membership_status_label);
        TextView balanceTxt = (TextView) findViewById(R.id.membership_balance);

        balanceLbl.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        statusLbl.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        balanceTxt.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // With a custom membership name, the label is translated for the current language and the
        // balance is shown as a whole number (12.6 becomes "13"); otherwise it is shown as
        // currency.
        if (store.settings.membershipSettings.customMembershipName != null) {
            balanceLbl.setText(
                    getString(R.string.custom_membership_balance, RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null))
            );
            balanceTxt.setText(String.format("%.0f", user.getBalance()));
        } else {
            balanceLbl.setText(getString(R.string.membership_balance));
            balanceTxt.setText(
                    Utils.getCurrencyString(user.getBalance(), Utils.getLocaleFromString(store.getLocale()))
            );
        }

        TextView membershipStatusTxt = (TextView) findViewById(R.id.membership_status);
        membershipStatusTxt.setText(user.getMemberStatusString(this, false));
        membershipStatusTxt.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        TextView tv = (TextView) findViewById(R.id.membership_bill_amount);
        tv.setText(Utils.getCurrencyString(flowContext.totalBillAmount, Utils.getLocaleFromString(store.getLocale())));

        // Calculate the highest possible amount including the largest tip
        double maxPossibleAmount = flowContext.totalBillAmount;
        if (store.getTips() != null && store.getTips().length > 0) {
            for (Tip tip : store.getTips()) {
                double calculatedAmount = flowContext.totalBillAmount * (tip.amount / 100.0 + 1.0);
                if (calculatedAmount > maxPossibleAmount) {
                    maxPossibleAmount = calculatedAmount;
                }
            }
        }

        // If user has no membership balance at all
        if (user.getBalance() == 0) {
            payBtn.setEnabled(false);
            depositBtn.setVisibility(View.VISIBLE);
        }
        // If user's balance does not cover the bill with the largest tip
        else if (user.getBalance() < maxPossibleAmount) {
            payBtn.setEnabled(true);
            depositBtn.setVisibility(View.VISIBLE);
        }
        // All other cases
        else {
            payBtn.setEnabled(true);
            depositBtn.setVisibility(View.GONE);
        }

        // Operator flows hide deposit, continue and gift card regardless of the state set above;
        // pay keeps its state.
        if (flowContext.isFromOperator) {
            depositBtn.setVisibility(View.GONE);
            continueBtn.setVisibility(View.GONE);
            depositGiftcardBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public List<String> getNotificationList() {
        // Adds the deposit notification to the base list so that handleNotification receives it.
        List<String> arr = super.getNotificationList();
        arr.add("membershipDepositNotification");
        return arr;
    }

    @Override
    public boolean handleNotification(String action, Intent intent) {
        // A finished deposit triggers a refresh so the new balance replaces the cached one; other
        // actions go to the base class.
        if ("membershipDepositNotification".equals(action)) {
            onRefresh();
            return true;
        }
        return super.handleNotification(action, intent);
    }

    /**
     * Without an auth token it only stops the pull-to-refresh spinner. Both callbacks stop the
     * spinner and hide loading.
     */
    private void onRefresh() {
        if (flowContext.userAuthToken != null) {
            showLoading();
            SnappyRewardsRESTService.membershipGetInfo(this, flowContext.userAuthToken, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld user, Header[] headers, int statusCode) {
                    swipeRefreshLayout.setRefreshing(false);
                    hideLoading();

                    // A null body keeps the old user and view and only shows a generic error.
                    if (user != null) {
                        // Both the flow context and the field get the new user, so later screens
                        // and payments see the fresh balance.
                        flowContext.setUser(user);
                        MembershipPaySummaryActivity.this.user = user;
                        updateView(user);
                    } else {
                        Toast.makeText(MembershipPaySummaryActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(ErrorREST error) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(MembershipPaySummaryActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();

                    hideLoading();
                }
            });
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A null result is an unreadable code. Only a gift card result is redeemed, and any other
     * parsed type is rejected as unsupported.
     */
    private void handleGiftCardQRResult(QRScanResult result) {
        if (result == null) {
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.invalid_qr_code, R.color.snack_bar_failure_color);
            return;
        }

        if (result instanceof QRScanResult.GiftCardQRResult)
            doRedeemGiftCard(((QRScanResult.GiftCardQRResult) result).code);
        else
            UIUtils.showTapToDismissSnackbar(
                    this,
                    rootView,
                    R.string.card_type_not_supported,
                    R.color.snack_bar_failure_color
            );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The tip screen returns its tip only on RESULT_OK with data; a cancel starts no payment,
        // and a missing tip extra pays with zero tip.
        if (requestCode == INTENT_REQUEST_CODE_TIP) {
            if (resultCode == RESULT_OK && data != null) {
                double tipAmount = data.getDoubleExtra("tipAmount", 0.0);

                tryToPay(flowContext.totalBillAmount, tipAmount);
            }
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SCAN_GIFT_CARD) {
            if (resultCode == RESULT_OK && data != null) {
                // The camera scanner returns an already parsed result under this extra; the base
                // class is also given the result.
                QRScanResult result = data.getParcelableExtra("qrCodeUrl");
                handleGiftCardQRResult(result);
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN) {
            // The handheld scanner's result code is not checked; its barcodes arrive as a
            // serializable list of maps under the "data" extra.
            if (data != null) {
                Serializable serializedADATA = data.getExtras() == null ? null : data.getExtras().getSerializable("data");

                if (serializedADATA instanceof List) {
                    List<Map<String, String>> barcodes = (List<Map<String, String>>) serializedADATA;
                    // Only the first scanned barcode is used
                    for (Map<String, String> each : barcodes) {
                        String type = each.get("TYPE");

                        String value = each.get("VALUE");

                        // The raw value is parsed as a QR code through the shared filter, and then
                        // goes through the same gift card handling as a camera scan.
                        final QRScanResult result = ScanCPActivity.filterQRCode(value, BarcodeFormat.QR_CODE, false, false, false, true);

                        handleGiftCardQRResult(result);
                        break;
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The empty override consumes back presses without calling super, so the system back button
     * does not close this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
