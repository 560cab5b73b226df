/*
 * Logs a guest in before a membership bill payment or, when started with the charge-card extra, a
 * charge-card payment. A typed mobile number goes through onSendValidation, which sends a code or
 * skips straight to login, and then onValidationEntered, which logs the guest in with it. Scanned
 * codes are split by result type: customer QR, bar code, membership card and pass codes log the
 * guest in, while a charge-card QR pays the bill at once. Each server call shows the loading
 * indicator and hides it in both callbacks, and errors appear as toasts. A successful login copies
 * the flow context with the user and an auth token from the response headers, then goNext chooses
 * the next flow.
 */
package io.snappy.snappyrewards.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.CustomerStoreRewardsREST;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.MobileValidationCodeRequest;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.model.StoreChargeCardPayRequest;
import io.snappy.snappyrewards.model.StoreChargeCardPayResponse;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.UUID;

public class MembershipPayLoginActivity extends RewardsMobileValidationBaseActivity {

    /**
     * Intent extra keys read in onCreate; both default to false when absent.
     */
    public static final String INTENT_WANT_TO_BE_MEMBER = "wantToBeMember";
    public static final String INTENT_CHARGE_CARD = "chargeCard";

    boolean wantToBeMember = false;
    boolean isChargeCard = false;

    /**
     * Created once per activity instance, so every charge-card pay request sent from this screen
     * carries the same id.
     */
    private String transactionId = UUID.randomUUID().toString();


    @Override protected int getLayoutId() {
        return R.layout.activity_membership_pay_login;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the prompt texts are chosen, and copied into the inherited allowChargeCardQR
        // flag.
        isChargeCard = getIntent().getBooleanExtra(INTENT_CHARGE_CARD, false);
        this.allowChargeCardQR = isChargeCard;

        if (isChargeCard) {
            mobilePromptLabel.setText(R.string.charge_card_mobile_prompt);
            scanQRBtn.setText(R.string.charge_card_scan);
        } else {
            mobilePromptLabel.setText(R.string.membership_mobile_prompt);
            // Without physical-card support, the scan button keeps the text from its layout in
            // membership mode.
            if (store.features.membershipPhysicalCardSupported){
                scanQRBtn.setText(R.string.membership_cp_instruction);
            }
        }
        wantToBeMember = getIntent().getBooleanExtra(INTENT_WANT_TO_BE_MEMBER, false);

        // In an operator flow with a known telephone, validation starts at once with no cb code
        // and an empty device id, so no number needs to be typed.
        if (flowContext.isFromOperator && flowContext.telephone != null) {
            onSendValidation(flowContext.telephone, null, "");
        }
    }


    @Override protected void onSendValidation(String mobileNo, String cbCode, String userDeviceId) {
        showLoading();
        // Charge-card mode sends the code with the CHARGE_CARD guest source. Success moves on to
        // onValidationSent whatever the Boolean body holds.
        if (isChargeCard) {
            SnappyRewardsRESTService.mobileSendValidation(this, new MobileValidationCodeRequest(mobileNo, userDeviceId, MobileValidationCodeRequest.GUEST_SOURCE.CHARGE_CARD),
                    new SnappyRequestCallback<Boolean>() {
                        @Override public void onSuccess(Boolean success, Header[] headers, int statusCode) {
                            hideLoading();
                            onValidationSent();
                        }

                        @Override public void onError(ErrorREST error) {
                            hideLoading();
                            Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            // With validation disabled for pay, no code is sent and login runs at once with a null
            // cb code; onValidationEntered shows the loading indicator again.
            if (store.settings.membershipSettings.disableValidateForPay) {
                onValidationEntered(mobileNo, null, userDeviceId);
            } else {
                SnappyRewardsRESTService.membershipSendValidationCode(this, mobileNo, userDeviceId,
                        new SnappyRequestCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success, Header[] headers, int statusCode) {
                                hideLoading();
                                onValidationSent();
                            }

                            @Override
                            public void onError(ErrorREST error) {
                                hideLoading();
                                Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    @Override protected void onValidationEntered(String mobileNo, String cbCode, String userDeviceId) {
        showLoading();
        // A charge-card login returns CustomerCenterREST and leads to the charge-card pay flow. A
        // membership login uses the PAY login type and returns RewardsUserOld, which goes through
        // onLoginSuccess.
        if (isChargeCard) {
            SnappyRewardsRESTService.loginCustomerByMobile(this, mobileNo, cbCode, userDeviceId,
                    new SnappyRequestCallback<CustomerCenterREST>() {
                        @Override public void onSuccess(CustomerCenterREST user, Header[] headers, int statusCode) {
                            hideLoading();
                            // The screen switches back to the mobile entry view before the next
                            // flow starts, whether or not the login data turns out valid.
                            showEnterMobileView();
                            onMobileLoginSuccess(user, headers);
                        }

                        @Override public void onError(ErrorREST error) {
                            hideLoading();
                            Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            SnappyRewardsRESTService.membershipLoginCustomer(this, mobileNo, cbCode, userDeviceId, SnappyRewardsRESTService.MembershipLoginRequest_TYPE.PAY,
                    new SnappyRequestCallback<RewardsUserOld>() {
                        @Override public void onSuccess(RewardsUserOld user, Header[] headers, int statusCode) {
                            hideLoading();
                            showEnterMobileView();
                            onLoginSuccess(user, headers);
                        }

                        @Override public void onError(ErrorREST error) {
                            hideLoading();
                            Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    @Override protected void onQRCodeScanned(QRScanResult qrResult) {
        if (qrResult instanceof QRScanResult.CustomerQRResult) {
            QRScanResult.CustomerQRResult customerQRResult = (QRScanResult.CustomerQRResult) qrResult;
            showLoading();
            SnappyRewardsRESTService.membershipLoginCustomerByQRCode(this, customerQRResult.code, new SnappyRequestCallback<RewardsUserOld>() {
                @Override public void onSuccess(RewardsUserOld user, Header[] headers, int statusCode) {
                    // Once isInitialized is false, the scan callbacks return at once and do not
                    // even hide the loading indicator.
                    if (!isInitialized) return;
                    hideLoading();
                    onLoginSuccess(user, headers);
                }

                @Override public void onError(ErrorREST error) {
                    if (!isInitialized) return;
                    hideLoading();
                    Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } else if (qrResult instanceof QRScanResult.ChargeCardQRResult) {
            QRScanResult.ChargeCardQRResult chargeCardQRResult = (QRScanResult.ChargeCardQRResult) qrResult;

            // The bill total is passed in two positions with 0.0 between them, along with true,
            // the staff name, the table number and this screen's transactionId.
            StoreChargeCardPayRequest request =
                    new StoreChargeCardPayRequest(chargeCardQRResult.cardNo, flowContext.totalBillAmount, 0.0, flowContext.totalBillAmount, true, flowContext.staffName, flowContext.tableNo,
                            transactionId);
            showLoading();
            SnappyRewardsRESTService.chargecardPay(this, chargeCardQRResult.accessToken, request, new SnappyRequestCallback<StoreChargeCardPayResponse>() {
                @Override public void onSuccess(StoreChargeCardPayResponse response, Header[] headers, int statusCode) {
                    if (!isInitialized) return;
                    hideLoading();
                    // A success callback with no body is shown as an unknown error and no payment
                    // is recorded.
                    if (response == null) {
                        Toast.makeText(MembershipPayLoginActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    onPaymentSuccess(response);
                }

                @Override public void onError(ErrorREST error) {
                    if (!isInitialized) return;
                    hideLoading();
                    Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else if (qrResult instanceof QRScanResult.BarCodeResult) {
            QRScanResult.BarCodeResult barCodeResult = (QRScanResult.BarCodeResult) qrResult;
            showLoading();
            // Bar codes and membership card QR codes both use the card login; a bar code sends its
            // code and a membership card sends its card number.
            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, barCodeResult.code, new SnappyRequestCallback<RewardsUserOld>() {
                @Override public void onSuccess(RewardsUserOld user, Header[] headers, int statusCode) {
                    if (!isInitialized) return;
                    hideLoading();
                    onLoginSuccess(user, headers);
                }

                @Override public void onError(ErrorREST error) {
                    if (!isInitialized) return;
                    hideLoading();
                    Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else if (qrResult instanceof QRScanResult.MembershipCardQRResult) {
            QRScanResult.MembershipCardQRResult membershipCardQRResult = (QRScanResult.MembershipCardQRResult) qrResult;
            showLoading();
            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, membershipCardQRResult.cardNo, new SnappyRequestCallback<RewardsUserOld>() {
                @Override public void onSuccess(RewardsUserOld user, Header[] headers, int statusCode) {
                    if (!isInitialized) return;
                    hideLoading();
                    onLoginSuccess(user, headers);
                }

                @Override public void onError(ErrorREST error) {
                    if (!isInitialized) return;
                    hideLoading();
                    Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else if (qrResult instanceof QRScanResult.PKPassQRREsult) {
            QRScanResult.PKPassQRREsult pkPassQRREsult = (QRScanResult.PKPassQRREsult) qrResult;

            showLoading();
            // The pass login sends both the serial number and the token from the scanned pass. The
            // response is handed to the same onLoginSuccess as the other login results.
            SnappyRewardsRESTService.loginCustomerByPasskit(this, pkPassQRREsult.serialNo, pkPassQRREsult.token, new SnappyRequestCallback<CustomerStoreRewardsREST>() {
                @Override public void onSuccess(CustomerStoreRewardsREST response, Header[] headers, int statusCode) {
                    if (!isInitialized) return;
                    hideLoading();
                    onLoginSuccess(response, headers);
                }

                @Override public void onError(ErrorREST error) {
                    if (!isInitialized) return;
                    hideLoading();
                    Toast.makeText(MembershipPayLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } else {
            // Any other result type only shows a snackbar, and no request is sent.
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
        }
    }

    /**
     * Builds an APPROVED transaction on a copy of the context, so this screen's flowContext stays
     * unchanged. The transaction's spending is the full bill total, and its paid amount is the
     * amount the server reports.
     */
    private void onPaymentSuccess(StoreChargeCardPayResponse response) {
        RewardsFlowContext newContext = new RewardsFlowContext(flowContext);

        MembershipTransaction activeTransaction = new MembershipTransaction();
        activeTransaction.id = response.transactionId;
        activeTransaction.status = MembershipTransaction.TRANSACTION_STATUS.APPROVED;
        activeTransaction.paidAmount = response.amountPaid;
        activeTransaction.spending = flowContext.totalBillAmount;
        newContext.payBillTransaction = activeTransaction;

        // With guest rewards the gain sub-flow earns POINTS on the full bill total. Otherwise the
        // end screen opens in CHARGE_CARD mode for the customer id from the response.
        if (store.features.guestRewardsSupported) {
            RewardsFlowUtil.startGainRewardSubFlow(MembershipPayLoginActivity.this, newContext, flowContext.totalBillAmount, EarnRewardRequest.REWARD_TYPE.POINTS, null, null,
                    null);
        } else {
            RewardsFlowUtil.startRewardsGainEndActivity(this, response.customerId, null, null, RewardsGainEndActivity.TYPE.CHARGE_CARD, newContext);
        }
    }

    /**
     * The auth token comes from the response headers. A missing user or token shows the login
     * error and leaves the guest on this screen.
     */
    private void onMobileLoginSuccess(CustomerCenterREST user, Header[] headers) {
        String authToken = RewardsUtil.getAuthToken(headers);
        if (user == null || authToken == null) {
            Toast.makeText(MembershipPayLoginActivity.this, R.string.error_membership_login, Toast.LENGTH_LONG).show();
            return;
        }

        goNext(user, authToken);
    }

    /**
     * Same check as onMobileLoginSuccess, but for RewardsUser results; the static type decides
     * which goNext overload runs.
     */
    private void onLoginSuccess(RewardsUser user, Header[] headers) {

        String authToken = RewardsUtil.getAuthToken(headers);
        if (user == null || authToken == null) {
            Toast.makeText(MembershipPayLoginActivity.this, R.string.error_membership_login, Toast.LENGTH_LONG).show();
            return;
        }

        goNext(user, authToken);
    }

    /**
     * Charge-card users always go to the charge-card pay flow, with no membership checks.
     */
    private void goNext(CustomerCenterREST user, String authToken) {
        Utils.hideKeyboard(this);

        RewardsFlowContext newContext = new RewardsFlowContext(flowContext);
        newContext.setUser(user);
        newContext.userAuthToken = authToken;

        RewardsFlowUtil.startChargeCardPayFlow(this, newContext);
    }

    private void goNext(RewardsUser user, String authToken) {
        Utils.hideKeyboard(this);
        RewardsFlowContext newContext = new RewardsFlowContext(flowContext);
        newContext.setUser(user);
        newContext.userAuthToken = authToken;

        // Counts as "not a member" only when status is not YES, the balance is zero or less, and
        // the store has no membership fee support. For example, a non-member with balance 0 goes
        // to the deposit flow if wantToBeMember is set, or to the registration prompt if not. A
        // non-member with balance 20 goes to the pay summary.
        if (user.getMemberStatus() != RewardsUser.MemberStatus.YES && user.getBalance() <= 0 && ! store.features.membershipFeeSupported) {
            if (wantToBeMember) {
                RewardsFlowUtil.startMembershipDepositFlow(this, newContext, false);
            } else {
                showMembershipRegistrationPrompt(newContext);
            }
        } else {
            if (wantToBeMember) {
                showAlreadyMemberConfirmation(newContext);
            } else {
                RewardsFlowUtil.startMembershipPaySummaryActivity(this, newContext);
            }
        }
    }

    /**
     * The only button leads to the pay summary. Outside taps are blocked so the dialog cannot be
     * dismissed that way.
     */
    private void showAlreadyMemberConfirmation(RewardsFlowContext newContext) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rewards_already_a_member_title)
                .setMessage(R.string.rewards_already_a_member_body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        RewardsFlowUtil.startMembershipPaySummaryActivity(MembershipPayLoginActivity.this, newContext);
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void showMembershipRegistrationPrompt(RewardsFlowContext newContext) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rewards_not_a_member_title)
                .setMessage(R.string.rewards_not_a_member_body)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // Declining membership still earns guest rewards on the bill total when
                        // the store supports them; otherwise the guest returns to the main screen.
                        if (store.features.guestRewardsSupported) {
                            RewardsFlowUtil.startRewardGainFlow(MembershipPayLoginActivity.this, newContext, newContext.totalBillAmount, null, null);
                        } else {
                            onExitToMain();
                        }

                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Accepting starts the same deposit flow, with the same false argument, as
                        // the wantToBeMember path in goNext.
                        RewardsFlowUtil.startMembershipDepositFlow(MembershipPayLoginActivity.this, newContext, false);
                    }
                })
                .create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
