/*
 * Runs the enterprise membership login on the shared mobile-validation screen. The user's phone
 * number and company id are sent to request a validation code. The entered code is then sent with
 * the REGISTER_CORP login type. On success, the access token is taken from the response headers,
 * and the user is routed by membership state to registration, deposit, or a success exit. onCreate
 * sets the base-class flags that make the company id mandatory and turn off QR scanning.
 */
package io.snappy.snappyrewards.activity

import android.os.Bundle
import android.widget.Toast
import cz.msebera.android.httpclient.Header
import io.snappy.common.util.ErrorREST
import io.snappy.common.util.SnappyRequestCallback
import io.snappy.common.util.Utils
import io.snappy.snappyrewards.R
import io.snappy.snappyrewards.model.EnterpriseMembershipREST
import io.snappy.snappyrewards.model.QRScanResult
import io.snappy.snappyrewards.model.RewardsUser
import io.snappy.snappyrewards.model.RewardsUserOld
import io.snappy.snappyrewards.service.SnappyRewardsRESTService
import io.snappy.snappyrewards.util.RewardsFlowUtil

class MembershipRegisterCompanyLoginActivity : RewardsMobileValidationBaseActivity() {
    override fun onSendValidation(phoneNumber: String, externalId: String?, companyId: String?) {
        showLoading()
        // A request is sent only when a company id is present.
        if (companyId != null) {
            SnappyRewardsRESTService.membershipRegisterEnterprise(
                this,
                phoneNumber,
                companyId,
                object : SnappyRequestCallback<EnterpriseMembershipREST> {

                    override fun onSuccess(
                        result: EnterpriseMembershipREST?,
                        headers: Array<Header>?,
                        statusCode: Int
                    ) {
                        hideLoading()
                        // Lets the base screen move on to code entry once the server has accepted
                        // the request.
                        onValidationSent()
                    }

                    override fun onError(error: ErrorREST) {
                        hideLoading()
                        Toast.makeText(
                            this@MembershipRegisterCompanyLoginActivity,
                            error.message,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }

                })
        }
    }

    override fun onValidationEntered(phone: String, validationCode: String, companyId: String?) {
        showLoading()
        SnappyRewardsRESTService.membershipLoginCustomer(
            this,
            phone,
            validationCode,
            companyId,
            SnappyRewardsRESTService.MembershipLoginRequest_TYPE.REGISTER_CORP,
            object : SnappyRequestCallback<RewardsUserOld> {

                override fun onSuccess(
                    user: RewardsUserOld?,
                    headers: Array<Header>?,
                    statusCode: Int
                ) {
                    hideLoading()
                    // Puts the screen back to mobile entry before routing, so it is left in that
                    // state if the login cannot go on.
                    showEnterMobileView()

                    // RewardsUserOld is passed where a RewardsUser is expected, so it must be a
                    // subtype of RewardsUser.
                    onLoginSuccess(user, headers)
                }

                override fun onError(error: ErrorREST) {
                    hideLoading()

                    Toast.makeText(
                        this@MembershipRegisterCompanyLoginActivity,
                        error.message,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }

            })
    }

    private fun onLoginSuccess(user : RewardsUser?, headers: Array<Header>?) {
        // The header name is matched without regard to case, so "Access-Token" also matches. The
        // first matching header wins.
        val authToken = headers?.firstOrNull {
            it.name.equals("access-token", true)
        }?.value

        // Both the user and the token are needed to continue. If either is missing, the result is
        // treated as a failed login.
        if (user != null && authToken != null) {
            goNext(user, authToken)
        } else {
            Toast.makeText(this, R.string.error_membership_login, Toast.LENGTH_LONG).show()
        }
    }

    private fun goNext(user : RewardsUser, authToken: String) {
        Utils.hideKeyboard(this)
        // The order of checks matters. Pending registration comes first, then an existing member
        // (YES) exits with a success message, and any other status goes to the deposit step.
        if (user.needsMembershipRegistration(store)) {
            RewardsFlowUtil.startMembershipRegisterActivity(this, flowContext, user, authToken,
                MembershipRegisterActivity.NEXT_STEP.MEMBERSHIP)
        } else if (user.memberStatus == RewardsUser.MemberStatus.YES) {
            onExitToMain(getString(R.string.membership_enterprise_registration_successful), false)
        } else {
            RewardsFlowUtil.startMembershipDepositActivity(
                this,
                flowContext,
                user,
                authToken
            )
        }
    }

    override fun onQRCodeScanned(code: QRScanResult) {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are set before super.onCreate, so they are already in place when the base class's
        // onCreate runs.
        companyIdMandatory = true
        allowScanQR = false

        super.onCreate(savedInstanceState)

        mobilePromptLabel.setText(R.string.membership_enterprise_prompt)
        companyIdContainer?.hint = getString(R.string.enterprise_id_hint)
    }

    /**
     * The base activity inflates this layout.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_membership_register_company_login
    }
}
