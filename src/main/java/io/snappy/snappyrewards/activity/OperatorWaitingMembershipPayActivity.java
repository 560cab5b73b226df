/*
 * Shows an operator screen while a checked-in customer's membership payment is pending. It closes
 * with RESULT_OK once the payment is cancelled, approved by the operator, or reported as finished.
 * The customer id comes from the RewardsFlowContext passed in the intent, and each button sends
 * one REST request through SnappyRewardsRESTService. A manual refresh and the
 * customerApproveMembershipPayNotification both go through getCustomerInfo, which closes the
 * screen only after the server reports the pending payment as finished.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CustomerApproveMembershipPayRequest;
import io.snappy.snappyrewards.model.OperatorCancelMembershipPayRequest;
import io.snappy.snappyrewards.model.RWCheckedInUser;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;

public class OperatorWaitingMembershipPayActivity extends OperatorBaseActivity {

	MaterialButton refreshBtn;
	Button cancelBtn,proceedAnywayBtn;
	RewardsFlowContext flowContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_operator_waiting_membership_pay);

		// Every request below needs this context; without it the screen stops here, before any
		// click listener is set, so no handler can run with a null context.
		flowContext = getIntent().getParcelableExtra("flowContext");

		if (flowContext == null) {
			RewardsUtil.handleCriticalError(this);
			return;
		}

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

		cancelBtn = findViewById(R.id.cancel_btn);
		refreshBtn = findViewById(R.id.refresh_btn);

		refreshBtn.
				setBackground(UIUtils.
						getButtonBackground(
								getResources().getColor(R.color.rewards_button_backgroundStart),
								getResources().getColor(R.color.rewards_button_backgroundEnd),
								getResources().getColor(R.color.SnappyDefaultThemeLightGray))
				);

		proceedAnywayBtn = findViewById(R.id.proceed_btn);

		proceedAnywayBtn.
				setBackground(UIUtils.
						getButtonBackground(
								getResources().getColor(R.color.rewards_button_backgroundStart),
								getResources().getColor(R.color.rewards_button_backgroundEnd),
								getResources().getColor(R.color.SnappyDefaultThemeLightGray))
				);

		cancelBtn.setOnClickListener((v) -> {

			OperatorCancelMembershipPayRequest req = new OperatorCancelMembershipPayRequest();
			req.customerId = flowContext.getCheckedInCustomerId();

			SnappyRewardsRESTService.cancelMembershipPayment(this, req, new SnappyRequestCallback<Void>() {
				@Override
				public void onSuccess(Void response, Header[] headers, int statusCode) {

					// Callbacks run after the request completes; when the inherited isInitialized
					// flag is false they return without setting a result or touching the UI.
					if (!isInitialized) {
						return;
					}

					// RESULT_OK tells the caller the waiting step is over; a cancelled payment
					// reports the same code as an approved one.
					setResult(Activity.RESULT_OK);
					finish();
				}

				@Override
				public void onError(ErrorREST error) {

					if (!isInitialized) {
						return;
					}

					// On failure the screen stays open, so the operator can retry or choose
					// another button.
					Toast.makeText(OperatorWaitingMembershipPayActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
				}
			});

		});

		refreshBtn.setOnClickListener((v) -> {

			getCustomerInfo();

		});

		proceedAnywayBtn.setOnClickListener((v) -> {

			// The approval request is built and sent only inside the confirm callback of this
			// dialog.
			Utils.showConfirmationDialog(this,
					getString(R.string.membership_pay_proceed_title),
					getString(R.string.membership_pay_proceed),
					() -> {

						CustomerApproveMembershipPayRequest req = new CustomerApproveMembershipPayRequest();
						// An operator-side approval always carries a zero tip and sets
						// fromOperator to true.
						req.tip = 0L;
						req.fromOperator = true;
						req.customerId = flowContext.getCheckedInCustomerId();

						SnappyRewardsRESTService.approveMembershipPayment(this, req, new SnappyRequestCallback<Void>() {
							@Override
							public void onSuccess(Void response, Header[] headers, int statusCode) {

								if (!isInitialized) {
									return;
								}

								setResult(Activity.RESULT_OK);
								finish();
							}

							@Override
							public void onError(ErrorREST error) {

								if (!isInitialized) {
									return;
								}

								Toast.makeText(OperatorWaitingMembershipPayActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
							}
						});

					});

		});

		// Check if Google Play Services is installed on Device
		if (Utils.checkPlayServices(this)) {
			((RewardsApplication) getApplication()).registerTopics();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.gcm_subscribe_error), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, not just in onCreate, so returning to this screen applies
		// false for both back and exit visibility again.
		setBackAndExitVisibility(false,false);
	}

	private void getCustomerInfo() {

		// Both callbacks hide the loading view, except when isInitialized is false and they return
		// early.
		showLoading();

		SnappyRewardsRESTService.getCheckedInCustomer(this, flowContext.getCheckedInCustomerId(), false, new SnappyRequestCallback<RWCheckedInUser>() {
			@Override
			public void onSuccess(RWCheckedInUser checkedInUser, Header[] headers, int statusCode) {

				if (!isInitialized) {
					return;
				}

				hideLoading();

				// Only a finished pending payment ends the screen; a null user, no pending payment
				// or an unfinished one leaves it waiting with no message.
				if (checkedInUser != null && checkedInUser.user != null && checkedInUser.user.pendingPayment != null && checkedInUser.user.pendingPayment.isFinished()) {

					// The tip is held in hundredths of the currency unit, so a tip of 250 is
					// passed as 2.5 and formatted as currency for the store's locale.
					Utils.showOkDialog(OperatorWaitingMembershipPayActivity.this,
							getString(R.string.membership_pay_proceed_title),
							getString(R.string.two_tablet_membership_pay_success,
									Utils.getCurrencyString(checkedInUser.user.pendingPayment.tip / 100.0, Utils.getLocaleFromString(store.getLocale()))),
							() -> {

								// The result is set and the screen closed only after the operator
								// dismisses the dialog.
								setResult(Activity.RESULT_OK);
								finish();
							});

				}

			}

			@Override
			public void onError(ErrorREST error) {

				if (!isInitialized) {
					return;
				}

				hideLoading();

				Toast.makeText(OperatorWaitingMembershipPayActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});

	}

	@Override
	public List<String> getNotificationList() {

		List<String> lst = new ArrayList<>();

		// This name must match the one checked in handleNotification, which refreshes the customer
		// when it arrives.
		lst.add("customerApproveMembershipPayNotification");

		return lst;
	}

	@Override
	protected void onCustomerCheckIn() {
	}

	@Override
	public boolean handleNotification(String notification, Intent data) {

		if ("customerApproveMembershipPayNotification".equals(notification)) {

			// The intent data is not read; the payment state is fetched again and the finished
			// check in getCustomerInfo decides whether to close.
			getCustomerInfo();

			return true;
		}

		// Any other notification falls through to the base class handling.
		return super.handleNotification(notification, data);
	}
}
