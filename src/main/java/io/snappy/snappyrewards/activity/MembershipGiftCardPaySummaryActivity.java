/*
 * Shows a payment summary for paying a bill with a membership gift card, then sends the payment.
 * It shows the bill amount from the flow context and the card balance. The pay button either pays
 * right away with no tip, when the store has no tips, or opens MembershipPayChooseTipActivity for
 * a result. onActivityResult passes the chosen tip to tryToPay, which asks for confirmation when
 * the balance falls short and then calls doPay. doPay sends the total in cents, prints a receipt
 * on success and moves on to the done screen.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.Tip;
import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.MembershipGiftCardPayRequest;
import io.snappy.snappyrewards.model.MembershipGiftCardPayResponse;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.GiftcardPrintInfo;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.math.BigDecimal;

public class MembershipGiftCardPaySummaryActivity extends RewardsBaseActivity {

	private RewardsFlowContext flowContext;
	private GiftCardREST giftCard;
	private Button payBtn;

	/**
	 * Intent key for the Parcelable GiftCardREST read in onCreate. Together with the "flowContext"
	 * extra it is required, or the screen aborts.
	 */
	public static final String INTENT_GIFTCARD = "giftCard";

	/**
	 * Request code for the tip chooser. onActivityResult handles it here and hands every other
	 * code to super.
	 */
	public static final int INTENT_REQUEST_CODE_TIP = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		flowContext = getIntent().getParcelableExtra("flowContext");
		giftCard = getIntent().getParcelableExtra(INTENT_GIFTCARD);

		// Both extras are required. The early return comes before setContentView, so no views or
		// pay button are set up after the critical error.
		if (flowContext == null || giftCard == null) {
			RewardsUtil.handleCriticalError(this, null);
			return;
		}

		setContentView(R.layout.activity_membership_giftcard_pay_summary);

		View decor = getWindow().getDecorView();
		decor.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

		((LinearLayout) findViewById(R.id.linear_layout)).setBackgroundColor(getResources()
				.getColor(R.color.super_light_grey_bg_color));

		// bill amount
		TextView billAmountLabel = (TextView) findViewById(R.id.membership_bill_amount_label);
		billAmountLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
		TextView billAmount = (TextView) findViewById(R.id.membership_bill_amount);
		billAmount.setText(Utils.getCurrencyString(flowContext.totalBillAmount,
				Utils.getLocaleFromString(store.getLocale())));
		billAmount.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

		payBtn = (Button) findViewById(R.id.membership_pay);

		Drawable payButtonBg = UIUtils.getButtonBackground(getResources().getColor(
				R.color.rewards_button_backgroundStart), getResources().getColor(
				R.color.rewards_button_backgroundEnd), getResources().getColor(
				R.color.SnappyDefaultThemeLightGray));
		payBtn.setBackground(payButtonBg);
		// With no store tips the bill is paid with a zero tip. Otherwise the bill amount is passed
		// to the tip chooser, whose result arrives in onActivityResult.
		payBtn.setOnClickListener(v -> {
			Tip[] storeTips = store.getTips();
			if (storeTips == null || storeTips.length == 0) {
				tryToPay(flowContext.totalBillAmount, 0);
			} else {
				Intent it = new Intent(this, MembershipPayChooseTipActivity.class);
				it.putExtra(MembershipPayChooseTipActivity.INTENT_SPENT_AMOUNT, flowContext.totalBillAmount);
				startActivityForResult(it, INTENT_REQUEST_CODE_TIP);
			}
		});

		// Fills in the balance and sets the pay button's enabled state. The bill amount text is
		// also written again there.
		updateView(giftCard);
	}

	/**
	 * Entry point for a payment from both the button and the tip result. It guards against a
	 * missing card and decides whether a partial payment needs confirming first.
	 */
	private void tryToPay(final double billAmount, double tips) {
		if (giftCard == null) {
			UIUtils.showTapToDismissSnackbar(this, rootView, "Unable to determine giftcard for payment",
					R.color.snack_bar_failure_color);
			return;
		}
		// Example: balance 20, bill 18 and tip 3 gives 21 > 20, so a confirmation dialog appears.
		// In that case doPay runs only from the dialog's confirm listener, since no listener is
		// given for the other choice.
		if (giftCard.amount < billAmount + tips) {
			// allow partial pay
			UIUtils.showConfirmation(this, getString(R.string.partial_pay_body),
					getString(R.string.partial_pay_title), (dialog, which) -> doPay(billAmount, tips), null);
		} else {
			doPay(billAmount, tips);
		}
	}

	/**
	 * Builds the request from the bill plus tip and the card's physical number. It sends the
	 * request and hides the loading indicator in either callback.
	 */
	private void doPay(double billAmount_orig, final double tipAmount) {
		showLoading();

		MembershipGiftCardPayRequest request = new MembershipGiftCardPayRequest();
		double amt = billAmount_orig + tipAmount;

		// The server takes whole cents, so the amount is scaled by 100 and rounded. For example,
		// 18.50 + 2.00 = 20.50 becomes 2050.
		request.amount = Math.round(amt * 100);
		request.physicalCardNo = giftCard.physicalCardNo;

		SnappyRewardsRESTService.giftCardPay(this, request,
				new SnappyRequestCallback<MembershipGiftCardPayResponse>() {

					@Override
					public void onSuccess(MembershipGiftCardPayResponse payResponse, Header[] allHeaders, int status) {
						// The response can arrive after the activity is gone. Touching views then
						// is skipped.
						if (isDestroyed()) {
							return;
						}
						hideLoading();
						if (payResponse == null) {
							UIUtils.showTapToDismissSnackbar(MembershipGiftCardPaySummaryActivity.this, rootView,
									"Response is invalid", R.color.snack_bar_failure_color);
							return;
						}
						if (payResponse.data == null) {
							UIUtils.showTapToDismissSnackbar(MembershipGiftCardPaySummaryActivity.this, rootView,
									"Response does not have a valid transaction", R.color.snack_bar_failure_color);
							return;
						}


						//Print Start
						GiftcardPrintInfo printObj = new GiftcardPrintInfo(store, getString(R.string.giftcard_payment_print), giftCard, BigDecimal.valueOf(payResponse.data.amountPaid).movePointLeft(2).doubleValue(), BigDecimal.valueOf(payResponse.data.balance).movePointLeft(2).doubleValue());
						// The print info gets amountPaid and balance converted from cents with
						// movePointLeft(2), so 2050 becomes 20.5. The application's print thread
						// queues the task when it exists; otherwise the print is sent directly.
						RewardsApplication app = (RewardsApplication) getApplication();
						if (app != null && app.getPrintThread() != null) {
							app.getPrintThread().addPrintTask(printObj);
						} else {
							// Both callbacks are empty, so a print result never affects
							// navigation. The flow continues to the done screen either way.
							PrintService.print(MembershipGiftCardPaySummaryActivity.this, printObj, new PrintCallback() {
								@Override
								public void onSuccess() {
								}

								@Override
								public void onError(String error) {
								}
							});
						}
						//Print End

						RewardsFlowUtil.startMembershipGiftCardPayDoneActivity(MembershipGiftCardPaySummaryActivity.this,
								tipAmount, flowContext, payResponse.data);
					}

					@Override
					public void onError(ErrorREST err) {
						if (isDestroyed()) {
							return;
						}
						hideLoading();
						// Shows the server error and leaves the user on this screen to retry.
						UIUtils.showTapToDismissSnackbar(MembershipGiftCardPaySummaryActivity.this, rootView,
								err.getMessage(), R.color.snack_bar_failure_color);
					}
				});
	}

	/**
	 * When the store has a custom membership name, the label uses its translation and the balance
	 * is shown as a plain number with no decimals (125.6 shows as "126"). Otherwise the balance is
	 * formatted as currency in the store locale.
	 */
	private void updateView(GiftCardREST giftCard) {
		TextView balanceLabel = (TextView) findViewById(R.id.membership_balance_label);
		TextView balance = (TextView) findViewById(R.id.membership_balance);

		balanceLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
		balance.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

		if (store.settings.membershipSettings.customMembershipName != null) {
			balanceLabel.setText(getString(R.string.custom_membership_balance, RewardsUtil.getTranslationString(
					store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null)));
			balance.setText(String.format("%.0f", giftCard.amount));
		} else {
			balanceLabel.setText(getString(R.string.membership_balance));
			balance.setText(Utils.getCurrencyString(giftCard.amount, Utils.getLocaleFromString(store.getLocale())));

		}

		((TextView) findViewById(R.id.membership_bill_amount)).setText(Utils.getCurrencyString(
				flowContext.totalBillAmount, Utils.getLocaleFromString(store.getLocale())));

		// Disabled only when the balance is exactly zero.
		payBtn.setEnabled(giftCard.amount != 0);
	}

	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_REQUEST_CODE_TIP) {
			// A cancelled chooser or missing data does nothing, and the summary stays open.
			if ((resultCode == Activity.RESULT_OK) && (data != null)) {
				double tipAmount = data.getDoubleExtra(MembershipPayChooseTipActivity.INTENT_RESULT_TIP_AMOUNT, 0);
				tryToPay(flowContext.totalBillAmount, tipAmount);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
