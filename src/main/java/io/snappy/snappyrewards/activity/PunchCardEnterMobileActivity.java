/*
 * Lets a customer earn punch-card progress in one of two ways: by entering a mobile number (and
 * later a validation code), or by scanning a customer QR code, a bar code or a membership card.
 * The amounts to earn come from the RewardsFlowContext in the launching intent, and every path
 * ends in an earnPunchCard request whose success goes through handleEarnResponse. A returned
 * customer id leads to the gain-end screen. An empty id, or the USR_ERR_0035 404 after code entry,
 * leads to membership registration with an auth token taken from the response headers. A 404 on
 * the first mobile request either opens number confirmation, whose result re-enters
 * onValidationEntered through onActivityResult, or moves on to code entry.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.EarnPunchCardResponse;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

/**
 * An activity for earning a punch card by mobile number or scanned card
 */
public class PunchCardEnterMobileActivity extends RewardsMobileValidationBaseActivity {

    /**
     * Read from the "flowContext" extra in onCreate. Every earn request reads its punch-card
     * amounts from it, and goRegistration writes the telephone into it before handing it to the
     * register screen.
     */
    RewardsFlowContext flowContext;

    @Override
    public void onStart() {
        super.onStart();
        // Back and exit controls follow the store's staff-facing-mode flag, the same flag
        // onBackPressed checks.
        setBackAndExitVisibility(store.features.rewardsStaffFacingMode, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null-checked before hiding, so the company id input is not shown in this flow when the
        // container exists.
        if (companyIdContainer != null) {
            companyIdContainer.setVisibility(View.GONE);
        }

        flowContext = getIntent().getParcelableExtra("flowContext");

        // Check for critical parameter
        if (flowContext == null) {
            // Without a flow context no request could read punch-card amounts, so setup stops here
            // and the prompt label is left unset.
            RewardsUtil.handleCriticalError(this);
            return;
        }

        mobilePromptLabel.setText(R.string.gain_reward_enter_mobile_prompt);
    }

    /**
     * First step after the number is typed: earns with the mobile alone and no code. Success goes
     * straight to handleEarnResponse. A 404 branches on the skip-validation feature: the number
     * goes to the confirmation screen, or onValidationSent lets the base activity continue. Any
     * other error is only toasted.
     */
    @Override
    protected void onSendValidation(String mobile, String code, String companyId) {

        showLoading();

        // The third argument carries a customer id or an auth token in the scan paths and is null
        // here; the code argument is also null on this first attempt.
        SnappyRewardsRESTService.earnPunchCard(this, flowContext.getPunchCardAmounts(), null, mobile, null,
                new SnappyRequestCallback<EarnPunchCardResponse>() {
                    @Override
                    public void onSuccess(EarnPunchCardResponse response, Header[] headers, int statusCode) {

                        // Exit if killed
                        if (!isInitialized) {
                            return;
                        }

                        hideLoading();
                        handleEarnResponse(response, headers);
                    }

                    @Override
                    public void onError(ErrorREST errorREST) {

                        // Exit if killed
                        if (!isInitialized) {
                            return;
                        }

                        hideLoading();

                        if (errorREST.statusCode == 404) {
                            if (store.features.rewardsSkipValidation) {
                                showConfirmation(mobile);
                            }
                            else {
                                onValidationSent();
                            }
                        }
                        else {
                            Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Interpret the response on earning a reward
     */
    private void handleEarnResponse(EarnPunchCardResponse response, Header[] headers) {

        // A null body on a successful call is reported as an earn failure instead of navigating
        // anywhere.
        if (response == null) {
            Toast.makeText(this, R.string.error_earn_punch_card, Toast.LENGTH_LONG).show();
            return;
        }

        // Assuming reward gained if customer id returned
        if (TextUtils.isEmpty(response.customerId)) {
            // An empty customer id sends the user to registration, using the number echoed in the
            // response.
            goRegistration(headers, response.telephone);
        }
        else {
            goNext(response);
        }
    }

    /**
     * Show the page for telephone number confirmation
     */
    private void showConfirmation(String telephone) {
        // The confirmed number returns through onActivityResult, which resubmits it via
        // onValidationEntered.
        Intent intent = new Intent(this, MobileNumberConfirmationActivity.class);
        intent.putExtra(MobileNumberConfirmationActivity.getINTENT_TELEPHONE(), telephone);
        // The request code must match the case handled in onActivityResult.
        startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_MOBILE_CONFIRMATION);
    }

    /**
     * Second step: repeats the earn request with both mobile and code. Only a 404 that also
     * carries error code USR_ERR_0035 goes to registration, with the error's headers as the token
     * source and the typed mobile; every other error is toasted. onActivityResult also calls this
     * with the literal code "placeHolder".
     */
    @Override
    protected void onValidationEntered(String mobile, String code, String companyCode) {

        showLoading();

        SnappyRewardsRESTService.earnPunchCard(this, flowContext.getPunchCardAmounts(), null, mobile, code,
                new SnappyRequestCallback<EarnPunchCardResponse>() {
                    @Override
                    public void onSuccess(EarnPunchCardResponse response, Header[] headers, int statusCode) {

                        // Exit if killed
                        if (!isInitialized) {
                            return;
                        }

                        hideLoading();
                        handleEarnResponse(response, headers);
                    }

                    @Override
                    public void onError(ErrorREST errorREST) {

                        // Exit if killed
                        if (!isInitialized) {
                            return;
                        }

                        hideLoading();

                        if (errorREST.statusCode == 404 && "USR_ERR_0035".equals(errorREST.errorCode)) {
                            goRegistration(errorREST.headers, mobile);
                        }
                        else {
                            Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    protected void onQRCodeScanned(QRScanResult result) {

        // Three scan kinds are handled. A customer QR code is used directly as the customer id.
        // Bar codes and membership cards first log in by card number, then earn with the auth
        // token from that login's headers. Any other result type shows a snackbar and sends no
        // request.
        if (result instanceof QRScanResult.CustomerQRResult) {
            String customerId = ((QRScanResult.CustomerQRResult) result).code;

            showLoading();

            // Scan-based errors are only toasted; unlike the mobile paths, they never lead to
            // confirmation or registration.
            SnappyRewardsRESTService.earnPunchCard(this, flowContext.getPunchCardAmounts(), customerId, null, null,
                    new SnappyRequestCallback<EarnPunchCardResponse>() {
                        @Override
                        public void onSuccess(EarnPunchCardResponse response, Header[] headers, int statusCode) {

                            // Exit if killed
                            if (!isInitialized) {
                                return;
                            }

                            hideLoading();
                            handleEarnResponse(response, headers);
                        }

                        @Override
                        public void onError(ErrorREST errorREST) {

                            // Exit if killed
                            if (!isInitialized) {
                                return;
                            }

                            hideLoading();

                            Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
        else if (result instanceof QRScanResult.BarCodeResult) {
            String cardNo = ((QRScanResult.BarCodeResult) result).code;

            showLoading();

            // Two chained requests share one loading indicator. It is hidden only by the login
            // error or by the inner earn callbacks, so it stays up between the calls.
            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, cardNo, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld response, Header[] headers, int statusCode) {

                    // Extract auth token
                    String authToken = RewardsUtil.getAuthToken(headers);

                    // The login response body is not used. The token goes into the third earn
                    // argument without the null check that goRegistration applies.
                    SnappyRewardsRESTService.earnPunchCard(PunchCardEnterMobileActivity.this, flowContext.getPunchCardAmounts(), authToken, null, null,
                            new SnappyRequestCallback<EarnPunchCardResponse>() {
                                @Override
                                public void onSuccess(EarnPunchCardResponse response, Header[] headers, int statusCode) {

                                    // Exit if killed
                                    if (!isInitialized) {
                                        return;
                                    }

                                    hideLoading();
                                    handleEarnResponse(response, headers);
                                }

                                @Override
                                public void onError(ErrorREST errorREST) {

                                    // Exit if killed
                                    if (!isInitialized) {
                                        return;
                                    }

                                    hideLoading();

                                    Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                }

                @Override
                public void onError(ErrorREST errorREST) {

                    // Exit if killed
                    if (!isInitialized) {
                        return;
                    }

                    hideLoading();

                    Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (result instanceof QRScanResult.MembershipCardQRResult) {
            // Same login-then-earn chain as the bar code branch; only the field read from the
            // result differs (cardNo rather than code).
            String cardNo = ((QRScanResult.MembershipCardQRResult)result).cardNo;

            showLoading();

            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, cardNo, new SnappyRequestCallback<RewardsUserOld>() {
                @Override
                public void onSuccess(RewardsUserOld response, Header[] headers, int statusCode) {

                    // Get auth token
                    String authToken = RewardsUtil.getAuthToken(headers);

                    SnappyRewardsRESTService.earnPunchCard(PunchCardEnterMobileActivity.this, flowContext.getPunchCardAmounts(), authToken, null, null,
                            new SnappyRequestCallback<EarnPunchCardResponse>() {
                                @Override
                                public void onSuccess(EarnPunchCardResponse response, Header[] headers, int statusCode) {

                                    // Exit if killed
                                    if (!isInitialized) {
                                        return;
                                    }

                                    hideLoading();
                                    handleEarnResponse(response, headers);
                                }

                                @Override
                                public void onError(ErrorREST errorREST) {

                                    // Exit if killed
                                    if (!isInitialized) {
                                        return;
                                    }

                                    hideLoading();

                                    Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                }

                @Override
                public void onError(ErrorREST errorREST) {

                    // Exit if killed
                    if (!isInitialized) {
                        return;
                    }

                    hideLoading();

                    Toast.makeText(PunchCardEnterMobileActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            // Unsupported scan types get a tap-to-dismiss failure snackbar; loading was never
            // shown, so there is nothing to hide.
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    /**
     * Proceed. Jump to the final page
     */
    private void goNext(EarnPunchCardResponse response) {

        // Reached only when the response has a non-empty customer id. That id, the PUNCH_CARD type
        // and the flow context go to the gain-end screen, with the two middle arguments null.
        Utils.hideKeyboard(this);

        // Launch reward gaining  successfully
        RewardsFlowUtil.startRewardsGainEndActivity(PunchCardEnterMobileActivity.this,
                response.customerId, null, null,
                RewardsGainEndActivity.TYPE.PUNCH_CARD,
                flowContext, getString(R.string.punch_card_successful));
    }

    /**
     * Proceed. Jump to the membership register activity
     */
    private void goRegistration(Header[] headers, String validatedTelephone) {

        Utils.hideKeyboard(this);

        // Get auth token
        String authToken = RewardsUtil.getAuthToken(headers);
        // With no token, this returns silently and the user stays on this screen; loading has
        // already been hidden by the caller.
        if (authToken == null) {
            return;
        }

        // A minimal customer context for registration
        RewardsUserOld newCustomer = new RewardsUserOld();

        // A null number keeps whatever telephone the flow context already held.
        if (validatedTelephone != null) {
            flowContext.telephone = validatedTelephone;
        }

        // The customer passed on is a freshly constructed RewardsUserOld with nothing set, and
        // NEXT_STEP.PUNCH_CARD is given as the next step.
        RewardsFlowUtil.startMembershipRegisterActivity(PunchCardEnterMobileActivity.this, flowContext, newCustomer, authToken,
                MembershipRegisterActivity.NEXT_STEP.PUNCH_CARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // Mobile number confirmation
            case RewardsUtil.INTENT_REQUEST_CODE_MOBILE_CONFIRMATION:

                // A cancelled confirmation, or one with no data, leaves the screen unchanged.
                if (resultCode != RESULT_OK || data == null) {
                    return;
                }

                // A missing or empty number is ignored. Otherwise it replaces the phone field's
                // text and is resubmitted through onValidationEntered with the code "placeHolder"
                // and the company id field's text, or null when that field is absent.
                String telephone = data.getStringExtra(MobileNumberConfirmationActivity.getINTENT_RESULT_TELEPHONE());

                // If we have a valid telephone here
                if (telephone != null && !telephone.isEmpty()) {

                    // Put the updated phone number back to the field
                    phoneField.setTelephone(telephone);

                    // send it for validation
                    onValidationEntered(telephone, "placeHolder",
                            (companyId != null) ? companyId.getText().toString() : null);
                }
                break;

            default:
                // Other request codes are left to the base activity.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // Going back is only allowed in staff facing mode
        if (store.features.rewardsStaffFacingMode) {
            super.onBackPressed();
        }
        else {

            // Hide keyboard
            Utils.hideKeyboard(this);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_punch_card_enter_mobile;
    }
}
