/*
 * Shows the bill from the flow context and the store's settle options. Each option is a button
 * that is shown only if the store's matching feature is on, and each starts a different flow with
 * the same flow context. The gift-card option goes through a QR scan, by camera or Sunmi scanner,
 * that reports back through onActivityResult. The card is then looked up over REST, and the pay
 * summary opens only once its details arrive. A camera permission grant restarts the scan.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Shows the bill amount and the ways the store offers to settle it: membership balance, charge
 * cards, a scanned gift card, or only earning rewards on it.
 */
public class MembershipSelectionActivity extends RewardsBaseActivity {

    /**
     * Read from the intent in onCreate and handed unchanged to every flow started here.
     */
    RewardsFlowContext flowContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_membership_selection);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        // Without a flow context there is no bill to show, so setup stops after the critical error
        // is reported.
        flowContext = getIntent().getParcelableExtra("flowContext");
        if (flowContext == null) {
            RewardsUtil.handleCriticalError(this, getString(R.string.error_no_flow_context));
            return;
        }

        TextView tv = findViewById(R.id.membership_bill_amount_label);
        tv.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        tv = findViewById(R.id.membership_bill_amount);
        // Formatted in the store's locale, so 12.5 for an "en_CA" store shows as "$12.50".
        tv.setText(Utils.getCurrencyString(flowContext.totalBillAmount, Utils.getLocaleFromString(store.getLocale())));
        tv.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // The pay and charge-card buttons start the same membership pay flow and differ only in
        // the last argument, which is true for charge cards.
        setUpOption(R.id.membership_selection_pay, store.features.isPaymentSupported(),
                v -> RewardsFlowUtil.startMembershipPayFlow(this, flowContext, false, false));
        setUpOption(R.id.membership_selection_charge_card, store.features.chargeCardsSupported,
                v -> RewardsFlowUtil.startMembershipPayFlow(this, flowContext, false, true));
        setUpOption(R.id.membership_selection_gift_card, store.features.physicalGiftcardSupported,
                v -> onScanGiftCard());
        // With the rewards options on, the choice screen sees this screen as its caller and offers
        // a way back here.
        setUpOption(R.id.membership_selection_gain_rewards, store.features.guestRewardsSupported, v -> {
            // Both callbacks passed to the earn flow hide the loading indicator, so it clears
            // whichever one is called.
            showLoading();
            RewardsFlowUtil.startRewardGainFlow(this, flowContext, flowContext.totalBillAmount, o -> hideLoading(), o -> hideLoading());
        });
    }

    /**
     * Styles the button, then uses GONE rather than INVISIBLE for an unsupported option so it
     * leaves no gap in the layout; the listener is set either way but a gone button can't be
     * tapped.
     */
    private void setUpOption(int buttonId, boolean visible, View.OnClickListener listener) {
        Button button = findViewById(buttonId);
        button.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }

    /**
     * Starts a QR scan with both request codes; the result arrives in onActivityResult under one
     * of them, and a missing camera permission comes back through onRequestPermissionsResult.
     */
    private void onScanGiftCard() {
        // These request codes must stay equal to the ones handled in onActivityResult.
        RewardsUtil.scanForQR(this, RewardsUtil.INTENT_REQUEST_CODE_SCAN_GIFT_CARD, RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN, true,
                getString(R.string.scan_giftcard_label), getString(R.string.scan_gift_card_instruction));
    }

    /**
     * The card is looked up first, because the pay summary needs its balance and number.
     */
    private void handleGiftCardQRResult(QRScanResult result) {
        // A null result means no usable code was read; any other result kind is a QR code that is
        // not a gift card.
        if (!(result instanceof QRScanResult.GiftCardQRResult)) {
            UIUtils.showTapToDismissSnackbar(this, rootView,
                    result == null ? R.string.invalid_qr_code : R.string.card_type_not_supported, R.color.snack_bar_failure_color);
            return;
        }
        showLoading();
        SnappyRewardsRESTService.giftCardGetInfo(this, null, ((QRScanResult.GiftCardQRResult) result).code, new SnappyRequestCallback<GiftCardREST>() {
            @Override
            public void onSuccess(GiftCardREST giftCard, Header[] headers, int statusCode) {
                // The screen may have closed while the request ran; then the callback does
                // nothing.
                if (isDestroyed()) return;
                hideLoading();
                // A successful call without a card body only clears the loading and leaves the
                // customer on this screen.
                if (giftCard != null) {
                    RewardsFlowUtil.startMembershipGiftCardPaySummaryActivity(MembershipSelectionActivity.this, giftCard, flowContext);
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if (isDestroyed()) return;
                hideLoading();
                // 404 means no card has that code, which gets its own message; any other error
                // shows the message carried by the error.
                if (error.statusCode == 404) {
                    Toast.makeText(MembershipSelectionActivity.this, R.string.gift_card_not_found, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MembershipSelectionActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera permission asked for by scanForQR; the scan restarts once it is granted.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_CAMERA_PERMISSION) {
            // An empty result array means the request was cancelled; that and a denial leave the
            // screen as it is without rescanning.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onScanGiftCard();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SCAN_GIFT_CARD) {
            if (resultCode == RESULT_OK && data != null) {
                // The camera scanner returns an already parsed QRScanResult; a cancelled scan or
                // missing data is ignored.
                QRScanResult result = data.getParcelableExtra("qrCodeUrl");
                handleGiftCardQRResult(result);
            }
        } else if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_SUNMI_QR_SCAN) {
            // Sunmi scanner: only the first scanned code is used.
            Serializable scanned = data == null || data.getExtras() == null ? null : data.getExtras().getSerializable("data");
            // The Sunmi scanner returns a list of maps under "data"; a missing or empty list is
            // ignored, whatever the result code.
            if (scanned instanceof List && !((List<?>) scanned).isEmpty()) {
                String value = ((List<Map<String, String>>) scanned).get(0).get("VALUE");
                // The raw "VALUE" text is parsed by ScanCPActivity.filterQRCode into a
                // QRScanResult, which handleGiftCardQRResult checks the same way as a camera
                // result.
                handleGiftCardQRResult(ScanCPActivity.filterQRCode(value, BarcodeFormat.QR_CODE, false, false, false, true));
            }
        } else {
            // Any other request code is left to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
