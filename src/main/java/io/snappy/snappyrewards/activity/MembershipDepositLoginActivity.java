/*
 * Logs a customer into membership, either for a deposit or for registration only, by filling in
 * the hooks onSendValidation, onValidationEntered and onQRCodeScanned of the mobile-validation
 * base activity. In registration-only mode a status check runs first and an existing member is
 * sent back to the main screen. Every login path, by validation code or by scanned code, ends in
 * onLoginSuccess, which takes the auth token from the "access-token" response header. goNext then
 * routes to registration, back to main, or on to the deposit screen. Back navigation and the
 * back/exit buttons depend on whether the flow began from the main selection or is
 * registration-only.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CustomerStoreRewardsREST;
import io.snappy.snappyrewards.model.MembershipCheckREST;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;

public class MembershipDepositLoginActivity extends RewardsMobileValidationBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // In registration-only mode no company id is asked for: hasCompanyId is cleared and the
        // container, if the layout has one, is hidden.
        if (flowContext.isMembershipRegistrationOnly)
        {
            mobilePromptLabel.setText(R.string.membership_register_mobile_prompt);
            hasCompanyId = false;
            if (companyIdContainer != null)
                companyIdContainer.setVisibility(View.GONE);
        }
        else
            mobilePromptLabel.setText(R.string.membership_mobile_prompt);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Flows started from the main selection or registration-only get the exit button without
        // back, matching onBackPressed, which ignores back in those same cases.
        if (flowContext.isFromMainSelection || flowContext.isMembershipRegistrationOnly)
            setBackAndExitVisibility(false, true);
        else
            setBackAndExitVisibility(true, false);
    }

    @Override
    protected void onSendValidation(String mobileNumber, String countryCode, String companyName)
    {
        // The loading indicator raised here is hidden by whichever callback ends the chain,
        // including doSendValidation's when the status check goes on to it.
        showLoading();
        if (flowContext.isMembershipRegistrationOnly)
        {
            SnappyRewardsRESTService.membershipCheckStatus(this, mobileNumber, companyName, new SnappyRequestCallback<MembershipCheckREST>()
            {
                @Override
                public void onSuccess(MembershipCheckREST membershipCheckREST, cz.msebera.android.httpclient.Header[] headers,
                                      int statusMessage)
                {
                    // Only a confirmed YES status ends the flow; a null body or any other status
                    // goes on to send the validation code.
                    if (membershipCheckREST != null && membershipCheckREST.status == RewardsUser.MemberStatus.YES)
                    {
                        hideLoading();
                        onExitToMain(getString(R.string.membership_fee_already_member), false);
                    }
                    else
                        doSendValidation(mobileNumber, companyName);
                }

                @Override
                public void onError(ErrorREST error)
                {
                    hideLoading();
                    Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
            doSendValidation(mobileNumber, companyName);
    }

    /**
     * Requests an SMS-style validation code for the number and, on success, hands control to
     * onValidationSent to show the code entry step; errors are shown as a toast.
     */
    private void doSendValidation(String mobileNumber, String companyName)
    {
        SnappyRewardsRESTService.membershipSendValidationCode(this, mobileNumber, companyName, new SnappyRequestCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean aBoolean, cz.msebera.android.httpclient.Header[] headers, int statusMessage)
            {
                hideLoading();
                onValidationSent();
            }

            @Override
            public void onError(ErrorREST error)
            {
                hideLoading();
                Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onValidationEntered(String mobileNumber, String companyName, String validationCode)
    {
        showLoading();
        // Logs in with the DEPOSIT request type; on success the form is switched back to the
        // number-entry view before onLoginSuccess routes on.
        SnappyRewardsRESTService.membershipLoginCustomer(this, mobileNumber, companyName, validationCode, SnappyRewardsRESTService.MembershipLoginRequest_TYPE.DEPOSIT,
                new SnappyRequestCallback<RewardsUserOld>()
                {
                    @Override
                    public void onSuccess(RewardsUserOld rewardsUser, cz.msebera.android.httpclient.Header[] headers,
                                          int statusMessage)
                    {
                        hideLoading();
                        showEnterMobileView();
                        onLoginSuccess(rewardsUser, headers);
                    }

                    @Override
                    public void onError(ErrorREST error)
                    {
                        hideLoading();
                        Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected void onQRCodeScanned(QRScanResult qrScanResult)
    {
        // Each scan type maps to its own login call: customer QR by code, barcode by code,
        // membership card by card number and PKPass by serial number and token; any other result,
        // null included, only shows an unsupported-card snackbar.
        if (qrScanResult instanceof QRScanResult.CustomerQRResult)
        {
            QRScanResult.CustomerQRResult result = (QRScanResult.CustomerQRResult) qrScanResult;

            showLoading();

            SnappyRewardsRESTService.membershipLoginCustomerByQRCode(this, result.code, new SnappyRequestCallback<RewardsUserOld>()
            {
                @Override
                public void onSuccess(RewardsUserOld rewardsUser, cz.msebera.android.httpclient.Header[] headers,
                                      int statusMessage)
                {
                    hideLoading();
                    onLoginSuccess(rewardsUser, headers);
                }

                @Override
                public void onError(ErrorREST error)
                {
                    hideLoading();
                    Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (qrScanResult instanceof QRScanResult.BarCodeResult)
        {
            QRScanResult.BarCodeResult result = (QRScanResult.BarCodeResult) qrScanResult;
            showLoading();

            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, result.code, new SnappyRequestCallback<RewardsUserOld>()
            {
                @Override
                public void onSuccess(RewardsUserOld rewardsUser, cz.msebera.android.httpclient.Header[] headers,
                                      int statusMessage)
                {
                    hideLoading();
                    onLoginSuccess(rewardsUser, headers);
                }

                @Override
                public void onError(ErrorREST error)
                {
                    hideLoading();
                    Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (qrScanResult instanceof QRScanResult.MembershipCardQRResult)
        {
            QRScanResult.MembershipCardQRResult result = (QRScanResult.MembershipCardQRResult) qrScanResult;
            showLoading();

            SnappyRewardsRESTService.membershipLoginCustomerByCard(this, result.cardNo, new SnappyRequestCallback<RewardsUserOld>()
            {
                @Override
                public void onSuccess(RewardsUserOld rewardsUser, cz.msebera.android.httpclient.Header[] headers,
                                      int statusMessage)
                {
                    hideLoading();
                    onLoginSuccess(rewardsUser, headers);
                }

                @Override
                public void onError(ErrorREST error)
                {
                    hideLoading();
                    Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else if (qrScanResult instanceof QRScanResult.PKPassQRREsult)
        {
            showLoading();

            QRScanResult.PKPassQRREsult result = (QRScanResult.PKPassQRREsult) qrScanResult;

            // The CustomerStoreRewardsREST returned here is passed to onLoginSuccess as a
            // RewardsUser, so it follows the same path as the other logins.
            SnappyRewardsRESTService.loginCustomerByPasskit(this, result.serialNo, result.token, new SnappyRequestCallback<CustomerStoreRewardsREST>()
            {
                @Override
                public void onSuccess(CustomerStoreRewardsREST rewardsUser, cz.msebera.android.httpclient.Header[] headers,
                                      int statusMessage)
                {
                    hideLoading();
                    onLoginSuccess(rewardsUser, headers);
                }

                @Override
                public void onError(ErrorREST error)
                {
                    hideLoading();
                    Toast.makeText(MembershipDepositLoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        else
            UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
    }

    /**
     * Scans the headers for the first name equal to "access-token" ignoring case, e.g.
     * "Access-Token: abc" yields "abc"; a null user or no such header shows an error toast and
     * leaves the customer on this screen.
     */
    private void onLoginSuccess(RewardsUser rewardsUser, Header[] headers)
    {
        String authToken = null;
        if (headers != null)
        {
            for (Header header : headers)
            {
                if ("access-token".equalsIgnoreCase(header.getName()))
                {
                    authToken = header.getValue();
                    break;
                }
            }
        }
        if (rewardsUser == null || authToken == null)
            Toast.makeText(MembershipDepositLoginActivity.this, R.string.error_membership_login, Toast.LENGTH_LONG).show();
        else
            goNext(rewardsUser, authToken);
    }

    /**
     * Registration is checked first; only when none is needed does a registration-only flow with a
     * YES member status exit with a success message, and every other case goes to the deposit
     * screen with the user and token.
     */
    private void goNext(RewardsUser user, String authToken)
    {
        Utils.hideKeyboard(this);

        if (user.needsMembershipRegistration(store))
        {
            RewardsFlowUtil.startMembershipRegisterActivity(this, flowContext, user, authToken, MembershipRegisterActivity.NEXT_STEP.MEMBERSHIP);
        }
        else
        {
            if (flowContext.isMembershipRegistrationOnly && user.getMemberStatus() == RewardsUser.MemberStatus.YES)
                onExitToMain(getString(R.string.membership_registration_successful), false);
            else
                RewardsFlowUtil.startMembershipDepositActivity(this, flowContext, user, authToken);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is allowed only when the flow neither began from the main selection nor is
        // registration-only, the same cases where onStart shows the back button.
        if (!flowContext.isFromMainSelection && !flowContext.isMembershipRegistrationOnly)
            super.onBackPressed();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_membership_deposit_login;
    }
}
