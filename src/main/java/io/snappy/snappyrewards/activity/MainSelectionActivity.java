/*
 * Shows the rewards home screen. The store's feature flags and settings decide which action
 * buttons exist, and each button starts its own flow with a fresh RewardsFlowContext. The buttons
 * are laid out three to a row, and an error label replaces the grid when no flag enables any of
 * them. The screen also reacts to incoming pay amounts, which arrive as new intents or as
 * notifications. It keeps a printer warning and a print-queue counter current from onResume and
 * from a "printThreadDataChange" broadcast receiver, which is registered in onCreate and released
 * in onDestroy.
 */
package io.snappy.snappyrewards.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.snappy.common.service.PrintService;
import io.snappy.common.service.print.PrintCallback;
import io.snappy.common.service.print.PrintThread;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.RewardsButtonView;

import java.util.ArrayList;
import java.util.List;

public class MainSelectionActivity extends RewardsBaseActivity {
	public static final String INTENT_PENDING_AMOUNT = "pendingAmount";
	public static final String INTENT_ON_BEHALF_OF = "onBehalfOf";
	public static final String INTENT_TOAST_MESSAGE = "toastMessage";


	TextView printerNotAvailable;
	View printQueueCountContainer;
	TextView printQueueSize;
	/**
	 * Held so onDestroy can unregister the receiver; it is set to null afterwards so a second
	 * unregister is not attempted.
	 */
	private BroadcastReceiver printThreadDataReceiver;
	RewardsApplication application;

	public static Intent getCreateIntent(Context context) {
		return new Intent(context, MainSelectionActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (RewardsApplication) getApplication();

		setContentView(R.layout.activity_main_selection);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        TextView textView1 = (TextView)findViewById(R.id.welcome_choose_label1);
        TextView textView2 = (TextView)findViewById(R.id.welcome_choose_label2);

        textView1.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        textView2.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
		// The logo is loaded only when the store uses a custom theme and has a non-empty logo URL;
		// otherwise the layout's own image stays.
		if (store != null && store.settings.rwSettings.useCustomTheme && !TextUtils.isEmpty(store.storeLogoUrl)) {
			ImageView imageView = ((ImageView) findViewById(R.id.merchant_logo));
			ImageLoader.loadImageBitMap(this, imageView, store.storeLogoUrl);
		}


		LinearLayout btnContainer = (LinearLayout) findViewById(R.id.button_container);
		// Buttons are collected here in display order, and only afterwards are they placed into
		// rows, so the grid code does not depend on which flags were set.
		List<View> buttonList = new ArrayList<>();

		if (store.features.isPaymentSupported() || store.features.guestRewardsSupported) {
            // VIP gain needs both quantity-based rewards and membership deposit support. When it
            // is true, a separate VIP pay button follows the gain button, and the gain button does
            // not use the membership label.
            boolean vipRewardGainSupported = false;
            if (store.settings.rewardsSettings.quantityBasedRewards && store.features.isMembershipDepositSupported()) {
                vipRewardGainSupported = true;
            }

            RewardsButtonView gainButton = new RewardsButtonView(this);
            // Label choice, first match wins. Membership plus guest rewards without VIP gives the
            // "with membership" text. Otherwise, deposit support without quantity-based rewards
            // gives the "no rewards" text. Anything else gives the "no membership" text. For
            // example, deposit supported and quantity-based rewards on makes VIP true, skips the
            // first case, fails the second, and lands on "no membership".
            if (store.membershipSupported && store.features.guestRewardsSupported && !vipRewardGainSupported) {
                gainButton.setText(R.string.main_selection_gain_rewards_with_membership);
            } else if (store.features.isMembershipDepositSupported() && !store.settings.rewardsSettings.quantityBasedRewards) {
                gainButton.setText(R.string.main_selection_gain_rewards_no_rewards);
            } else {
                gainButton.setText(R.string.main_selection_gain_rewards_no_membership);
            }

            gainButton.setIcon(R.drawable.gain_icon);
            gainButton.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                    getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
            gainButton.setOnClickListener(v-> RewardsFlowUtil.startPayCheckFlow(MainSelectionActivity.this, new RewardsFlowContext()));

            buttonList.add(gainButton);

			if (vipRewardGainSupported) {
                RewardsButtonView vipPayButton = new RewardsButtonView(this);
                vipPayButton.setText(R.string.main_selection_vip_pay);
                vipPayButton.setIcon(R.drawable.gain_icon);
                vipPayButton.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                        getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
                vipPayButton.setOnClickListener(v-> RewardsFlowUtil.startVIPPayFlow(MainSelectionActivity.this, new RewardsFlowContext()));

                buttonList.add(vipPayButton);
            }
		}
		if (store.features.rewardsPunchCardSupported) {
			RewardsButtonView gainButton = new RewardsButtonView(this);
			gainButton.setText(R.string.main_selection_punch_card);
			gainButton.setIcon(R.drawable.gain_icon);
			gainButton.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			gainButton.setOnClickListener(v-> RewardsFlowUtil.startPunchCardFlow(MainSelectionActivity.this, new RewardsFlowContext()));

			buttonList.add(gainButton);
		}

		// Redeem appears when any of guest rewards, punch cards or coupons is on. It is the only
		// flow here that is also handed the store.
		if (store.features.guestRewardsSupported || store.features.rewardsPunchCardSupported || store.features.couponSupported) {
			RewardsButtonView redeemButton = new RewardsButtonView(this);
			redeemButton.setText(R.string.main_selection_redeem_rewards);
			redeemButton.setIcon(R.drawable.reedeem_icon);
			redeemButton.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			redeemButton.setOnClickListener(v-> RewardsFlowUtil.startRewardsRedeemFlow(MainSelectionActivity.this,
					new RewardsFlowContext(), store));

			buttonList.add(redeemButton);
		}

		if (store.features.isMembershipDepositSupported() && !store.settings.rwSettings.disableDeposit) {

			RewardsButtonView membershipButton = new RewardsButtonView(this);
			membershipButton.setText(R.string.main_selection_membership);
			membershipButton.setIcon(R.drawable.vip);
			membershipButton.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			// With table-number prompting on, the membership flow first goes through the
			// table-number screen, and the context is marked as coming from this screen. Otherwise
			// the deposit flow starts directly.
			membershipButton.setOnClickListener(v-> {
				if (store.features.rewardsPromptForTableNumber) {
					RewardsFlowContext flowContext = new RewardsFlowContext();
					flowContext.isFromMainSelection = true;
					RewardsFlowUtil.startRewardsEnterTableNumberActivity(MainSelectionActivity.this, flowContext, RewardsEnterTableNumberActivity.NEXT_STEP.MEMBERSHIP);
				} else {
					RewardsFlowUtil.startMembershipDepositFlow(MainSelectionActivity.this, new RewardsFlowContext(), true);
				}
			});

			buttonList.add(membershipButton);
		}
		if (store.features.isSeparateMembershipRegistrationSupported()) {

			RewardsButtonView membershipRegistration = new RewardsButtonView(this);
			membershipRegistration.setText(R.string.main_selection_register_membership);
			membershipRegistration.setIcon(R.drawable.register_icon);
			membershipRegistration.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			membershipRegistration.setOnClickListener(v-> RewardsFlowUtil.startMembershipRegistrationFlow(MainSelectionActivity.this));

			buttonList.add(membershipRegistration);
		}
		if (store.features.isEnterpriseMembershipSupported()) {

			RewardsButtonView enterpriseMembershipRegistration = new RewardsButtonView(this);
			enterpriseMembershipRegistration.setText(R.string.main_selection_register_enterprise_membership);
			enterpriseMembershipRegistration.setIcon(R.drawable.register_icon);
			enterpriseMembershipRegistration.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			enterpriseMembershipRegistration.setOnClickListener(v-> RewardsFlowUtil.startEnterpriseMembershipRegistrationFlow(MainSelectionActivity.this));

			buttonList.add(enterpriseMembershipRegistration);
		}

		// The gift card button needs the guest gift card feature and must not be disabled in the
		// rewards settings; the deposit button above uses the same pattern with its own disable
		// flag.
		if (store.features.guestGiftcardSupported && !store.settings.rwSettings.disableGiftcard) {
			RewardsButtonView giftCardButton = new RewardsButtonView(this);
			giftCardButton.setText(R.string.main_selection_gift_card);
			giftCardButton.setIcon(R.drawable.gift_icon);
			giftCardButton.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			giftCardButton.setOnClickListener(v-> RewardsFlowUtil.startGiftCardFlow(MainSelectionActivity.this));

			buttonList.add(giftCardButton);


		}

		if (store.features.supportCouponSending) {

			RewardsButtonView sendCouponBtn = new RewardsButtonView(this);
			sendCouponBtn.setText(R.string.send_coupon);
			sendCouponBtn.setIcon(R.drawable.gift_icon);
			sendCouponBtn.setBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
					getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray));
			sendCouponBtn.setOnClickListener(v-> RewardsFlowUtil.startSendCouponFlow(MainSelectionActivity.this));

			buttonList.add(sendCouponBtn);

		}


		//container empty show error message
		if (buttonList.size() == 0) {
			TextView errorLabel = (TextView) findViewById(R.id.error_label);
			errorLabel.setVisibility(View.VISIBLE);
			errorLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
			btnContainer.setVisibility(View.GONE);
		} else {
			// rowCount is the number of buttons per row, not the number of rows.
			final int rowCount = 3;
			int margin = getResources().getDimensionPixelSize(R.dimen.rewards_medium_padding);
			// i only advances inside the inner loop when a real button is placed, so the outer
			// loop makes ceil(n/3) rows. With 5 buttons, row one holds buttons 0 to 2, and row two
			// holds buttons 3 and 4 plus one filler view, after which i is 5 and the loop ends.
			for (int i = 0; i < buttonList.size(); ) {
				LinearLayout row = new LinearLayout(this);
				row.setClipToPadding(false);
				row.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Each row gets a top margin of the medium padding, which also separates the first
				// row from whatever sits above the container.
				linearLayoutParams.setMargins(0, margin, 0, 0);
				btnContainer.addView(row, linearLayoutParams);
				for (int j = 0; j < rowCount; j++) {
					View button;
					if (i < buttonList.size()) {
						button = buttonList.get(i++);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						params.weight = 1;
					} else {
						// empty filler keeps the last row's buttons at equal width
						button = new View(this);
					}
					// Every cell has zero width and weight 1, so the three cells split the row
					// equally. Cells after the first get a left margin, which puts the gap between
					// cells and not on the row's outer edges.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.weight = 1;
					if (j != 0)
						params.setMargins(margin, 0, 0, 0);
					row.addView(button, params);
				}
			}
		}

		Button memberStatusBtn = ((Button) findViewById(R.id.check_membership_status));
		// The status check button is shown when either membership checks or physical gift cards
		// are supported, since the check screen handles both.
		memberStatusBtn.setVisibility((store.features.membershipCheckSupported ||
				store.features.physicalGiftcardSupported) ? Button.VISIBLE : View.GONE);
		memberStatusBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
				getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
		memberStatusBtn.setOnClickListener((View.OnClickListener) v-> RewardsFlowUtil.startMembershipCheckFlow(MainSelectionActivity.this));

		Button migrateMemberBtn = ((Button) findViewById(R.id.migrate_membership));
		// Migration needs both the migration feature and store-level membership support.
		migrateMemberBtn.setVisibility(store.features.membershipMigrationSupported && store.membershipSupported ? Button.VISIBLE : View.GONE);
		migrateMemberBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
				getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
		migrateMemberBtn.setOnClickListener((View.OnClickListener) v-> RewardsFlowUtil.startMembershipMigrateFlow(MainSelectionActivity.this));

		// This button's visibility is not changed here, so it always shows as the layout defines
		// it.
		Button transactionListBtn = ((Button) findViewById(R.id.rewards_summary));
		transactionListBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
				getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
		transactionListBtn.setOnClickListener((View.OnClickListener) v-> RewardsFlowUtil.startRewardsSummaryFlow(MainSelectionActivity.this));

		// Staff-facing mode opens settings directly. Otherwise the operator password prompt runs,
		// and onActivityResult handles the result.
		findViewById(R.id.setting).setOnClickListener(v -> {
			if (store.features.rewardsStaffFacingMode) {
				onPasswordConfirmed();
			} else {
				RewardsUtil.showOperatorPasswordPrompt(this, null, true, RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD);
			}
		});
		// Topic registration runs only when Play Services are available; otherwise the user sees a
		// long toast and no registration is attempted.
		if (Utils.checkPlayServices(this)) {
			List<String> list = new ArrayList<>();
			((RewardsApplication)getApplication()).registerTopics();


		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.gcm_subscribe_error), Toast.LENGTH_LONG).show();
		}

		printerNotAvailable = (TextView)findViewById(R.id.printer_disconnected);
		printQueueCountContainer = (View)findViewById(R.id.print_count_container);
		printQueueSize = (TextView)findViewById(R.id.print_queue_size);

		IntentFilter filter = new IntentFilter();
		filter.addAction("printThreadDataChange");
		// The printer status is re-queried only while the warning is visible, so a broadcast can
		// clear a shown warning but never raises a new one. The queue count is refreshed on every
		// broadcast.
		printThreadDataReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (printerNotAvailable.getVisibility() == View.VISIBLE) {
					updatePrinterStatus();
				}
				updatePrintQueue();
			}
		};
		// From API 33 a receiver flag is required when registering, and this passes
		// RECEIVER_EXPORTED. Older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(printThreadDataReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(printThreadDataReceiver, filter);
		}

		// A toast message passed in the launching intent is shown once on creation; onNewIntent
		// repeats this for later intents.
		String toastMessage = getIntent().getStringExtra(INTENT_TOAST_MESSAGE);
		if (toastMessage != null) {
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}



	@Override
	public void onBackPressed() {
		//nothing, even if we press back we should stay here
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing extra reads as 0.0, so no flow starts unless a positive amount is sent.
		double pendingAmount = intent.getDoubleExtra(INTENT_PENDING_AMOUNT, 0.0d);
		RewardsFlowContext flowContext = new RewardsFlowContext();
		flowContext.onBehalfOf = intent.getStringExtra(INTENT_ON_BEHALF_OF);
		// Membership deposit takes priority over guest rewards for a pending amount. If neither is
		// supported, the amount is dropped without notice.
		if (pendingAmount > 0) {
			if (store.features.isMembershipDepositSupported()){
				RewardsFlowUtil.startMembershipSelectionActivity(MainSelectionActivity.this, flowContext, pendingAmount);
			} else if (store.features.guestRewardsSupported) {
				RewardsFlowUtil.startRewardGainFlow(MainSelectionActivity.this, flowContext, pendingAmount, null, null);
			}
		}

		String toastMessage = intent.getStringExtra(INTENT_TOAST_MESSAGE);
		if (toastMessage != null) {
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}



	@Override
	public boolean handleNotification(String action, Intent intent) {
		// The amount arrives as a string in the "data" bundle. For example, "12.50" parses to 12.5
		// and starts a flow, while "abc" or a missing value leaves 0.0 and starts nothing.
		if ("externalPayAmountNotification".equals(action)) {
			final Bundle data = intent.getBundleExtra("data");
			String amountS = data.getString("amount");
			double amount = 0.0d;
			if (amountS != null) {
				try {
					amount = Double.parseDouble(amountS);
				} catch (NumberFormatException e) {
					// malformed amount is treated as no amount
				}
			}
			if (amount > 0) {
				RewardsFlowContext flowContext = new RewardsFlowContext();
				flowContext.onBehalfOf = data.getString(INTENT_ON_BEHALF_OF);
				if (store.features.isMembershipDepositSupported()){
					RewardsFlowUtil.startMembershipSelectionActivity(this, flowContext, amount);
				} else if (store.features.guestRewardsSupported) {
					RewardsFlowUtil.startRewardGainFlow(this, flowContext, amount, null, null);
				}
			}
			// The notification counts as handled whether or not a flow was started, so super never
			// sees this action.
			return true;
		}
		return super.handleNotification(action, intent);
	}

	@Override
	protected void onResume() {
		// Both indicators are refreshed on every resume, because the printer and the queue may
		// have changed while another screen was in front.
		super.onResume();
		updatePrinterStatus();
		updatePrintQueue();
	}

	/**
	 * The queue counter is hidden when no print thread exists or its task list is empty, and
	 * otherwise it shows the task count.
	 */
	private void updatePrintQueue() {
		PrintThread printThread = application.getPrintThread();
		if (printThread != null) {
			int size = printThread.getPrintTasks().size();
			if (size > 0) {
				printQueueCountContainer.setVisibility(View.VISIBLE);
				printQueueSize.setText(Integer.toString(size));
			} else {
				printQueueCountContainer.setVisibility(View.GONE);
			}
		} else {
			printQueueCountContainer.setVisibility(View.GONE);
		}
	}

	private void updatePrinterStatus() {
		// Stores without guest rewards printing never query the printer, so the warning keeps its
		// layout default.
		if (store.features.guestRewardsPrintSupported) {
			PrintService.getPrinterStatus(this, new PrintCallback() {
				@Override
				public void onSuccess() {
					// The callback may arrive late, and it changes the view only while
					// isInitialized is true.
					if (!isInitialized) return;
					printerNotAvailable.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onError(String msg) {
					if (!isInitialized) return;
					printerNotAvailable.setText(msg);
					printerNotAvailable.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		if (printThreadDataReceiver != null) {
			unregisterReceiver(printThreadDataReceiver);
			printThreadDataReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Both settings routes end here: directly in staff-facing mode, or after an OK result from the
	 * password prompt.
	 */
	private void onPasswordConfirmed() {
		popupSettingDialog(findViewById(R.id.setting));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the code passed to showOperatorPasswordPrompt. It is consumed here and never
		// passed to super, and results other than OK are ignored.
		if (requestCode == RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD) {
			if (resultCode == RESULT_OK)
				onPasswordConfirmed();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
