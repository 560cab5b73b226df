/*
 * Lets a checked-in customer pick an amount and then either buy a digital gift card or deposit
 * into a membership wallet, depending on the purchase type passed in the intent. onCreate wires
 * the views and fetches a type-specific customization from the REST service. The matching
 * loadCustomization overload builds preset amount buttons in two columns, shows or hides a
 * free-form amount field and, for deposits, fills a bonus table. The selected preset is held in
 * checkedButton, which the custom field's watcher clears; doNext reads whichever source is set,
 * parses it with the store locale's currency format and posts a request in cents. An idle handler,
 * reset on every interaction, opens a countdown screen after 40 seconds and signs out unless that
 * screen is cancelled.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.Store;
import io.snappy.common.util.CurrencyTextWatcher;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CustomerPurchaseRequest;
import io.snappy.snappyrewards.model.DepositBonus;
import io.snappy.snappyrewards.model.DepositCustomizationResponse;
import io.snappy.snappyrewards.model.GiftcardSelfcareCustomization;
import io.snappy.snappyrewards.model.RewardsCheckinResponse;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for handling the UI and logic for a customer to either:
 * 1. Purchase a digital gift card
 * 2. Make a deposit into their membership wallet
 */
public class CustomerPurchaseCustomizationActivity extends RewardsBaseActivity {
	/**
	 * Intent extra key holding a PURCHASE_TYPE as a Serializable. If neither value is set, no
	 * customization is fetched and doNext does nothing.
	 */
	public static final String INTENT_ARG_REWARDS_PURCHASE_TYPE = "rewardsType";

	public enum PURCHASE_TYPE { GIFT_CARD, MEMBERSHIP_DEPOSIT }

	/**
	 * Read from the "checkedInUser" extra. Its name and telephone go into purchase requests, and
	 * it is forwarded to the end screen.
	 */
	RewardsCheckinResponse user;
	PURCHASE_TYPE type;

	LinearLayout leftAmountBtnGroup;
	LinearLayout rightAmountBtnGroup;
	TextView customAmountLabel;
	TextInputEditText customAmountField;

	LinearLayout bonusContainer;
	LinearLayout bonusTable;
	TextView range;
	TextView bonusCash;
	TextView bonusPoints;

	MaterialCheckBox emailCheckBox;
	TextInputLayout emailLayout;
	TextInputEditText emailField;

	/**
	 * Preset amount button currently selected, or null when the custom field is the amount source.
	 * Both purchase methods read this button's label first.
	 */
	MaterialButton checkedButton;
	/**
	 * Buttons built by loadCustomization, left column first and then right column. The list is
	 * rebuilt each time presets are loaded.
	 */
	List<MaterialButton> buttonList;

	/**
	 * Null after clearTimer, which makes resetIdleTimer a no-op until initIdleHandler runs again.
	 */
	Handler idleHandler;
	Runnable idleRunnable;
	Button continueBtn;

	/**
	 * Supplies minAmount and maxAmount for the gift card range check. It is set only when the
	 * response has at least one preset amount.
	 */
	GiftcardSelfcareCustomization giftCardCustomization;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_purchase_customization);
		getWindow()
				.getDecorView()
				.setBackgroundColor(getResources().
						getColor(R.color.SnappyDefaultThemeBackground));

		user = getIntent().getParcelableExtra("checkedInUser");
		type = (PURCHASE_TYPE) getIntent().getSerializableExtra(INTENT_ARG_REWARDS_PURCHASE_TYPE);

		// Initialize page title
		TextView titleLabel1 = (TextView) findViewById(R.id.title_label1);
		TextView titleLabel2 = (TextView) findViewById(R.id.title_label2);
		titleLabel1.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
		titleLabel2.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

		// Initialize email checkbox and field
		emailCheckBox = (MaterialCheckBox) findViewById(R.id.email_checkbox);
		emailLayout = (TextInputLayout) findViewById(R.id.email_input_layout);
		emailField = (TextInputEditText) findViewById(R.id.email_field);
		emailCheckBox.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
		emailCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
			emailLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		});
		emailField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

		// Initialize custom amounts views
		leftAmountBtnGroup = (LinearLayout) findViewById(R.id.left_column_buttons);
		rightAmountBtnGroup = (LinearLayout) findViewById(R.id.right_column_buttons);
		customAmountLabel = (TextView) findViewById(R.id.custom_amount_label);
		customAmountField = (TextInputEditText) findViewById(R.id.custom_field);
		customAmountLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
		customAmountField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
		// The watcher is given the same store-locale currency format that the purchase methods
		// later parse with.
		final CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(customAmountField, false);
		currencyTextWatcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()));
		customAmountField.addTextChangedListener(currencyTextWatcher);
		customAmountField.setOnEditorActionListener((editText, actionId, event) -> {
			// A hardware Enter arrives as IME_NULL with a key event for both key down and key up.
			// Only the down event, or the null event from a soft keyboard Done, calls doNext, so
			// one press submits once. Returning true consumes both events.
			if(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
				if(event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					doNext();
				}
				return true;
			} else {
				return false;
			}
		});

		// Initialize bonus table views
		bonusContainer = (LinearLayout) findViewById(R.id.bonus_container);
		bonusTable = (LinearLayout) findViewById(R.id.bonus_table);
		range = (TextView) findViewById(R.id.range);
		bonusCash = (TextView) findViewById(R.id.bonus_cash);
		bonusPoints = (TextView) findViewById(R.id.bonus_points);

		// Initialize continue button
		continueBtn = (Button) findViewById(R.id.continue_btn);
		continueBtn.setBackground(UIUtils.getButtonBackground(
				getResources().getColor(R.color.rewards_button_backgroundStart),
				getResources().getColor(R.color.rewards_button_backgroundEnd),
				getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
		continueBtn.setOnClickListener(view -> {
			doNext();
		});

		// If gift card purchase, fetch customization via API
		if(type == PURCHASE_TYPE.GIFT_CARD) {
			emailCheckBox.setVisibility(View.VISIBLE);
			emailLayout.setVisibility(View.GONE);
			getGiftCardCustomization();
			titleLabel2.setText(getString(R.string.customer_giftcard_line2));
			bonusContainer.setVisibility(View.GONE);
		}
		// Else if membership deposit, fetch customization via API
		else if(type == PURCHASE_TYPE.MEMBERSHIP_DEPOSIT) {
			emailCheckBox.setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);
			bonusContainer.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.bonus_title_label)).setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
			((TextView) findViewById(R.id.bonus_description)).setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
			getMembershipDepositCustomization();
			titleLabel2.setText(getString(R.string.customer_membership_line2));
		}

		// Starts the 40 second idle window; any later interaction restarts it through
		// onUserInteraction.
		initIdleHandler();
	}

	/******************************************************************************
	 * Android Activity Lifecycle - onStart()
	 *****************************************************************************/
	@Override
	public void onStart() {
		super.onStart();

		// Turn on back button and turn off exit button
		setBackAndExitVisibility(true, false);
	}

	/******************************************************************************
	 * Auxiliary Methods
	 ******************************************************************************/

	private void getGiftCardCustomization() {
		// The loading indicator stays up until either callback runs.
		showLoading();
		SnappyRewardsRESTService.getGiftcardCustomization(CustomerPurchaseCustomizationActivity.this, new SnappyRequestCallback<GiftcardSelfcareCustomization>() {
			@Override
			public void onSuccess(GiftcardSelfcareCustomization response, Header[] headers, int statusCode) {
				// The inherited isInitialized flag gates both callbacks. When it is false, the
				// response is dropped and the loading indicator is left as it is.
				if(!isInitialized) return;
				hideLoading();
				loadCustomization(response);
			}

			@Override
			public void onError(ErrorREST errorREST) {
				if(!isInitialized) return;
				hideLoading();
				Toast.makeText(CustomerPurchaseCustomizationActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Called when the countdown screen returns anything but RESULT_CANCELED. It sends the flow
	 * back to customer check-in.
	 */
	void onSignOut() {
		RewardsFlowUtil.restartFromCustomerCheckin(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the idle count down screen
		if(requestCode == RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY) {
			initIdleHandler();
			if(resultCode != RESULT_CANCELED) onSignOut();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Method reference to startCountDownActivity. It is stored in idleRunnable so that
	 * resetIdleTimer reuses a single instance.
	 */
	private Runnable createNewRunnable() {
		return this::startCountDownActivity;
	}

	void startCountDownActivity() {
		Intent intent = new Intent(this, CountDownActivity.class);
		startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_COUNTDOWNACTIVITY);
		// Clearing stops further idle posts while the countdown screen is shown; onActivityResult
		// starts the timer again.
		clearTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes any pending idle post so the countdown cannot be launched for a destroyed
		// activity.
		clearTimer();
	}

	void initIdleHandler() {
		// Handler() binds to the looper of the calling thread, here the main thread, so the idle
		// runnable runs on the UI thread.
		idleHandler = new Handler();
		resetIdleTimer();
	}

	public void clearTimer() {
		// removeCallbacksAndMessages(null) drops every pending post on this handler, not only
		// idleRunnable.
		if(idleHandler != null) idleHandler.removeCallbacksAndMessages(null);
		idleRunnable = null;
		idleHandler = null;
	}

	@Override
	public void onUserInteraction() {
		resetIdleTimer();
	}

	void resetIdleTimer() {
		if(idleHandler == null) return;
		// An existing runnable may still be pending, so all posts are removed before reposting; on
		// the first call the runnable is created instead. Either way, exactly one post is pending
		// afterwards.
		if(idleRunnable != null) idleHandler.removeCallbacksAndMessages(null);
		else idleRunnable = createNewRunnable();
		// Show the count down screen after 40 seconds without interaction
		idleHandler.postDelayed(idleRunnable, 40000L);
	}


	private void getMembershipDepositCustomization() {
		// Same callback pattern as getGiftCardCustomization, but it feeds the
		// DepositCustomizationResponse overload.
		showLoading();
		SnappyRewardsRESTService.getMembershipDepositCustomization(CustomerPurchaseCustomizationActivity.this, new SnappyRequestCallback<DepositCustomizationResponse>() {
			@Override
			public void onSuccess(DepositCustomizationResponse response, Header[] headers, int statusCode) {
				if(!isInitialized) return;
				hideLoading();
				loadCustomization(response);
			}

			@Override
			public void onError(ErrorREST errorREST) {
				if(!isInitialized) return;
				hideLoading();
				Toast.makeText(CustomerPurchaseCustomizationActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Moves the highlight: the old selection goes back to white and the new one takes the button
	 * start color. Passing null only removes the highlight, leaving checkedButton null so the
	 * custom field becomes the amount source.
	 */
	private void changeCheckedButton(MaterialButton button) {
		if(checkedButton != null) {
			checkedButton.setBackgroundColor(getResources().getColor(android.R.color.white));
		}

		checkedButton = button;

		if(checkedButton != null) {
			checkedButton.setBackgroundColor(getResources().getColor(R.color.rewards_button_backgroundStart));
			// Clearing the custom field keeps a single amount source. The watcher ignores this
			// empty text, so the new selection survives.
			customAmountField.setText("");
		}
	}

	/**
	 * Called from each branch of both loadCustomization overloads that shows the custom field, so
	 * each load adds one watcher.
	 */
	private void addTextChangedListener() {
		customAmountField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1,
										  int i2) {}

			@Override
			public void afterTextChanged(Editable editable) {
				// Typing any amount deselects the preset button. The empty check lets
				// changeCheckedButton clear the field without undoing its own selection.
				if (!TextUtils.isEmpty(editable)) {
					changeCheckedButton(null);
				}
			}
		});
	}

	private void loadCustomization(GiftcardSelfcareCustomization customization) {
		// With no response or no preset amounts, the customer can only type an amount, and
		// giftCardCustomization stays unset.
		if(customization == null || Utils.isEmpty(customization.amounts)) {
			customAmountLabel.setVisibility(View.GONE);
			customAmountField.setVisibility(View.VISIBLE);
			addTextChangedListener();
			return;
		}

		giftCardCustomization = customization;

		buttonList = new ArrayList<>();

		// Even indices fill the left column and odd indices the right. For example, amounts 10,
		// 25, 50, 100, 200 put 10, 50 and 200 on the left and 25 and 100 on the right.
		for(int i=0; i<customization.amounts.size(); i+=2) {
			final MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, leftAmountBtnGroup, false);
			Double amount = customization.amounts.get(i);
			button.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.rewards_button_backgroundStart)));
			// The label drops cents using the store locale, and this label is the text
			// doPurchaseGiftCard parses back into the amount.
			button.setText(Utils.getCurrencyStringWithoutCents(amount, ((RewardsApplication) getApplication()).getStoreLocale()));
			button.setOnClickListener(v -> changeCheckedButton((MaterialButton)v));
			leftAmountBtnGroup.addView(button);
			buttonList.add(button);
		}

		for(int i=1; i<customization.amounts.size(); i+=2) {
			final MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, rightAmountBtnGroup, false);
			Double amount = customization.amounts.get(i);
			button.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.rewards_button_backgroundStart)));
			button.setText(Utils.getCurrencyStringWithoutCents(amount, ((RewardsApplication) getApplication()).getStoreLocale()));
			button.setOnClickListener(v -> changeCheckedButton((MaterialButton)v));
			rightAmountBtnGroup.addView(button);
			buttonList.add(button);
		}

		// Free-form input is offered beside the presets only when the response allows it;
		// otherwise a preset must be picked.
		if(customization.allowCustomizedAmount) {
			customAmountLabel.setVisibility(View.VISIBLE);
			customAmountField.setVisibility(View.VISIBLE);
			addTextChangedListener();
		} else {
			customAmountLabel.setVisibility(View.GONE);
			customAmountField.setVisibility(View.GONE);
		}
	}

	private void loadCustomization(DepositCustomizationResponse customization) {
		// Load the custom amounts
		Store store = SnappySingleton.getStore();
		// Store settings take priority. The response's presets are used only when the store is
		// missing or has none, and null means neither source has any.
		List<Long> rawAmounts =
				(store != null && !Utils.isEmpty(store.settings.membershipSettings.presetAmountsInCents)) ?
				store.settings.membershipSettings.presetAmountsInCents :
				(customization != null && !Utils.isEmpty(customization.presetAmountsInCents)) ?
						customization.presetAmountsInCents : null;

		// Only display if there are indeed "custom" amounts
		if(!Utils.isEmpty(rawAmounts)) {
			buttonList = new ArrayList<>();

			// Same even/odd column split as the gift card overload, but the amounts here are in
			// cents.
			for(int i=0; i<rawAmounts.size(); i+=2) {
				final MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, leftAmountBtnGroup, false);
				Long amountInCents = rawAmounts.get(i);
				button.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.rewards_button_backgroundStart)));
				// Long division turns cents into whole units, so 2500 cents is formatted as 25.
				// That label is later parsed and sent as the deposit.
				button.setText(Utils.getCurrencyStringWithoutCents(amountInCents/100, ((RewardsApplication) getApplication()).getStoreLocale()));
				button.setOnClickListener(v -> changeCheckedButton((MaterialButton)v));
				leftAmountBtnGroup.addView(button);
				buttonList.add(button);
			}

			for(int i=1; i<rawAmounts.size(); i+=2) {
				final MaterialButton button = (MaterialButton) getLayoutInflater().inflate(R.layout.customer_rewards_amount_option_button, rightAmountBtnGroup, false);
				Long amountInCents = rawAmounts.get(i);
				button.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.rewards_button_backgroundStart)));
				button.setText(Utils.getCurrencyStringWithoutCents(amountInCents/100, ((RewardsApplication) getApplication()).getStoreLocale()));
				button.setOnClickListener(v -> changeCheckedButton((MaterialButton)v));
				rightAmountBtnGroup.addView(button);
				buttonList.add(button);
			}

			// Permission for the custom field comes only from the store settings, so with no store
			// the field stays hidden whenever presets exist.
			if(store != null && store.settings.membershipSettings.allowCustomizedDepositAmount) {
				customAmountLabel.setVisibility(View.VISIBLE);
				customAmountField.setVisibility(View.VISIBLE);
				addTextChangedListener();
			} else {
				customAmountLabel.setVisibility(View.GONE);
				customAmountField.setVisibility(View.GONE);
			}
		}
		// If no custom amounts from snappy and rewards api, simply just show a text field for customizing amt
		else {
			customAmountLabel.setVisibility(View.GONE);
			customAmountField.setVisibility(View.VISIBLE);
			addTextChangedListener();
		}

		// Load the promo bonuses
		if(customization != null && !Utils.isEmpty(customization.bonuses)) {
			// The table's columns depend on whether any bonus pays cash and whether any pays
			// points, checked across all bonuses.
			boolean hasCash = false, hasPoints = false;

			for(DepositBonus bonus : customization.bonuses) {
				if(bonus.bonusCash > 0) hasCash = true;
				if(bonus.bonusPoints > 0) hasPoints = true;
			}

			if(!hasCash && !hasPoints) {
				bonusContainer.setVisibility(View.GONE);
			} else {
				ConstraintLayout.LayoutParams rangeCfg = (ConstraintLayout.LayoutParams) range.getLayoutParams();
				ConstraintLayout.LayoutParams cashCfg = (ConstraintLayout.LayoutParams) bonusCash.getLayoutParams();
				ConstraintLayout.LayoutParams pointsCfg = (ConstraintLayout.LayoutParams) bonusPoints.getLayoutParams();

				// With only one kind present, the header gives range a weight of 0.65 and the
				// present column 0.35, and hides the other column. With both present, the weights
				// from the layout are kept.
				if (hasCash && !hasPoints) {
					rangeCfg.horizontalWeight = 0.65f;
					cashCfg.horizontalWeight = 0.35f;
					pointsCfg.horizontalWeight = 0;
					bonusPoints.setVisibility(View.GONE);
				} else if (!hasCash && hasPoints) {
					rangeCfg.horizontalWeight = 0.65f;
					cashCfg.horizontalWeight = 0;
					pointsCfg.horizontalWeight = 0.35f;
					bonusCash.setVisibility(View.GONE);
				}

				// Each bonus becomes one row: a two-column cell when both kinds exist, otherwise a
				// one-column cell showing whichever kind exists. A row can therefore show 0 for a
				// bonus that lacks that kind.
				for (DepositBonus bonus : customization.bonuses) {
					View cell;

					if (hasCash && hasPoints) {
						// The content view is passed only so inflation can build layout params;
						// with attachToRoot false, the cell stays detached until
						// bonusTable.addView.
						cell = getLayoutInflater().inflate(R.layout.membership_deposit_bonus_two_column, (ViewGroup) findViewById(android.R.id.content), false);
						// These locals shadow the header fields bonusCash and bonusPoints and
						// refer to the cell's own views.
						TextView bonusCash = (TextView) cell.findViewById(R.id.bonus_1);
						TextView bonusPoints = (TextView) cell.findViewById(R.id.bonus_2);
						bonusCash.setText(Utils.getCurrencyStringWithoutCents(bonus.bonusCash, ((RewardsApplication) getApplication()).getStoreLocale()));
						bonusCash.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
						bonusPoints.setText(bonus.bonusPoints+"");
						bonusPoints.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
					} else {
						cell = getLayoutInflater().inflate(R.layout.membership_deposit_bonus_one_column, (ViewGroup) findViewById(android.R.id.content), false);
						TextView bonusPoints = (TextView) cell.findViewById(R.id.bonus);
						if (hasCash) {
							bonusPoints.setText(Utils.getCurrencyStringWithoutCents(bonus.bonusCash, ((RewardsApplication) getApplication()).getStoreLocale()));
							bonusPoints.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
						} else {
							bonusPoints.setText(bonus.bonusPoints + "");
							bonusPoints.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
						}
					}

					TextView rangeCell = (TextView) cell.findViewById(R.id.range);
					// The range text fills the deposit_bonus_range string with the minimum and
					// maximum deposit, both formatted without cents.
					rangeCell.setText(getString(R.string.deposit_bonus_range,
							Utils.getCurrencyStringWithoutCents(bonus.amountDepositMin, ((RewardsApplication) getApplication()).getStoreLocale()),
							Utils.getCurrencyStringWithoutCents(bonus.amountDepositMax, ((RewardsApplication) getApplication()).getStoreLocale())));
					rangeCell.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
					// Explicit full-width, wrap-height params replace the inflated ones, so each
					// row spans the table and rows stack in bonus order.
					LinearLayout.LayoutParams cfg = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT
					);
					bonusTable.addView(cell, cfg);
				}
			}
		} else {
			// No response, or no bonuses in it, hides the whole bonus section.
			bonusContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shared by the continue button and the keyboard Done action.
	 */
	private void doNext() {
		if(type == PURCHASE_TYPE.GIFT_CARD) doPurchaseGiftCard();
		else if(type == PURCHASE_TYPE.MEMBERSHIP_DEPOSIT) doMembershipDeposit();
	}

	private void doPurchaseGiftCard() {
		String amount = "";
		String email = null;
		boolean hasError = false;

		// A selected preset takes precedence; otherwise the custom field text is used, which may
		// be empty.
		if(checkedButton == null) {
			amount = customAmountField.getText() == null ?
					"" : customAmountField.getText().toString();
		} else {
			amount = checkedButton.getText().toString();
		}

		// Both checks run before returning, so an empty amount and a bad email are reported
		// together.
		if(TextUtils.isEmpty(amount)) {
			Toast.makeText(CustomerPurchaseCustomizationActivity.this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
			hasError = true;
		}

		if(emailCheckBox.isChecked()) {
			email = emailField.getText() == null ? "" : emailField.getText().toString();
			// A valid email clears an error left from an earlier attempt. With the box unticked,
			// email stays null in the request.
			if(Utils.isValidEmailAddress(email)) {
				emailLayout.setError(null);
			} else {
				emailLayout.setError(getString(R.string.error_invalid_email));
				hasError = true;
			}
		}

		if(hasError) return;

		try {
			// The currency format expects the locale's currency form; for example, a US locale
			// reads "$25" as 25.0. Text it cannot parse throws ParseException, which the catch
			// below turns into a generic error toast.
			Double amountValue = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()).parse(amount).doubleValue();

			// The bounds are inclusive: an amount equal to minAmount or maxAmount passes.
			if(amountValue < giftCardCustomization.minAmount) {
				Toast.makeText(CustomerPurchaseCustomizationActivity.this, getString(R.string.error_amount_too_small, giftCardCustomization.minAmount), Toast.LENGTH_LONG).show();
				return;
			}

			if(amountValue > giftCardCustomization.maxAmount) {
				Toast.makeText(CustomerPurchaseCustomizationActivity.this, getString(R.string.error_amount_too_large, giftCardCustomization.maxAmount), Toast.LENGTH_LONG).show();
				return;
			}

			CustomerPurchaseRequest request = new CustomerPurchaseRequest();
			request.senderName = user.name;
			// Rounded to the nearest cent, so 25.50 becomes 2550 cents and 1.15 becomes 115.
			request.amountInCents = Math.round(amountValue * 100);
			request.telephone = user.telephone;
			request.email = email;

			showLoading();

			// Success moves to the end screen. Failure shows the server message and leaves the
			// form filled in for another try.
			SnappyRewardsRESTService.customerGiftcardPurchase(CustomerPurchaseCustomizationActivity.this, request, new SnappyRequestCallback<Void>() {
				@Override
				public void onSuccess(Void customerPurchaseResponse, Header[] headers, int statusCode) {
					hideLoading();
					goToPurchaseEnd();
				}

				@Override
				public void onError(ErrorREST errorREST) {
					hideLoading();
					Toast.makeText(CustomerPurchaseCustomizationActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			// Catches parse failures and any other exception thrown while building or sending the
			// request.
			Toast.makeText(CustomerPurchaseCustomizationActivity.this, R.string.error_giftcard_purchase, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same flow as doPurchaseGiftCard, but with no email, no minimum or maximum check and no
	 * sender name.
	 */
	private void doMembershipDeposit() {
		String amount = "";

		if(checkedButton == null) {
			amount = customAmountField.getText().toString();
		} else {
			amount = checkedButton.getText().toString();
		}

		if(TextUtils.isEmpty(amount)) {
			Toast.makeText(CustomerPurchaseCustomizationActivity.this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
			return;
		}

		try {
			// Parsed with the same store-locale currency format; a failure lands in the catch
			// below.
			Double amountValue = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()).parse(amount).doubleValue();

			CustomerPurchaseRequest request = new CustomerPurchaseRequest();
			// The amount is rounded to whole cents in the same way as in the gift card purchase.
			request.amountInCents = Math.round(amountValue * 100);
			request.telephone = user.telephone;

			showLoading();

			SnappyRewardsRESTService.membershipCustomerDeposit(CustomerPurchaseCustomizationActivity.this, request, new SnappyRequestCallback<Void>() {
				@Override
				public void onSuccess(Void customerPurchaseResponse, Header[] headers, int statusCode) {
					hideLoading();
					goToPurchaseEnd();
				}

				@Override
				public void onError(ErrorREST errorREST) {
					hideLoading();
					Toast.makeText(CustomerPurchaseCustomizationActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			Toast.makeText(CustomerPurchaseCustomizationActivity.this, R.string.error_membership_deposit, Toast.LENGTH_LONG).show();
		}
	}

	private void goToPurchaseEnd() {
		// Stops the idle timer first so the countdown cannot open over the end screen.
		clearTimer();
		Intent intent = new Intent(CustomerPurchaseCustomizationActivity.this, CustomerPurchaseEndActivity.class);
		// The end screen receives the user under the "rewardsUser" key, not the "checkedInUser"
		// key this screen reads.
		intent.putExtra("rewardsUser", user);
		startActivity(intent);
	}
}
