/*
 * Shows an operator one pending customer request (a deposit, a gift card purchase or a membership
 * fee) and lets them adjust the amount, then approve or reject it through REST calls. onCreate
 * reads the customer and check-in count from the launching intent, fills the labels by request
 * type, wires the currency amount editor and both buttons, then refreshes the count from the
 * server. Confirm first commits any open amount edit into user.data.amountInCents and then
 * dispatches by type. Deposit and gift card success, and non-fee rejection, all go through
 * completePurchaseRequest, which either opens the done screen or returns RESULT_OK. The
 * UI-touching callbacks first check isInitialized and return early when it is false.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.CurrencyTextWatcher;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.DepositRequest;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.RewardsPaymentTransactionResponse;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.text.NumberFormat;

public class OperatorCustomerPurchaseRequestActivity extends OperatorBaseActivity {
    /**
     * These extras keys are also reused when forwarding the customer and count to
     * OperatorPurchaseRequestDoneActivity.
     */
    public static final String INTENT_CUSTOMER = "customer";
    public static final String INTENT_CHECK_IN_COUNT = "checkInCount";
    /**
     * Total checked-in customers, including this one; the badge shows count minus one, and the
     * value is forwarded to the done screen.
     */
    int count;
    TextView amount;
    ImageView edit;
    TextInputLayout customAmountLayout;
    TextInputEditText customAmountField;
    TextView checkInCount;
    /**
     * The request being handled; editAmount overwrites its amountInCents, and the purchase calls
     * send that value.
     */
    StoreCheckedInUser user;
    Button confirmBtn;
    Button rejectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_customer_purchase_request);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));
        checkInCount = findViewById(R.id.check_in_count);
        // A missing extra defaults to 0, which hides the badge.
        count = getIntent().getIntExtra(INTENT_CHECK_IN_COUNT, 0);
        user = getIntent().getParcelableExtra(INTENT_CUSTOMER);
        updateCheckInCount(count);

        // Without request data there is nothing to show or send, so the critical-error handler
        // runs and no listeners are wired.
        if (user.data == null) {
            RewardsUtil.handleCriticalError(this, null);
            return;
        }

        TextView title = findViewById(R.id.purchase_request_title);
        TextView telephone = findViewById(R.id.purchase_request_telephone);
        TextView email = findViewById(R.id.purchase_request_email);
        TextView amountLabel = findViewById(R.id.purchase_request_amount_label);
        customAmountLayout = findViewById(R.id.custom_amount_layout);
        customAmountField = findViewById(R.id.custom_field);



        title.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        // Only PAY_FEE hides the amount label, amount and edit button; deposit and gift card keep
        // them visible. An unmatched type leaves the title as laid out.
        if (user.type == StoreCheckedInUser.TYPE.DEPOSIT) {
            title.setText(getString(R.string.deposit_request));
        } else if (user.type == StoreCheckedInUser.TYPE.GIFT_CARD) {
            title.setText(getString(R.string.giftcard_request));
        } else if (user.type == StoreCheckedInUser.TYPE.PAY_FEE) {
            title.setText(getString(R.string.membership_register_request));
            amountLabel.setVisibility(View.GONE);
            amount = findViewById(R.id.purchase_request_amount);
            amount.setVisibility(View.GONE);
            edit = findViewById(R.id.edit_button);
            edit.setVisibility(View.GONE);
        }

        // A valid email is preferred as the contact line; otherwise the telephone is shown
        // instead, so exactly one of the two is visible.
        if (Utils.isValidEmailAddress(user.data.email)) {
            email.setVisibility(View.VISIBLE);
            telephone.setVisibility(View.GONE);
            email.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            email.setText(getString(R.string.email_label, user.data.email));
        } else {
            email.setVisibility(View.GONE);
            telephone.setVisibility(View.VISIBLE);
            telephone.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            telephone.setText(getString(R.string.telephone_label, user.data.telephone));
        }

        amountLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        customAmountField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        // The watcher reformats typed text with the store-locale currency format, so the field
        // holds text that editAmount can parse back with the same locale.
        CurrencyTextWatcher tw = new CurrencyTextWatcher(customAmountField, false);
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale());
        tw.setCurrencyFormatter(currencyFormat);
        customAmountField.addTextChangedListener(tw);
        // Enter (IME_NULL) or Done commits the edit; when parsing fails, editAmount returns false,
        // so the action is not consumed.
        customAmountField.setOnEditorActionListener((v, actionId, event) -> (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) ? editAmount() : false );

        amount = findViewById(R.id.purchase_request_amount);
        amount.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        // Integer division drops the cents for this summary label: 1299 cents becomes 12. For
        // PAY_FEE the label is filled but stays hidden.
        amount.setText(Utils.getCurrencyStringWithoutCents(user.data.amountInCents / 100, ((RewardsApplication) getApplication()).getStoreLocale()));

        edit = findViewById(R.id.edit_button);
        // Opening the editor swaps the read-only amount and edit button for the input field;
        // editAmount swaps them back.
        edit.setOnClickListener(v -> {
            // The field starts from the full requested amount, cents included, which the watcher
            // then reformats.
            customAmountField.setText(currencyFormat.format(user.data.amountInCents / 100.0));
            customAmountLayout.setVisibility(View.VISIBLE);
            amount.setVisibility(View.GONE);
            edit.setVisibility(View.GONE);
        });


        confirmBtn = findViewById(R.id.confirm_button);

        confirmBtn.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        confirmBtn.setOnClickListener(v -> onConfirm());

        rejectBtn = findViewById(R.id.reject_button);
        rejectBtn.setOnClickListener(v -> onReject());

        onCustomerCheckIn();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setBackAndExitVisibility(true, false);
    }

    /**
     * The badge counts the other waiting customers: a count of 3 shows "2". A count of 0 or 1 uses
     * INVISIBLE, so the badge keeps its layout space.
     */
    private void updateCheckInCount(int count) {
        this.count = count;
        if (count <= 1) {
            checkInCount.setVisibility(View.INVISIBLE);
        } else {
            checkInCount.setText(Integer.toString(count - 1));
            checkInCount.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCustomerCheckIn() {
        SnappyRewardsRESTService.getCheckedInCustomers(this, new SnappyRequestCallback<StoreCheckedInUser[]>() {
            @Override
            public void onSuccess(StoreCheckedInUser[] response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                updateCheckInCount((response == null) ? 0 : response.length);
            }

            @Override
            public void onError(ErrorREST restError) {
            }
        });
    }

    /**
     * Returns true only when the field text parses. The label is set before parsing, so on failure
     * it already shows the raw text, while amountInCents keeps its old value and the field stays
     * open.
     */
    private boolean editAmount() {
        String value = customAmountField.getText().toString();
        amount.setText(value);
        try {
            // The text is parsed with a currency instance for the same store locale the watcher
            // formats with; any parse exception, or a null from getText, lands in the catch.
            NumberFormat format = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale());
            Number amountAsNumber = format.parse(value);
            double valueInCents = amountAsNumber.doubleValue() * 100.0;
            // Rounding to the nearest cent absorbs binary error. For example, a parsed 12.34
            // becomes about 1234.0, stored as 1234 cents.
            user.data.amountInCents = Math.round(valueInCents);
        } catch (Exception e) {
            Toast.makeText(OperatorCustomerPurchaseRequestActivity.this, R.string.error_membership_deposit, Toast.LENGTH_LONG)
                    .show();
            return false;
        }

        customAmountLayout.setVisibility(View.GONE);
        amount.setVisibility(View.VISIBLE);
        edit.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * An open editor must be committed first. A failed parse stops here, so no request is sent
     * with an amount the operator did not confirm. Types other than the three listed do nothing.
     */
    private void onConfirm() {
        if (customAmountLayout.getVisibility() == View.VISIBLE) {
            if (!editAmount()) {
                return;
            }
        }

        if (user.type == StoreCheckedInUser.TYPE.GIFT_CARD) {
            purchaseGiftCard();
        } else if (user.type == StoreCheckedInUser.TYPE.DEPOSIT) {
            membershipDeposit();
        } else if (user.type == StoreCheckedInUser.TYPE.PAY_FEE) {
            membershipFeePayApprove();
        }
    }

    /**
     * Fee requests have their own reject endpoint. Any other type is simply marked complete with
     * isPurchased false, which returns RESULT_OK without buying anything.
     */
    private void onReject() {
        if (user.type == StoreCheckedInUser.TYPE.PAY_FEE) {
            membershipFeePayReject();
        } else {
            completePurchaseRequest(null, false);
        }
    }

    /**
     * Both buttons are toggled together so neither action can start while a call is in flight.
     */
    private void setButtonsEnabled(boolean isEnabled) {
        confirmBtn.setEnabled(isEnabled);
        rejectBtn.setEnabled(isEnabled);
    }

    /**
     * The amount is sent in currency units, so 1234 cents goes out as 12.34. The gift card
     * response is not used, and completion gets null, so the done screen receives no payment
     * extra.
     */
    private void purchaseGiftCard() {
        setButtonsEnabled(false);
        showLoading();
        SnappyRewardsRESTService.giftCardPurchaseForOperator(this, user.data.amountInCents / 100.0,
                user.data.telephone, user.data.email, user.id, new SnappyRequestCallback<GiftCardREST>() {
            @Override
            public void onSuccess(GiftCardREST response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                completePurchaseRequest(null, true);
            }

            @Override
            public void onError(ErrorREST restError) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                // Failures leave the activity open with the buttons re-enabled so the operator can
                // retry or reject.
                Toast.makeText(OperatorCustomerPurchaseRequestActivity.this, restError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The deposit carries the amount in units, the telephone and the check-in id, but no email,
     * unlike the gift card call.
     */
    private void membershipDeposit() {
        setButtonsEnabled(false);
        DepositRequest request = new DepositRequest();
        request.depositAmount = user.data.amountInCents / 100.0;
        request.telephone = user.data.telephone;
        request.checkedInUserId = user.id;

        showLoading();
        SnappyRewardsRESTService.membershipDepositForOperator(this, request, new SnappyRequestCallback<RewardsPaymentTransactionResponse>() {
            @Override
            public void onSuccess(RewardsPaymentTransactionResponse response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                // The transaction response is passed on so completePurchaseRequest can forward it
                // to the done screen.
                completePurchaseRequest(response, true);
            }

            @Override
            public void onError(ErrorREST restError) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                Toast.makeText(OperatorCustomerPurchaseRequestActivity.this, restError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Approving a fee finishes directly with RESULT_OK and does not go through
     * completePurchaseRequest.
     */
    private void membershipFeePayApprove() {
        showLoading();
        setButtonsEnabled(false);
        SnappyRewardsRESTService.membershipFeePayApprove(this, user.id, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                Intent intent = new Intent();
                OperatorCustomerPurchaseRequestActivity.this.setResult(RESULT_OK, intent);
                OperatorCustomerPurchaseRequestActivity.this.finish();
            }

            @Override
            public void onError(ErrorREST restError) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                Toast.makeText(OperatorCustomerPurchaseRequestActivity.this, restError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On success the activity finishes with RESULT_OK. On error only a toast is shown, so the
     * operator stays on this screen.
     */
    private void membershipFeePayReject() {
        showLoading();
        SnappyRewardsRESTService.membershipFeePayReject(this, user.id, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                Intent intent = new Intent();
                OperatorCustomerPurchaseRequestActivity.this.setResult(RESULT_OK, intent);
                OperatorCustomerPurchaseRequestActivity.this.finish();
            }

            @Override
            public void onError(ErrorREST restError) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                Toast.makeText(OperatorCustomerPurchaseRequestActivity.this, restError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Marks the check-in request complete on the server. isPurchased chooses the outcome: true
     * opens the done screen with the user (including any edited amount) and count, without
     * finishing this activity; false returns RESULT_OK and finishes. It runs after a purchase
     * callback has already re-enabled the buttons, so it disables them again for its own call.
     */
    private void completePurchaseRequest(RewardsPaymentTransactionResponse paymentResponse, boolean isPurchased) {
        setButtonsEnabled(false);
        showLoading();
        SnappyRewardsRESTService.completePurchaseRequest(this, user.id, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                OperatorCustomerPurchaseRequestActivity.this.hideLoading();
                setButtonsEnabled(true);
                if (isPurchased) {
                    Intent intent = new Intent(OperatorCustomerPurchaseRequestActivity.this, OperatorPurchaseRequestDoneActivity.class);
                    intent.putExtra(INTENT_CUSTOMER, user);
                    intent.putExtra(INTENT_CHECK_IN_COUNT, count);
                    if (paymentResponse != null) {
                        // The payment extra is added only when present; the gift card and reject
                        // paths pass null.
                        intent.putExtra("paymentResponse", paymentResponse);
                    }
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onError(ErrorREST restError) {
                if (!isInitialized) {
                    return;
                }
                // On error the request stays open, and the buttons come back so the operator can
                // confirm or reject again.
                hideLoading();
                setButtonsEnabled(true);
                Toast.makeText(OperatorCustomerPurchaseRequestActivity.this, restError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
