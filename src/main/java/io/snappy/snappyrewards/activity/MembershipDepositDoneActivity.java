/*
 * Shows the outcome of a membership deposit or fee payment for a logged-in rewards user. onCreate
 * reads the flow context and fee flag from the launching intent, then updateView picks the
 * message, amount, icon and continue button from the user's latest transaction. A pull-to-refresh,
 * or a "membershipDepositNotification" whose transactionId matches the shown transaction, fetches
 * the member info again and redraws through the same updateView. Either continue button exits to
 * the main screen or moves on to the pay summary, depending on flags in the flow context. The
 * link-card button starts a scan; its result reaches onCardScanned through onActivityResult and is
 * sent to the server.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.List;
import java.util.Map;

public class MembershipDepositDoneActivity extends RewardsBaseActivity
{
    /**
     * Intent extra key read in onCreate; when true, the screen shows the fee-paid message no
     * matter what transaction the user has.
     */
    public static final String INTENT_IS_MEMBERSHIP_FEE = "membershipFee";

    /**
     * Holds the logged-in user, the auth token and the navigation flags; the layout and all
     * listeners are set up only after onCreate has checked it is non-null and logged in.
     */
    private RewardsFlowContext flowContext;
    boolean isMembershipFee = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set only on the transaction branch of updateView; while it is null, handleNotification never
     * triggers a refresh.
     */
    private String transactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        flowContext = getIntent().getParcelableExtra("flowContext");
        isMembershipFee = getIntent().getBooleanExtra(INTENT_IS_MEMBERSHIP_FEE, false);
        // A missing context or a logged-out user is handled as a critical error, and setup stops
        // before any layout is set.
        if (flowContext == null || !flowContext.isLoggedIn())
        {
            RewardsUtil.handleCriticalError(this, null);
            return;
        }

        RewardsUser user = flowContext.getUser();

        setContentView(R.layout.activity_membership_deposit_done);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        relativeLayout.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        Button button = (Button) findViewById(R.id.membership_done_continue);
        button.setOnClickListener(v -> onContinue());

        // Both buttons share one handler; updateView shows the plain one for a fee or an approved
        // deposit and the "anyway" one for a pending or rejected deposit.
        button = (Button) findViewById(R.id.membership_done_continue_anyway);
        button.setOnClickListener(v -> onContinue());

        button = (Button) findViewById(R.id.membership_link_card);
        button.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button.setOnClickListener(v -> onLinkCard());
        // Card linking is offered only when the store supports physical membership cards.
        button.setVisibility(store.features.membershipPhysicalCardSupported ? View.VISIBLE : View.GONE);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        View headerRight = findViewById(R.id.membership_header_right);
        View divider = findViewById(R.id.v_divider);
        // INVISIBLE rather than GONE keeps the header's space in the layout, so the other views do
        // not move when deposits are unsupported.
        if (store.features.isMembershipDepositSupported())
        {
            headerRight.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
        else
        {
            headerRight.setVisibility(View.INVISIBLE);
            divider.setVisibility(View.INVISIBLE);

        }

        updateView(user);
    }

    /**
     * Draws balance, status and transaction outcome for the given user; called once from onCreate
     * and again after each successful refresh, so colors and texts are set anew on every call.
     */
    private void updateView(RewardsUser user)
    {
        TextView label0 = findViewById(R.id.membership_balance_label);
        TextView label1 = findViewById(R.id.membership_status_label);
        TextView balance = findViewById(R.id.membership_balance);

        label0.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        label1.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        balance.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // With a custom membership name, the label uses that name translated to the current
        // language and the balance is printed as a whole number, e.g. 12.6 becomes "13"; otherwise
        // the balance is formatted as currency in the store's locale.
        if (store.settings.membershipSettings.customMembershipName != null)
        {
            label0.setText(getString(R.string.custom_membership_balance, RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null)));
            balance.setText(String.format("%.0f", user.getBalance()));
        }
        else
        {
            label0.setText(getString(R.string.membership_balance));
            balance.setText(Utils.getCurrencyString(user.getBalance(), Utils.getLocaleFromString(store.getLocale())));
        }

        // label1 is reused here for the status value, after the status caption has been colored
        // above.
        label1 = findViewById(R.id.membership_status);
        label1.setText(user.getMemberStatusString(this, false));
        label1.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // When this is null and the screen is not for a fee, none of the branches below run, so
        // the message, amount and buttons keep the state from the layout or from an earlier call.
        MembershipTransaction transaction = user.getLatestTransaction();

        // label0 now points at the paid-amount view, which only an approved deposit fills in.
        label0 = findViewById(R.id.membership_pay_amount);
        label0.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        Button continueButton = (Button) findViewById(R.id.membership_done_continue);
        continueButton.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        Button continueAnywayButton = (Button) findViewById(R.id.membership_done_continue_anyway);
        continueAnywayButton.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        TextView label = (TextView) findViewById(R.id.membership_pay_label);
        label.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        ImageView stampImage = (ImageView) findViewById(R.id.membership_success_icon);

        // The fee flag is checked first, so a fee payment never shows a deposit status even if a
        // transaction exists.
        if (isMembershipFee)
        {
            label.setText(R.string.membership_fee_success);
            label0.setVisibility(View.INVISIBLE);

            continueButton.setVisibility(View.VISIBLE);
            continueAnywayButton.setVisibility(View.GONE);

            stampImage.setImageResource(R.drawable.success);
        }
        else if (transaction != null)
        {
            // Kept for every status, including approved, so a later notification for this same
            // transaction still triggers a refresh.
            transactionId = transaction.id;
            if (transaction.status == MembershipTransaction.TRANSACTION_STATUS.APPROVED)
            {
                // Only an approved deposit is stored in the flow context, which onContinue then
                // hands to the pay summary step.
                flowContext.depositTransaction = transaction;

                label.setText(R.string.membership_deposit_success);
                label0.setVisibility(View.VISIBLE);
                label0.setText(Utils.getCurrencyString(transaction.deposit, Utils.getLocaleFromString(store.getLocale())));

                continueButton.setVisibility(View.VISIBLE);
                continueAnywayButton.setVisibility(View.GONE);
                stampImage.setImageResource(R.drawable.success);
            }
            else if (transaction.status == MembershipTransaction.TRANSACTION_STATUS.HOLDING)
            {
                label.setText(R.string.membership_deposit_pending);
                label0.setVisibility(View.INVISIBLE);

                continueButton.setVisibility(View.GONE);
                continueAnywayButton.setVisibility(View.VISIBLE);
                stampImage.setImageResource(R.drawable.deposit_pending);
            }
            else if (transaction.status == MembershipTransaction.TRANSACTION_STATUS.REJECTED)
            {
                // The rejection message includes the deposit amount formatted in the store's
                // locale.
                label.setText(getString(R.string.membership_deposit_rejected, Utils.getCurrencyString(transaction.deposit, Utils.getLocaleFromString(store.getLocale()))));
                label0.setVisibility(View.INVISIBLE);

                continueButton.setVisibility(View.GONE);
                continueAnywayButton.setVisibility(View.VISIBLE);
                stampImage.setImageResource(R.drawable.deposit_fail);
            }
        }
    }

    /**
     * Exits to main when the flow began from the main selection or is registration-only; otherwise
     * the context, with any approved deposit stored by updateView, goes on to the pay summary.
     */
    private void onContinue()
    {
        if (flowContext.isFromMainSelection || flowContext.isMembershipRegistrationOnly)
        {
            super.onExitToMain();
        }
        else
        {
            RewardsFlowUtil.startMembershipPaySummaryActivity(this, flowContext);
        }
    }

    @Override
    public List<String> getNotificationList()
    {
        List<String> list = super.getNotificationList();
        // Added to the base class list so this screen also receives deposit status updates.
        list.add("membershipDepositNotification");
        return list;
    }

    @Override
    public boolean handleNotification(String name, Intent intent)
    {
        if ("membershipDepositNotification".equals(name))
        {
            Bundle bundle = intent.getBundleExtra("data");
            // Refreshes only when a token exists and the notification's transactionId equals the
            // shown one; the name counts as handled even when ignored and is not passed to the
            // base class.
            if (flowContext.userAuthToken != null && transactionId != null && transactionId.equals(bundle.getString("transactionId")))
                onRefresh();

            return true;
        }
        else
            return super.handleNotification(name, intent);
    }

    private void onRefresh()
    {
        // Without a token there is nothing to fetch, so only the swipe spinner is stopped.
        if (flowContext.userAuthToken == null)
        {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        showLoading();
        // Both callbacks stop the loading indicator and the swipe spinner; on success the returned
        // RewardsUserOld replaces the context's user and is drawn as a RewardsUser.
        SnappyRewardsRESTService.membershipGetInfo(this, flowContext.userAuthToken, new SnappyRequestCallback<RewardsUserOld>()
        {
            @Override
            public void onSuccess(RewardsUserOld rewardsUser, cz.msebera.android.httpclient.Header[] headers,
                                  int statusMessage)
            {
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);
                // A null body counts as a failure: a generic error toast is shown and the view is
                // left unchanged.
                if (rewardsUser != null)
                {
                    flowContext.setUser(rewardsUser);
                    updateView(rewardsUser);
                }
                else
                    Toast.makeText(MembershipDepositDoneActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(ErrorREST error)
            {
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(MembershipDepositDoneActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Results come back through onActivityResult, from the scanner screen or from the
     * alternative camera scanner.
     */
    private void onLinkCard()
    {
        // The two request codes passed here are the two cases onActivityResult handles: the card
        // scanner returns a parcelable, the other scanner a list of maps.
        RewardsUtil.scanForQR(this, RewardsUtil.INTENT_REQUEST_CODE_CARD_SCAN, RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN, false, null, null);
    }

    /**
     * Sends a barcode's code or a membership-card QR's card number to linkMembershipCard with the
     * user's token; any other result, null included, only shows an unsupported-card snackbar.
     */
    private void onCardScanned(QRScanResult result)
    {
        if (result instanceof QRScanResult.BarCodeResult)
        {
            showLoading();
            SnappyRewardsRESTService.linkMembershipCard(this, flowContext.userAuthToken, ((QRScanResult.BarCodeResult) result).code, new SnappyRequestCallback<Boolean>()
            {
                @Override
                public void onSuccess(Boolean aBoolean, Header[] headers, int statusMessage)
                {
                    // When isInitialized is false the response is dropped and the loading
                    // indicator is left as it is.
                    if (!isInitialized)
                        return;
                    hideLoading();
                    // A successful link only shows a snackbar; the displayed user and balance are
                    // not refreshed.
                    UIUtils.showTapToDismissSnackbar(MembershipDepositDoneActivity.this, rootView,
                            R.string.membership_link_card_successful, R.color.snack_bar_success_color);
                }

                @Override
                public void onError(ErrorREST error)
                {
                    if (!isInitialized)
                        return;
                    hideLoading();
                    UIUtils.showTapToDismissSnackbar(MembershipDepositDoneActivity.this, rootView, error.getMessage(), R.color.snack_bar_failure_color);
                }
            });
        }
        else if (result instanceof QRScanResult.MembershipCardQRResult)
        {
            showLoading();
            SnappyRewardsRESTService.linkMembershipCard(this, flowContext.userAuthToken, ((QRScanResult.MembershipCardQRResult) result).cardNo,
                    new SnappyRequestCallback<Boolean>()
                    {
                        @Override
                        public void onSuccess(Boolean aBoolean, Header[] headers, int statusMessage)
                        {
                            if (!isInitialized)
                                return;
                            hideLoading();
                            UIUtils.showTapToDismissSnackbar(MembershipDepositDoneActivity.this, rootView,
                                    R.string.membership_link_card_successful, R.color.snack_bar_success_color);
                        }

                        @Override
                        public void onError(ErrorREST error)
                        {
                            if (!isInitialized)
                                return;
                            hideLoading();
                            UIUtils.showTapToDismissSnackbar(MembershipDepositDoneActivity.this, rootView, error.getMessage(), R.color.snack_bar_failure_color);
                        }
                    });
        }
        else
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION: // camera permission
                // An empty grantResults array or a denial does nothing; a grant starts the scan
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    onLinkCard();

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case RewardsUtil.INTENT_REQUEST_CODE_CARD_SCAN:
                // Only an OK result with data is used; the "qrCodeUrl" parcelable goes to
                // onCardScanned, which shows a snackbar if it is null or of an unsupported type.
                if (resultCode == Activity.RESULT_OK && intent != null)
                {
                    QRScanResult qrCodeUrl = intent.getParcelableExtra("qrCodeUrl");
                    onCardScanned(qrCodeUrl);
                }

                break;
            case RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN:
                // The alternative scanner's result is read whatever the resultCode; the "data"
                // extra is expected to be a list of maps, and anything else, or an empty list,
                // leads to no action.
                if (intent != null)
                {
                    Object obj = intent.getExtras() == null ? null : intent.getExtras().getSerializable("data");
                    if (obj instanceof List)
                    {
                        List<Map<String, String>> list = (List<Map<String, String>>) obj;
                        // only the first scanned code is used
                        for (Map<String, String> map : list)
                        {
                            String type = map.get("TYPE");
                            String value = map.get("VALUE");

                            // Each value is run through ScanCPActivity.filterQRCode as a QR code,
                            // so it is turned into the same QRScanResult types the card scanner
                            // returns.
                            QRScanResult result = ScanCPActivity.filterQRCode(value, BarcodeFormat.QR_CODE, false, false, false, false);
                            onCardScanned(result);
                            break;
                        }
                    }
                }

                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // back navigation is disabled on this screen
    }
}
