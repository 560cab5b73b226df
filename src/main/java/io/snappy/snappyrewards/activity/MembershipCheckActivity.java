/*
 * Looks up a customer from an entered phone number or a scanned card and opens the membership
 * result screen. Entry-based lookups go through getCustomerDetailsByTelephone. Scans are split by
 * QRScanResult subtype: gift card codes go to the gift card info screen, membership card numbers
 * go to a card-number lookup, and other types get an "unsupported" snackbar. Both customer lookups
 * treat a 404 as "no such customer" and still call showNext with null, while other errors are
 * shown as a message.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.QRScanResult;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

public class MembershipCheckActivity extends RewardsMobileValidationBaseActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_membership_check;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		store = SnappySingleton.getStore();
		// Scanning is offered only when physical gift cards or physical membership cards are
		// supported. The store and both scan flags are assigned before super.onCreate runs, and
		// the prompt text is set only after it returns.
		allowScanQR = store.features.physicalGiftcardSupported || store.features.membershipPhysicalCardSupported;
		allowGiftCardQR = true;
		super.onCreate(savedInstanceState);
		mobilePromptLabel.setText(R.string.membership_check_mobile_prompt);
	}

	@Override
	protected String getScanLabel(Context context) {
		// The gift card label is used only when physical gift cards are supported and physical
		// membership cards are not; every other combination gets the membership card label.
		return store.features.physicalGiftcardSupported && !store.features.membershipPhysicalCardSupported ? context.getString(R.string.scan_giftcard_label) : context.getString(R.string.scan_membership_card_label);
	}

	@Override
	protected void onValidationEntered(String phoneCc, String phone, String cardNo) {

	}

	@Override
	protected void onSendValidation(String phoneCc, String phone,  String cardNo) {
		showLoading();
		SnappyRewardsRESTService.getCustomerDetailsByTelephone(
				this,
				phoneCc, cardNo,
				new SnappyRequestCallback<CustomerCenterREST>() {
					@Override
					public void onSuccess(CustomerCenterREST result, Header[] headers, int statusCode) {
						hideLoading();
						if (result != null) {
							showNext(result);
						} else {
							Toast.makeText(MembershipCheckActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onError(ErrorREST error) {
						hideLoading();
						// A 404 means no customer exists, so the next screen still opens, with a
						// null result. Other errors stay on this screen and show a toast.
						if (error.statusCode == 404) {
							showNext(null);
						} else {
							Toast.makeText(MembershipCheckActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
						}
					}
				});

	}

	/**
	 * The mobile number shown next comes from the entry field. If the field is empty, for example
	 * after a card scan, it falls back to the customer's telephone. A null customer is passed on
	 * as checkResult for the next screen to handle.
	 */
	private void showNext(CustomerCenterREST customer) {
		final Intent intent = new Intent(this, MembershipCheckDoneActivity.class);
		String mobileNo = phoneField.getFormattedTelephone();
		if (TextUtils.isEmpty(mobileNo) && customer != null) {
			mobileNo = customer.telephone;
		}
		intent.putExtra("mobileNumber", mobileNo);
		if (companyId != null) {
			intent.putExtra("companyId", companyId.getText().toString());
		}
		intent.putExtra("checkResult", customer);
		startActivity(intent);
	}

	@Override
	protected void onQRCodeScanned(QRScanResult qrScanResult) {
		if (qrScanResult instanceof QRScanResult.GiftCardQRResult) {
			String giftCardCode = ((QRScanResult.GiftCardQRResult) qrScanResult).code;
			showLoading();
			SnappyRewardsRESTService.giftCardGetInfo(this, null, giftCardCode, new SnappyRequestCallback<GiftCardREST>() {
				@Override
				public void onSuccess(GiftCardREST result, Header[] headers, int statusCode) {
					// The activity may be gone by the time the response arrives, so nothing is
					// touched after destruction.
					if (isDestroyed()) return;
					hideLoading();
					// A successful response with a null body does nothing beyond hiding the
					// loading indicator.
					if (result != null) {
						startActivity(GiftCardCheckActivity.getCreateIntent(MembershipCheckActivity.this, result));
					}
				}

				@Override
				public void onError(ErrorREST error) {
					if (isDestroyed()) return;
					hideLoading();
					if (error.statusCode == 404) {
						Toast.makeText(MembershipCheckActivity.this, R.string.gift_card_not_found, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MembershipCheckActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		} else if (qrScanResult instanceof QRScanResult.MembershipCardQRResult) {
			String cardNo = ((QRScanResult.MembershipCardQRResult) qrScanResult).cardNo;
			showLoading();
			// Card scans look up by card number and report failures with a tap-to-dismiss snackbar
			// instead of a toast. Otherwise they follow the same 404 rule as the phone path.
			SnappyRewardsRESTService.getCustomerDetailsByCardNo(
					this,
					cardNo, null,
					new SnappyRequestCallback<CustomerCenterREST>() {
						@Override
						public void onSuccess(CustomerCenterREST result, Header[] headers, int statusCode) {
							if (isDestroyed()) return;
							hideLoading();
							if (result != null) {
								showNext(result);
							} else {
								UIUtils.showTapToDismissSnackbar(MembershipCheckActivity.this, rootView, R.string.unknown_error, R.color.snack_bar_failure_color);
							}
						}

						@Override
						public void onError(ErrorREST error) {
							if (isDestroyed()) return;
							hideLoading();
							if (error.statusCode == 404) {
								showNext(null);
							} else {
								UIUtils.showTapToDismissSnackbar(MembershipCheckActivity.this, rootView, error.getMessage(), R.color.snack_bar_failure_color);
							}
						}
					});
		} else {
			UIUtils.showTapToDismissSnackbar(this, rootView, R.string.card_type_not_supported, R.color.snack_bar_failure_color);
		}
	}


}
