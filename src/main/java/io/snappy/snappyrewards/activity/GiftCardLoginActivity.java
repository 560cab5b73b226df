/*
 * Gets a customer onto the gift card purchase screen, either by verifying a mobile number or by
 * scanning a gift card QR code. The base class runs the phone entry, code entry and scanning
 * steps, and calls back into onSendValidation, onValidationEntered and onQRCodeScanned. This class
 * answers each callback with a REST call. A verified phone yields an access token from the
 * response headers and opens the purchase screen with that token and the telephone. A scanned code
 * opens it with the code alone, unless the card is still in use. In both cases the flow context
 * from the launching intent is passed along.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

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

public class GiftCardLoginActivity extends RewardsMobileValidationBaseActivity {
    /**
     * Back presses are swallowed on this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected String getScanLabel(Context context) {
        return context.getString(R.string.scan_giftcard_label);
    }

    @Override
    protected String getScanInstruction() {
        return getString(R.string.scan_gift_card_instruction);
    }

    @Override
    protected String getScanTitle() {
        return getString(R.string.scan_giftcard_label);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_gift_card_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags are set after super.onCreate, so anything the base class does inside its own
        // onCreate still sees their earlier values.
        allowGiftCardQR = true;
        hasCompanyId = false;

        // The company-id container may be absent from this layout, hence the null check.
        if (companyIdContainer != null)
            companyIdContainer.setVisibility(View.GONE);

        mobilePromptLabel.setText(R.string.giftcard_mobile_prompt);
    }

    @Override
    protected void onSendValidation(String i13PhoneNumber, String phoneNumber, String companyId) {
        showLoading();
        // Every success response, whatever its Boolean body, moves on to the code-entry step
        // through onValidationSent. Errors only show the server message.
        SnappyRewardsRESTService.giftCardSendValidationCode(this, i13PhoneNumber, new SnappyRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result, Header[] headers, int statusCode) {
                hideLoading();
                onValidationSent();
            }

            @Override
            public void onError(ErrorREST errorREST) {
                hideLoading();
                Toast.makeText(GiftCardLoginActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onValidationEntered(String i13PhoneNumber, String phoneNumber, String companyId) {
        showLoading();
        SnappyRewardsRESTService.giftCardVerifyMobile(this, i13PhoneNumber, phoneNumber, new SnappyRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result, Header[] headers, int statusCode) {
                hideLoading();
                showEnterMobileView();
                // The telephone passed on is taken from the phone field's formatted text, not from
                // the method's phone arguments.
                final String telephone = phoneField.getFormattedTelephone();
                onLoginSuccess(headers, telephone);
            }

            @Override
            public void onError(ErrorREST errorREST) {
                hideLoading();
                Toast.makeText(GiftCardLoginActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onQRCodeScanned(QRScanResult qrResult) {
        if (qrResult instanceof QRScanResult.GiftCardQRResult) {
            final String giftCode = ((QRScanResult.GiftCardQRResult) qrResult).code;
            showLoading();
            SnappyRewardsRESTService.giftCardGetInfo(this, null, giftCode, new SnappyRequestCallback<GiftCardREST>() {
                @Override
                public void onSuccess(GiftCardREST response, Header[] headers, int statusCode) {
                    // The reply can arrive after the activity is gone, so UI work is skipped once
                    // it is destroyed.
                    if (isDestroyed()) return;
                    hideLoading();
                    // The flow proceeds only when there is no card record, when the card is
                    // claimed, or when it is approved with a zero amount. For example, an approved
                    // card holding 10.00, or any holding card, gets the in-use snackbar instead.
                    if (response == null || response.status == GiftCardREST.TRANSACTION_STATUS.CLAIMED || (response.status == GiftCardREST.TRANSACTION_STATUS.APPROVED && response.amount == 0)) {
                        goNext(giftCode);
                    } else {
                        UIUtils.showTapToDismissSnackbar(GiftCardLoginActivity.this, rootView, R.string.error_giftcard_in_use, R.color.snack_bar_failure_color);
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    if (isDestroyed()) return;
                    hideLoading();
                    // A 404 means the server does not know the code, so it is treated as a new
                    // card and passed on. Every other error shows its message.
                    if (errorREST.statusCode == 404) { // not found
                        goNext(giftCode);
                    } else {
                        UIUtils.showTapToDismissSnackbar(GiftCardLoginActivity.this, rootView, errorREST.getMessage(), R.color.snack_bar_failure_color);
                    }
                }
            });
        } else {
            // Scan results that are not gift card QR codes are rejected here.
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    /**
     * Searches the headers case-insensitively for "access-token", and the first match wins. If the
     * headers are null or the header is missing, a login error toast appears and there is no
     * navigation.
     */
    private void onLoginSuccess(Header[] headers, String telephone) {
        String accessToken = null;
        if (headers != null) {
            for (Header header : headers) {
                if ("access-token".equalsIgnoreCase(header.getName())) {
                    accessToken = header.getValue();
                    break;
                }
            }
        }
        if (accessToken != null) {
            goNext(accessToken, telephone);
        } else {
            Toast.makeText(this, R.string.error_giftcard_login, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Phone login path: the purchase screen gets the token and telephone, with a null card code.
     */
    private void goNext(String authToken, String telephone) {
        Utils.hideKeyboard(this);
        RewardsFlowUtil.startGiftCardPurchaseActivity(this, authToken, telephone, null, (RewardsFlowContext) getIntent().getParcelableExtra("flowContext"));
    }

    /**
     * Scan path: the purchase screen gets only the card code, with a null token and telephone.
     */
    private void goNext(String code) {
        Utils.hideKeyboard(this);
        RewardsFlowUtil.startGiftCardPurchaseActivity(this, null, null, code, (RewardsFlowContext) getIntent().getParcelableExtra("flowContext"));
    }
}
