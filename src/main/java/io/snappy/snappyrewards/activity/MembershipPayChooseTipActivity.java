/*
 * Lets the user pick a tip and returns it as a result. It builds a row of buttons: "no tip", a
 * custom-amount button, and one per store tip shown as a percentage. Each click selects one
 * button, deselects the rest and recomputes tipAmount and the pay-button total. Pay returns
 * tipAmount under INTENT_RESULT_TIP_AMOUNT with RESULT_OK, while cancel finishes with no result.
 * The custom field treats typed digits as cents and reformats them as currency.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.snappy.common.model.Tip;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MembershipPayChooseTipActivity extends RewardsBaseActivity implements View.OnClickListener {

	/**
	 * Order is fixed: index 0 is the no-tip button, index 1 is the edit button, then the store
	 * tips in order. The fallback in onCreate relies on index 1.
	 */
	List<Button> tipButtons;
	TextInputLayout editTipContainer;
	TextInputEditText editTipEditText;
	Button payBtn;

	Drawable selectedBg;
	Drawable deselectedBg;
	public static final String INTENT_SPENT_AMOUNT = "spendingAmount";
	public static final String INTENT_RESULT_TIP_AMOUNT = "tipAmount";

	double spentAmount = 0;
	/**
	 * The value returned on pay. Both onTotalChanged overloads set it.
	 */
	double tipAmount = 0;

	public MembershipPayChooseTipActivity() {
		super();
		tipButtons = new ArrayList<>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFullScreen = false;
		// Touching outside does not dismiss the screen, so a result comes only from pay or cancel.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_membership_pay_choose_tip);

		tipButtons.clear();
		spentAmount = getIntent().getDoubleExtra(INTENT_SPENT_AMOUNT, 0);

		editTipContainer = (TextInputLayout) findViewById(R.id.edit_tip_amount_container);

		editTipEditText = (TextInputEditText) findViewById(R.id.edit_tip_amount);
		editTipEditText.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

		editTipEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Built with the store locale on each text change, before the null and empty
				// checks.
				NumberFormat currencyInstance = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale());
				if (editTipEditText == null) {
					return;
				}
				String cs = s.toString();
				if (cs.isEmpty()) {
					return;
				}
				// Only digits count. For example, "$1.25" becomes "125".
				String cleanString = cs.replaceAll("[^0-9]", "");
				if (cleanString.isEmpty()) {
					return;
				}

				// setText would fire this watcher again, so it is detached while the text is
				// rewritten and reattached afterwards.
				editTipEditText.removeTextChangedListener(this);
				// Scale 2 is kept by the divide, so digits map to cents: "125" becomes 125.00 /
				// 100 = 1.25.
				BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

				String formatted = currencyInstance.format(parsed);

				editTipEditText.setText(formatted);
				// Moves the cursor to the end so the next typed digit appends.
				editTipEditText.setSelection(formatted.length());
				onTotalChanged(parsed.doubleValue());
				editTipEditText.addTextChangedListener(this);
			}
		});

		payBtn = (Button) findViewById(R.id.tip_pay_button);
		payBtn.setOnClickListener(view -> {
			Intent result = new Intent();
			result.putExtra(INTENT_RESULT_TIP_AMOUNT, tipAmount);
			setResult(Activity.RESULT_OK, result);
			finish();
		});

		Button cancel = (Button) findViewById(R.id.tip_cancel_button);
		// Finishing without setResult yields a cancelled result, which the summary screen ignores.
		cancel.setOnClickListener(view -> finish());

		selectedBg = getDrawable(R.drawable.reward_button_bg);
		deselectedBg = getDrawable(R.drawable.reward_button_alt_bg);

		LinearLayout tipBtnLayout = (LinearLayout) findViewById(R.id.tip_container);
		Tip[] storeTips = store.getTips();
		// The summary screen opens this chooser only when tips exist, so an empty list ends here
		// with a critical error.
		if (storeTips == null || storeTips.length == 0) {
			RewardsUtil.handleCriticalError(this, "No tips configured for this store");
			return;
		}

		int btnMargin = getResources().getDimensionPixelSize(R.dimen.rewards_small_padding);

		boolean foundDefault = false;

		//dummy tip for clicking no button
		Tip noTip = new Tip();
		Button noButton = new Button(this);
		noButton.setTag(R.id.tip_data, noTip);
		noButton.setTag(R.id.tip_edit, Boolean.valueOf(false));

		noButton.setText(R.string.no_tip);
		LinearLayout.LayoutParams noBtnLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		noBtnLp.weight = 1;
		noBtnLp.setMargins(btnMargin, 0, 0, 0);
		tipButtons.add(noButton);
		noButton.setOnClickListener(this);
		setButtonSelected(noButton, false);
		tipBtnLayout.addView(noButton, noBtnLp);

		// we need to add an edit custom tip button too
		Tip editTip = new Tip();
		Button editButton = new Button(this);
		editButton.setTag(R.id.tip_data, editTip);
		editButton.setTag(R.id.tip_edit, Boolean.valueOf(true));

		editButton.setText(R.string.edit_tip);
		LinearLayout.LayoutParams editBtnLp = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		editBtnLp.weight = 1;
		editBtnLp.setMargins(btnMargin, 0, 0, 0);
		tipButtons.add(editButton);
		editButton.setOnClickListener(this);
		setButtonSelected(editButton, false);
		tipBtnLayout.addView(editButton, editBtnLp);

		for (Tip tip : storeTips) {
			Button button = new Button(this);
			button.setTag(R.id.tip_data, tip);
			button.setTag(R.id.tip_edit, Boolean.valueOf(false));
			button.setText(tip.amount + "%");
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.weight = 1;
			lp.setMargins(btnMargin, 0, 0, 0);
			tipButtons.add(button);
			// Only the first tip flagged default is preselected. Later default tips start
			// deselected.
			if (!foundDefault && tip.isDefault) {
				foundDefault = true;
				setButtonSelected(button, true);
				onTotalChanged(tip.amount);
			} else {
				setButtonSelected(button, false);
			}
			button.setOnClickListener(this);
			tipBtnLayout.addView(button, lp);
		}
		if (!foundDefault) {
			// With no default tip, the edit button at index 1 is selected, which shows the custom
			// field and keyboard, and the tip starts at 0%.
			setButtonSelected(tipButtons.get(1), true);
			onTotalChanged(0);
		}
	}

	@Override
	public void onClick(View v) {
		// Selects the clicked button before computing the tip, then deselects all others.
		Button btn = (Button) v;
		Tip tip = (Tip) btn.getTag(R.id.tip_data);
		Boolean edit = (Boolean) btn.getTag(R.id.tip_edit);
		setButtonSelected(btn, true);
		if (edit.booleanValue()) {
			String cs = editTipEditText.getText().toString();
			// With an empty field, or no digits, tipAmount keeps the value from the previous
			// selection.
			if (!cs.isEmpty()) {
				String cleanString = cs.replaceAll("[^0-9]", "");
				if (!cleanString.isEmpty()) {
					BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
					onTotalChanged(parsed.doubleValue());
				}
			}
		} else {
			onTotalChanged(tip.amount);
		}

		for (Button button : tipButtons) {
			if (button != btn) {
				setButtonSelected(button, false);
			}
		}
	}

	/**
	 * Takes an absolute tip amount. The pay label shows the spent amount plus this tip.
	 */
	private void onTotalChanged(double newTip) {
		tipAmount = newTip;
		payBtn.setText(getString(R.string.pay_amount,
						Utils.getCurrencyString(spentAmount + newTip, Utils.getLocaleFromString(store.getLocale()))
				)
		);

	}

	/**
	 * Takes a percentage of the spent amount rounded to 2 decimals. For example, 15 on 40.00 gives
	 * 6.00, and the label shows 46.00.
	 */
	private void onTotalChanged(int percent) {
		double newTip = percent / 100. * spentAmount;
		newTip = Utils.round(newTip, 2);
		tipAmount = newTip;
		payBtn
				.setText(getString(R.string.pay_amount,
						Utils.getCurrencyString(spentAmount + newTip, Utils.getLocaleFromString(store.getLocale()))));
	}


	/**
	 * Selecting the edit button shows the custom field, focuses it and asks for the soft keyboard.
	 * Selecting any other button hides it. Deselecting leaves visibility unchanged.
	 */
	private void setButtonSelected(Button button, boolean selected) {
		if (((Boolean) button.getTag(R.id.tip_edit)).booleanValue() && selected) {
			editTipContainer.setVisibility(View.VISIBLE);
			editTipEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editTipEditText, InputMethodManager.SHOW_IMPLICIT);
		} else if (selected) {
			editTipContainer.setVisibility(View.GONE);
		}
		button.setTag(R.id.tip_selected, Boolean.valueOf(selected));
		button.setTextColor(ContextCompat.getColor(this, selected ? android.R.color.white
				: R.color.rewards_secondary_label_color));
		button.setBackground(selected ? selectedBg : deselectedBg);
	}
}
