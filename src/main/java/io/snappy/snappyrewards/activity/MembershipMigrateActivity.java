/*
 * Migrates an existing member by validating a mobile number together with a member external ID,
 * built on the mobile-validation base screen. A validation code is requested first. Entering it
 * calls the login service with the MIGRATE type. The access token comes from the response headers.
 * With both a user and a token, goNext routes to membership registration or straight to deposit;
 * otherwise an error toast is shown.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.model.RewardsUserOld;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;

public class MembershipMigrateActivity extends RewardsMobileValidationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These flags are assigned before super.onCreate, so they are already set while the base
		// class's onCreate runs.
		hasExternalId = true;
		allowScanQR = false;

		super.onCreate(savedInstanceState);
		mobilePromptLabel.setText(R.string.membership_migrate_mobile_prompt);
	}

	@Override
	protected void onQRCodeScanned(QRScanResult qrCode) {
		// QR scanning is disabled for this screen
	}

	@Override
	protected void onSendValidation(String mobileNumber, String memberExternalId, String extra) {
		// A missing external ID stops the flow with a toast before any request or loading
		// indicator.
		if (memberExternalId == null) {
			Toast.makeText(this, R.string.error_external_id, Toast.LENGTH_LONG).show();
			return;
		}
		showLoading();
		SnappyRewardsRESTService.membershipMigrateSendValidationCode(this, memberExternalId,
				mobileNumber, new SnappyRequestCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean object, Header[] allHeaders, int status) {
						hideLoading();
						onValidationSent();
					}

					@Override
					public void onError(ErrorREST err) {
						hideLoading();
						Toast.makeText(MembershipMigrateActivity.this, err.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	protected void onValidationEntered(String mobileNumber, String validationCode, String memberExternalId) {
		// This check reads the externalId field, while the login request sends the
		// memberExternalId parameter.
		if (externalId == null) {
			Toast.makeText(this, R.string.error_external_id, Toast.LENGTH_LONG).show();
			return;
		}
		showLoading();
		SnappyRewardsRESTService.membershipLoginCustomer(this, mobileNumber, validationCode,
				memberExternalId, SnappyRewardsRESTService.MembershipLoginRequest_TYPE.MIGRATE,
				new SnappyRequestCallback<RewardsUserOld>() {

					@Override
					public void onSuccess(RewardsUserOld user, Header[] allHeaders, int status) {
						hideLoading();
						// The screen goes back to mobile entry before onLoginSuccess decides where
						// to navigate.
						showEnterMobileView();
						onLoginSuccess(user, allHeaders);
					}

					@Override
					public void onError(ErrorREST err) {
						hideLoading();
						Toast.makeText(MembershipMigrateActivity.this, err.getMessage(), Toast.LENGTH_LONG).show();

					}

				});
	}

	/**
	 * Searches the headers case-insensitively for "access-token" and takes the first match. Null
	 * headers or no match leave the token null, which leads to the error toast.
	 */
	private void onLoginSuccess(RewardsUser user, Header[] allHeaders) {
		String apiToken = null;
		if (allHeaders != null) {
			for (Header header : allHeaders) {
				if ("access-token".equalsIgnoreCase(header.getName())) {
					apiToken = header.getValue();
					break;
				}
			}
		}

		if (user != null && apiToken != null) {
			// got a user and api token. need membership name-email?
			goNext(user, apiToken);
		} else {
			Toast.makeText(this, R.string.error_membership_migrate, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hides the keyboard before leaving. needsMembershipRegistration(store) decides whether the
	 * registration step comes before deposit.
	 */
	private void goNext(RewardsUser user, String apiToken) {
		Utils.hideKeyboard(this);
		if (user.needsMembershipRegistration(store)) {
			// need membership name-email
			RewardsFlowUtil.startMembershipRegisterActivity(this, flowContext, user, apiToken,
					MembershipRegisterActivity.NEXT_STEP.MEMBERSHIP);
		} else {
			// skip to deposit
			RewardsFlowUtil.startMembershipDepositActivity(this, flowContext, user, apiToken);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_membership_migrate;
	}
}
