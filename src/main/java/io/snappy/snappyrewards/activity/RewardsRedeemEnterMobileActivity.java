/*
 * Lets a customer start a redemption by typing a mobile number or by scanning a code. For a mobile
 * number, onSendValidation either logs in at once when store validation is disabled, or sends a
 * validation code that the customer then enters, which arrives in onValidationEntered and logs in
 * with it. Coupon and punch-card QR scans redeem the item right away and jump to
 * RewardsRedeemEndActivity with a new context holding one RedeemTransaction. Customer QR, barcode
 * and membership card scans only log the customer in. Every successful login goes through
 * onLoginSuccess, which needs an access-token header, and then goNext, which opens
 * RewardsRedeemActivity with a new context carrying the user and token.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.CustomerStoreRewardsREST;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RedeemCouponRequest;
import io.snappy.snappyrewards.model.RedeemCouponResponse;
import io.snappy.snappyrewards.model.RedeemPunchCardResponse;
import io.snappy.snappyrewards.model.RedeemTransaction;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

public class RewardsRedeemEnterMobileActivity extends RewardsMobileValidationBaseActivity {
    /**
     * Context received from the previous screen; each forward step builds a new context from it
     * rather than changing it.
     */
    RewardsFlowContext flowContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coupon and punch-card QR flags follow the store's features and are set before the
        // prompt texts are changed.
        allowCouponQR = store.features.couponSupported;
        this.allowPunchCardQR = store.features.rewardsPunchCardSupported;
        flowContext = getIntent().getParcelableExtra("flowContext");
        mobilePromptLabel.setText(R.string.redeem_reward_enter_mobile_prompt);
        scanQRBtn.setText(R.string.redeem_any_qr_scan);
    }

    @Override
    protected void onSendValidation(String mobileNo, String countryCode, String dialCode) {
        showLoading();
        // With validation disabled no code is sent; the customer is logged in by number alone,
        // with a null validation code.
        if (store.settings.rwSettings.disableRedeemValidate) {
            SnappyRewardsRESTService.loginCustomerByMobile(this, mobileNo, null, dialCode, new SnappyRequestCallback<CustomerCenterREST>() {
                @Override
                public void onSuccess(CustomerCenterREST user, Header[] headers, int statusCode) {
                    hideLoading();
                    showEnterMobileView();
                    onLoginSuccess(user, headers);
                }
                @Override
                public void onError(ErrorREST rest) {
                    hideLoading();
                    Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Asks the server to send a validation code to the number; the code the customer then
            // types comes back through onValidationEntered.
            SnappyRewardsRESTService.redeemSendValidation(this, mobileNo, dialCode, new SnappyRequestCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean resp, Header[] headers, int statusCode) {
                    hideLoading();
                    onValidationSent();
                }

                @Override
                public void onError(ErrorREST rest) {
                    hideLoading();
                    // This one error code gets the local user-not-exist message; every other error
                    // shows the server's own message.
                    if ("USR_ERR_0006".equals(rest.errorCode)) {
                        Toast.makeText(RewardsRedeemEnterMobileActivity.this, R.string.error_rewards_redeem_user_not_exist, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    protected void onValidationEntered(String mobileNo, String validationCode, String dialCode) {
        showLoading();
        // Same login call as the no-validation path, now with the typed code, and the same success
        // handling through onLoginSuccess.
        SnappyRewardsRESTService.loginCustomerByMobile(this, mobileNo, validationCode, dialCode, new SnappyRequestCallback<CustomerCenterREST>() {
            @Override
            public void onSuccess(CustomerCenterREST user, Header[] headers, int statusCode) {
                hideLoading();
                showEnterMobileView();
                onLoginSuccess(user, headers);
            }
            @Override
            public void onError(ErrorREST rest) {
                hideLoading();
                Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onQRCodeScanned(QRScanResult rawResult) {
        if (rawResult instanceof QRScanResult.CouponQRResult) {
            QRScanResult.CouponQRResult couponQR = (QRScanResult.CouponQRResult)rawResult;
            try {
                // The coupon request combines the scanned coupon's code, id, customer and referer
                // with the staff name and table number from the current flow context.
                RedeemCouponRequest redeemCouponRequest = new RedeemCouponRequest();
                redeemCouponRequest.couponCode = couponQR.code;
                redeemCouponRequest.couponUuid = couponQR.uuid;
                redeemCouponRequest.customerId = couponQR.customerId;
                redeemCouponRequest.staffName = flowContext.staffName;
                redeemCouponRequest.tableNumber = flowContext.tableNo;
                redeemCouponRequest.referer = couponQR.referer;
                showLoading();
                SnappyRewardsRESTService.redeemCoupon(this, null, redeemCouponRequest, new SnappyRequestCallback<RedeemCouponResponse>() {
                    @Override
                    public void onSuccess(RedeemCouponResponse response, Header[] headers, int statusCode) {
                        // When isInitialized is false the callback returns at once, leaving the UI
                        // untouched, including the loading indicator.
                        if (!isInitialized) {
                            return;
                        }
                        hideLoading();
                        // A successful call with an empty body counts as a failure: a coupon error
                        // toast is shown and the customer stays on this screen.
                        if (response == null) {
                            Toast.makeText(RewardsRedeemEnterMobileActivity.this, R.string.error_redeem_coupon, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(RewardsRedeemEnterMobileActivity.this, RewardsRedeemEndActivity.class);
                        // The new context is built from flowContext and gets one RedeemTransaction
                        // holding only the server's transaction id plus the item code and name.
                        // For example, a response with transaction id 42 and item "Free Coffee"
                        // yields a transaction whose id is 42, and "Free Coffee" is also sent as
                        // the end screen's label.
                        RewardsFlowContext newContext = new RewardsFlowContext(flowContext);
                        final RewardsTransaction transaction = new RewardsTransaction();
                        transaction.id = response.transactionId;
                        final RedeemTransaction rt = new RedeemTransaction(transaction, response.itemCode, response.itemName);
                        newContext.redeemTransactions.add(rt);
                        intent.putExtra("flowContext", newContext);
                        intent.putExtra(RewardsRedeemEndActivity.INTENT_REDEEM_ITEM_NAME, response.itemName);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(ErrorREST rest) {
                        if (!isInitialized) {
                            return;
                        }
                        hideLoading();
                        Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (rawResult instanceof QRScanResult.PunchCardQRResult) {
            QRScanResult.PunchCardQRResult punchCardQRResult = (QRScanResult.PunchCardQRResult)rawResult;
            try {
                showLoading();
                // A punch card is redeemed from the scanned customer id and card code only; no
                // staff or table details are sent.
                SnappyRewardsRESTService.redeemPunchCard(this, punchCardQRResult.customerId, punchCardQRResult.code, new SnappyRequestCallback<RedeemPunchCardResponse>() {
                    @Override
                    public void onSuccess(RedeemPunchCardResponse response, Header[] headers, int statusCode) {
                        if (!isInitialized) {
                            return;
                        }
                        hideLoading();
                        if (response == null) {
                            Toast.makeText(RewardsRedeemEnterMobileActivity.this, R.string.error_redeem_punch_card, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(RewardsRedeemEnterMobileActivity.this, RewardsRedeemEndActivity.class);
                        RewardsFlowContext newContext = new RewardsFlowContext(flowContext);
                        final RewardsTransaction transaction = new RewardsTransaction();
                        transaction.id = response.transactionId;
                        // For punch cards the item code and display name come from the returned
                        // card's definition code and name, not from item fields.
                        final RedeemTransaction rt = new RedeemTransaction(transaction, response.card.definitionCode, response.card.name);
                        newContext.redeemTransactions.add(rt);
                        intent.putExtra("flowContext", newContext);
                        intent.putExtra(RewardsRedeemEndActivity.INTENT_REDEEM_ITEM_NAME, response.card.name);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(ErrorREST rest) {
                        if (!isInitialized) {
                            return;
                        }
                        hideLoading();
                        Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (rawResult instanceof QRScanResult.CustomerQRResult) {
            QRScanResult.CustomerQRResult customerQR = (QRScanResult.CustomerQRResult)rawResult;
            showLoading();
            // A customer QR logs the customer in from its code; unlike the other login callbacks
            // this one has no isInitialized check.
            SnappyRewardsRESTService.redeemLoginCustomerByQRCode(this, customerQR.code, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                @Override
                public void onSuccess(CustomerStoreRewardsREST resp, Header[] headers, int statusCode) {
                    hideLoading();
                    onLoginSuccess(resp, headers);
                }
                @Override
                public void onError(ErrorREST rest) {
                    hideLoading();
                    Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else if (rawResult instanceof QRScanResult.BarCodeResult) {
            QRScanResult.BarCodeResult barCodeResult = (QRScanResult.BarCodeResult)rawResult;
            showLoading();
            // Plain barcodes and membership card QRs use the same card login call, the first with
            // the barcode's code and the second with the card number.
            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, barCodeResult.code, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld resp, Header[] headers, int statusCode) {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    onLoginSuccess(resp, headers);
                }

                @Override
                public void onError(ErrorREST rest) {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else if (rawResult instanceof QRScanResult.MembershipCardQRResult) {
            QRScanResult.MembershipCardQRResult membershipCardQR = (QRScanResult.MembershipCardQRResult)rawResult;
            showLoading();
            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, membershipCardQR.cardNo, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld resp, Header[] headers, int statusCode) {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    onLoginSuccess(resp, headers);
                }
                @Override
                public void onError(ErrorREST rest) {
                    if (!isInitialized) {
                        return;
                    }
                    hideLoading();
                    Toast.makeText(RewardsRedeemEnterMobileActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Any other scan result type sends no request and only shows a tap-to-dismiss failure
            // snackbar.
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    /**
     * Accepts every login response type used above and looks for the first header named
     * access-token, compared case-insensitively. For example, a header "Access-Token: abc" gives
     * the token "abc". A null user or a missing token shows a generic request error and leaves the
     * customer on this screen.
     */
    private void onLoginSuccess(RewardsUser user, Header[] headers) {
        String authToken = null;
        if (headers != null) {
            for (Header h : headers) {
                if ("access-token".equalsIgnoreCase(h.getName())) {
                    authToken = h.getValue();
                    break;
                }
            }
        }

        if ((user == null) || (authToken == null)) {
            Toast.makeText(RewardsRedeemEnterMobileActivity.this, R.string.error_rewards_request, Toast.LENGTH_LONG).show();
        } else {
            goNext(user, authToken);
        }
    }

    /**
     * Hides the keyboard, then builds a context from flowContext with the user and token set and
     * opens the redeem screen. This activity is not finished here.
     */
    private void goNext(RewardsUser user, String userAuthToken) {
        Utils.hideKeyboard(RewardsRedeemEnterMobileActivity.this);
        RewardsFlowContext newContext = new RewardsFlowContext(flowContext);
        newContext.setUser(user);
        newContext.userAuthToken = userAuthToken;
        Intent intent = new Intent(RewardsRedeemEnterMobileActivity.this, RewardsRedeemActivity.class);
        intent.putExtra("flowContext", newContext);
        startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_redeem_reward_enter_mobile;
    }


    /**
     * The empty body swallows the back button on this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
