/*
 * Operator screen for one checked-in customer: it shows the profile, points, membership status and
 * balance, and lets the operator award rewards, open redemption and check the customer out. The
 * store's flags decide at creation which earning mode is used: a typed currency amount, a token
 * quantity, or pending punches held in the adapter's items. Customer details are fetched from the
 * server on creation, on every resume and after each earn or redeem, and each reply both refreshes
 * the views and replaces customerInfo, which the redeem and deposit flows read. Quantities and
 * punch counts are typed in a separate number entry activity whose result returns under request
 * code 119, tagged with a source id. The done action first earns whatever is pending and checks
 * the customer out only when the earn step reports completion.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.CurrencyTextWatcher;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.common.view.CircleImageView;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.PhoneNumberView;
import io.snappy.snappyrewards.view.PunchCardView;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registers as the punch card row listener, so a row's more action and per-row amount changes call
 * back into onMore and onAmountChanged here.
 */
public class OperatorCustomerDetailActivity extends OperatorBaseActivity implements PunchCardVH.PunchCardVHListener {
    /**
     * Intent extra keys read in onCreate; the customer extra must be present, because its fields
     * are read right after it is fetched.
     */
    public static final String INTENT_CUSTOMER = "customer";
    public static final String INTENT_CHECK_IN_COUNT = "checkInCount";

    /**
     * Source id sent to number entry for the token quantity selector; onActivityResult compares
     * the returned sourceId with it to tell this case apart from a punch card code.
     */
    private static final String REWARDS_QUANTITY_SOURCE_ID = "REWARDS_QUANTITY_SOURCE_ID";

    CircleImageView profilePic;
    MaterialButton menu;
    TextView name;
    TextView phone;
    TextView points;
    TextView balance;
    Chip status;
    TextView checkInTimeField;
    EditText amount;
    Button earnPointsBtn;
    Button doneBtn;
    TextView checkInCount;
    Button redeemBtn;
    Button earnQuantityBtn;

    PunchCardView amountView;
    RecyclerView punchcardRV;
    PunchCardAdaptor adaptor;

    /**
     * Customer passed in by the caller; its telephone keys the earn request, and its customerId
     * keys the punch card, details and checkout requests.
     */
    StoreCheckedInUser customer;
    /**
     * Latest details from the server, null until the first successful getCustomerInfo; handed to
     * the redeem screen and the deposit flow.
     */
    CustomerCenterREST customerInfo;

    /**
     * Checked-in customer count, first from the intent and later from the server; forwarded to the
     * redeem screen.
     */
    int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_customer_detail);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        checkInCount = findViewById(R.id.check_in_count);
        // Shows the caller's count at once, then asks the server for the live list, whose reply
        // overwrites it; this must come after check_in_count is found, since updateCheckInCount
        // writes to that view.
        count = getIntent().getIntExtra(INTENT_CHECK_IN_COUNT, 0);
        updateCheckInCount(count);
        onCustomerCheckIn();

        profilePic = findViewById(R.id.profile_pic);
        menu = findViewById(R.id.menu);

        name = findViewById(R.id.name);
        phone = findViewById(R.id.telephone);
        points = findViewById(R.id.points);
        balance = findViewById(R.id.membership_balance);

        status = findViewById(R.id.membership_status);

        checkInTimeField = findViewById(R.id.check_in_time);
        amount = findViewById(R.id.enter_amount_field);
        earnPointsBtn = findViewById(R.id.earn_button);
        doneBtn = findViewById(R.id.done_btn);

        redeemBtn = findViewById(R.id.redeem_button);

        earnQuantityBtn = findViewById(R.id.quantity_earn_button);

        menu.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        name.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        phone.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        points.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        balance.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        status.setTextColor(getResources().getColor(android.R.color.white));
        status.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemePrimary));

        checkInTimeField.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        earnPointsBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        amount.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));

        doneBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        earnQuantityBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

        // Input comes from the on-screen phone pad only
        amount.setInputType(InputType.TYPE_NULL);

        View rewardsContainer = findViewById(R.id.rewards_container);
        View punchCardContainer = findViewById(R.id.punch_card_container);
        View quantityContainer = findViewById(R.id.rewards_quantity_container);

        amountView = findViewById(R.id.rewards_quantity_selector);

        punchcardRV = findViewById(R.id.punch_card_rv);
        punchcardRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        Button punchCardEarnBtn = findViewById(R.id.punchcard_earn_btn);

        punchCardEarnBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));


        // Three layouts: without punch card support, quantity-based stores get the token selector
        // and the rest get the currency field; with punch card support only the punch card list is
        // shown. updateBtnStates, onDone and updateUI branch on the same flags, so they must stay
        // in step with this choice.
        if (!store.features.rewardsPunchCardSupported) {
            if (store.settings.rewardsSettings.quantityBasedRewards) {
                rewardsContainer.setVisibility(View.GONE);
                quantityContainer.setVisibility(View.VISIBLE);

                // The selector's more action opens number entry; value changes need no handling
                // because the earn paths read amountView.getAmount when they run.
                amountView.setValueChangedListener(new PunchCardView.PunchCardListener() {
                    @Override
                    public void onMore() {
                        onMoreRewards();
                    }

                    @Override
                    public void onValueChanged(PunchCardView punchCardView) {
                    }
                });

            } else {
                rewardsContainer.setVisibility(View.VISIBLE);
                quantityContainer.setVisibility(View.GONE);

                // Formats the field in the store locale's currency; doEarnRewards parses the text
                // with a currency format of the same locale, so the two must stay matched.
                CurrencyTextWatcher currencyTextWatcher = new CurrencyTextWatcher(amount, true);
                currencyTextWatcher.setCurrencyFormatter(NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale()));
                amount.addTextChangedListener(currencyTextWatcher);
            }

            punchCardContainer.setVisibility(View.GONE);
        } else {
            punchCardContainer.setVisibility(View.VISIBLE);

            // The adapter is created only in punch card mode, and updateBtnStates, onEarnPunchCard
            // and onDone reach adaptor.data only when that mode is on.
            adaptor = new PunchCardAdaptor(this, this, true);
            punchcardRV.setAdapter(adaptor);

            // Passing emptyAlert false makes an empty selection show a snackbar; a null completion
            // is allowed because onEarnPunchCard checks it before calling.
            punchCardEarnBtn.setOnClickListener(v -> onEarnPunchCardConfirmation(false, null));

            ((RewardsApplication) getApplication()).getPunchCardDefinitions(this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
                @Override
                public void onSuccess(List<PunchCardDefinitionREST> punchCards, Header[] headers, int statusCode) {
                    // Server callbacks here return early when isInitialized is false, so no view
                    // is touched in that state; the same guard recurs in the other callbacks.
                    if (!isInitialized) {
                        return;
                    }

                    hideLoading();

                    // Definitions are shown before the customer's own cards are known, hence null;
                    // updateUI sets them again with details.punchCards once details arrive.
                    adaptor.setData(punchCards, null);
                }

                @Override
                public void onError(ErrorREST error) {
                    if (!isInitialized) {
                        return;
                    }

                    hideLoading();

                    Toast.makeText(OperatorCustomerDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        // Added in every mode, and in amount mode after the currency watcher, so each edit,
        // including phone pad digits and deletes, refreshes the done label and earn button.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnStates();
            }
        });

        PhoneNumberView phonePad = findViewById(R.id.phone_pad);
        phonePad.setKeyboardListener(new PhoneNumberView.KeyboardListener() {
            @Override
            public void onKeyPressed(String digit) {
                // Digits go straight into the field; in amount mode the currency watcher attached
                // earlier sees each appended digit.
                amount.append(digit);
            }

            @Override
            public void onDeletePressed() {
                // Deletes only the last character, and only when there is one, so an empty field
                // never reaches delete with a negative start.
                Editable editableText = amount.getText();
                int length = editableText.length();
                if (length > 0) {
                    editableText.delete(length - 1, length);
                }
            }
        });
        phonePad.hideHelp();

        // Uses emptyAlert true, so an empty or zero amount shows a toast instead of calling the
        // completion. On success the toast shows points plus bonus points, for example 10 earned
        // and 5 bonus reads 15; details are then reloaded and the selector is reset to zero.
        earnPointsBtn.setOnClickListener(v -> onEarnPointsConfirmation(true, false, earnResponse -> {
            if (earnResponse instanceof RewardsTransaction) {
                RewardsTransaction transaction = (RewardsTransaction) earnResponse;

                Toast.makeText(this, getString(R.string.success_rewards_earn, transaction.pointsEarned + transaction.bonusPointsEarned), Toast.LENGTH_LONG).show();

                getCustomerInfo();
                amountView.setAmount(0);
            }
        }));

        redeemBtn.setOnClickListener(v -> onRedeem());

        doneBtn.setOnClickListener(v -> onDone());

        // Same as the amount earn button, but tokenBased, so the value comes from the quantity
        // selector rather than the text field.
        earnQuantityBtn.setOnClickListener(v -> onEarnPointsConfirmation(true, true, earnResponse -> {
            if (earnResponse instanceof RewardsTransaction) {
                RewardsTransaction transaction = (RewardsTransaction) earnResponse;

                Toast.makeText(this, getString(R.string.success_rewards_earn, transaction.pointsEarned + transaction.bonusPointsEarned), Toast.LENGTH_LONG).show();

                getCustomerInfo();

                amountView.setAmount(0);
            }
        }));

        customer = getIntent().getParcelableExtra(INTENT_CUSTOMER);

        // The picture is loaded only when the customer has a non-empty picture value; otherwise
        // the layout's own image stays.
        if (!TextUtils.isEmpty(customer.profilePic)) {
            ImageLoader.loadImageBitMap(this, profilePic, customer.profilePic, R.drawable.user_blank);
        }

        if (!TextUtils.isEmpty(customer.getName())) {
            name.setText(customer.getName());
        } else {
            name.setText(R.string.not_provided);
        }

        // The number is formatted for the store's locale, not the device's.
        phone.setText(Utils.formatPhoneNumber(customer.telephone, Utils.getLocaleFromString(store.getLocale())));

        if (customer.createTime != null) {
            // createTime goes to the Date constructor, which reads it as epoch milliseconds.
            checkInTimeField.setText(Utils.formatDate(new Date(customer.createTime), this));
        }

        // The popup is built anew on each tap, so the deposit item's visibility reflects the store
        // setting at that moment.
        menu.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, menu, Gravity.RIGHT);
            Menu menuItems = popup.getMenu();

            popup.inflate(R.menu.rewards_customer_menu);

            if (!store.settings.rwSettings.depositOnOperatorMode) {
                MenuItem item = menuItems.findItem(R.id.membership_deposit);
                item.setVisible(false);
            }

            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.send_coupon) {
                    RewardsFlowUtil.startSendCouponFlowWithTelephone(this, customer.telephone, true);
                } else if (item.getItemId() == R.id.membership_pay) {
                    RewardsFlowUtil.startMembershipPayFlowWithTelephone(this, customer, customer.telephone, true);
                } else if (item.getItemId() == R.id.membership_deposit) {
                    // Deposit receives customerInfo, the last details loaded, rather than the
                    // intent's customer.
                    RewardsFlowUtil.startOperatorMembershipDepositFlow(this, customerInfo);
                }

                return true;
            });

            popup.show();
        });

        // Redeem stays off until getCustomerInfo succeeds and fills customerInfo, which onRedeem
        // sends on.
        redeemBtn.setEnabled(false);

        getCustomerInfo();
        updateBtnStates();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setBackAndExitVisibility(true, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on each resume picks up changes made in activities started from here, such as
        // coupon, membership, deposit or redeem flows.
        getCustomerInfo();
        updateBtnStates();
    }

    private void updateBtnStates() {
        // Counts cards with a positive pending amount by the same rule as onEarnPunchCard, so the
        // label reads earn-and-done exactly when pressing done would send punches; the map is
        // built only to test emptiness.
        if (store.features.rewardsPunchCardSupported) {
            LinkedHashMap<String, Integer> data = new LinkedHashMap<>();

            for (PunchCard punchCard : adaptor.data) {
                if (punchCard.amount > 0) {
                    data.put(punchCard.def.code, punchCard.amount);
                }
            }

            if (data.isEmpty()) {
                doneBtn.setText(R.string.done);
            } else {
                doneBtn.setText(R.string.earn_done);
            }
        } else if (store.settings.rewardsSettings.quantityBasedRewards) {
            doneBtn.setText(R.string.earn_done);
        } else if (amount.getText().toString().isEmpty()) {
            doneBtn.setText(R.string.done);
            earnPointsBtn.setEnabled(false);
        } else {
            doneBtn.setText(R.string.earn_done);
            earnPointsBtn.setEnabled(true);
        }
    }

    /**
     * Takes the value from the selector or parses the field, stops on empty or zero input, then
     * sends one earn request and passes the transaction to completion. emptyAlert picks between a
     * toast, used by the earn buttons, and calling completion with null, used by done, which then
     * checks out. Example: done with an empty field calls completion with null, and doCheckOut
     * runs without any earn request.
     */
    private void doEarnRewards(boolean emptyAlert, boolean tokenBased, RewardsUtil.Callback completion) {

        double amountInCents;

        if (tokenBased) {
            amountInCents = amountView.getAmount();
        } else {
            try {
                String amountText = amount.getText().toString();
                if (TextUtils.isEmpty(amountText)) {
                    if (emptyAlert) {
                        Toast.makeText(this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
                    } else {
                        completion.onCallback(null);
                    }

                    return;
                }

                // Parsing with the store locale's currency format matches the formatter attached
                // in onCreate, so the displayed text parses back to its number.
                NumberFormat locCurrencyFormat = NumberFormat.getCurrencyInstance(((RewardsApplication) getApplication()).getStoreLocale());

                Number number = locCurrencyFormat.parse(amountText);

                amountInCents = number.doubleValue();
            } catch (ParseException e) {
                // On a parse failure only a toast is shown and completion is not called, so the
                // done path stops without checking out.
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Zero from either source is handled like empty input; for example a selector at 0 when
        // done is pressed goes straight to checkout.
        if (amountInCents == 0) {
            if (emptyAlert) {
                Toast.makeText(this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
            } else {
                completion.onCallback(null);
            }

            return;
        }

        showLoading();

        SnappyRewardsRESTService.earnRewardV2(this, customer.telephone, amountInCents, new SnappyRequestCallback<RewardsTransaction>() {
            @Override
            public void onSuccess(RewardsTransaction rewards, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }

                // The field is cleared and the buttons recomputed before completion runs, so the
                // next earn starts from an empty field.
                amount.setText("");
                updateBtnStates();

                hideLoading();

                completion.onCallback(rewards);
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }

                // On error completion is not called, so the done path leaves the customer checked
                // in and the screen open.
                hideLoading();

                Toast.makeText(OperatorCustomerDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onEarnPointsConfirmation(boolean emptyAlert, boolean tokenBased, RewardsUtil.Callback completion) {
        // The dialog body shows the selector count for token earning and the raw field text
        // otherwise; earning starts only from the confirm button.
        UIUtils.showConfirmation(this, getString(R.string.earn_points_body, tokenBased ? amountView.getAmount() + "" : amount.getText().toString()), getString(R.string.confirm), (dialog, which) -> onEarnPoints(emptyAlert, tokenBased, completion), null);
    }

    private void onEarnPoints(boolean emptyAlert, boolean tokenBased, RewardsUtil.Callback completion) {
        doEarnRewards(emptyAlert, tokenBased, completion);
    }

    private void onEarnPunchCardConfirmation(boolean emptyAlert, RewardsUtil.Callback completion) {
        // Same confirmation step as points earning, with a fixed message since the counts are
        // visible in the list.
        UIUtils.showConfirmation(this, getString(R.string.earn_punch_card), getString(R.string.confirm), (dialog, which) -> onEarnPunchCard(emptyAlert, completion), null);
    }

    /**
     * Builds a map from punch card code to pending count, skipping rows at zero, in adapter order.
     * Here emptyAlert true makes an empty selection call completion, which is how done reaches
     * checkout, while false shows a snackbar that stays until dismissed.
     */
    private void onEarnPunchCard(boolean emptyAlert, RewardsUtil.Callback completion) {
        LinkedHashMap<String, Integer> data = new LinkedHashMap<>();

        for (PunchCard punchCard : adaptor.data) {
            if (punchCard.amount > 0) {
                data.put(punchCard.def.code, punchCard.amount);
            }
        }

        if (data.isEmpty()) {
            if (emptyAlert) {
                if (completion != null) {
                    completion.onCallback(null);
                }
            } else {
                Snackbar.make(findViewById(R.id.snappy_view_root), R.string.error_earn_punch_card, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.dismiss, v -> {
                        }).show();
            }

            return;
        }

        showLoading();

        SnappyRewardsRESTService.earnPunchCard(this, data, customer.customerId, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }

                // Pending counts are cleared only after the server accepts them, so after an error
                // the selection remains for a retry.
                for (PunchCard punchCard : adaptor.data) {
                    punchCard.amount = 0;
                }

                adaptor.notifyDataSetChanged();

                hideLoading();

                // Reloading details feeds updateUI, which redraws the list with the customer's new
                // punch totals.
                getCustomerInfo();

                Toast.makeText(OperatorCustomerDetailActivity.this, R.string.rewards_successful, Toast.LENGTH_LONG).show();

                if (completion != null) {
                    completion.onCallback(null);
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }

                hideLoading();

                Toast.makeText(OperatorCustomerDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onRedeem() {
        // The redeem screen gets the count and the loaded details; the redeem button is only
        // enabled once customerInfo is set.
        Intent intent = new Intent(this, OperatorRedeemActivity.class);
        intent.putExtra("checkInCount", count);
        intent.putExtra("customerInfo", customerInfo);

        // The request code is matched in onActivityResult.
        startActivityForResult(intent, RewardsUtil.INTENT_REQUEST_CODE_REDEEM);
    }

    /**
     * Checks the customer out on the server and closes the screen only on success; on error the
     * screen stays with a toast.
     */
    private void doCheckOut() {
        showLoading();

        SnappyRewardsRESTService.checkOutCustomer(this, customer.customerId, new SnappyRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }

                hideLoading();
                OperatorCustomerDetailActivity.this.onFinish();
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }

                hideLoading();
                Toast.makeText(OperatorCustomerDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onDone() {
        if (store.features.rewardsPunchCardSupported) {
            // Done earns pending punches or points first; every earn path that calls its
            // completion also leads to doCheckOut, including the empty and zero cases.
            onEarnPunchCardConfirmation(true, result -> doCheckOut());
        } else {
            onEarnPointsConfirmation(false, store.settings.rewardsSettings.quantityBasedRewards, result -> doCheckOut());
        }
    }

    /**
     * Membership status and balance show only when membership is supported; with a custom
     * membership name the raw balance is shown next to the translated name, otherwise it is
     * formatted as store currency.
     */
    private void updateUI(CustomerCenterREST details) {
        if (store.features.membershipSupported) {
            status.setText(details.getMemberStatusString(this, store.settings.rwSettings.ignoreMembershipStatus));
            status.setVisibility(View.VISIBLE);

            balance.setVisibility(View.VISIBLE);

            if (store.settings.membershipSettings.customMembershipName != null) {
                String membershipName = RewardsUtil.getTranslationString(store.settings.membershipSettings.customMembershipName, SnappySingleton.getLanguageCode(), null);
                balance.setText(getString(R.string.operator_detail_custom_balance, membershipName, details.balance));
            } else {
                balance.setText(getString(R.string.operator_detail_balance, Utils.getCurrencyString(details.balance, store)));
            }
        } else {
            status.setVisibility(View.GONE);
            balance.setVisibility(View.GONE);
        }

        // Points text is used without punch cards; with punch cards the definitions are fetched
        // again and paired with the customer's own cards.
        if (!store.features.rewardsPunchCardSupported) {
            points.setText(getString(R.string.points_earned, details.points));
        } else {
            ((RewardsApplication) getApplication()).getPunchCardDefinitions(this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
                @Override
                public void onSuccess(List<PunchCardDefinitionREST> punchCards, Header[] headers, int statusCode) {
                    // This callback has no isInitialized guard, unlike the others; an error leaves
                    // the list as it was.
                    adaptor.setData(punchCards, details.punchCards);
                }

                @Override
                public void onError(ErrorREST error) {

                }
            });
        }
    }

    protected void getCustomerInfo() {
        // On success a null body only shows a toast, leaving customerInfo and the redeem button as
        // they were.
        SnappyRewardsRESTService.getCustomerDetails(this, customer.customerId, new SnappyRequestCallback<CustomerCenterREST>() {
            @Override
            public void onSuccess(CustomerCenterREST details, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }

                if (details == null) {
                    Toast.makeText(OperatorCustomerDetailActivity.this, R.string.error_customer_details, Toast.LENGTH_LONG).show();
                    return;
                }

                // Storing the details before enabling redeem ensures onRedeem never sends details
                // older than the enabled state implies.
                customerInfo = details;

                redeemBtn.setEnabled(true);

                updateUI(details);
            }

            @Override
            public void onError(ErrorREST error) {
                if (!isInitialized) {
                    return;
                }

                Toast.makeText(OperatorCustomerDetailActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shared exit for back and checkout, so both use the same slide transition.
     */
    private void onFinish() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    private void onMoreRewards() {
        // Number entry is tagged with the quantity source id; its result comes back under request
        // code 119.
        Intent intent = new Intent(this, EnterNumberActivity.class);
        intent.putExtra("sourceId", REWARDS_QUANTITY_SOURCE_ID);

        startActivityForResult(intent, 119);
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The redeem result reports the item name in a toast and reloads details so points and
        // balance update.
        if (requestCode == RewardsUtil.INTENT_REQUEST_CODE_REDEEM) {
            if (resultCode == RESULT_OK && data != null) {
                String itemName = data.getStringExtra("itemName");
                Toast.makeText(this, getString(R.string.redeem_successful, itemName), Toast.LENGTH_LONG).show();
                getCustomerInfo();
            }
        } else if (requestCode == 119) {
            if (resultCode == RESULT_OK) {
                // A missing resultNumber gives -1.
                int number = data.getIntExtra("resultNumber", -1);
                String sourceId = data.getStringExtra("sourceId");

                // The source id picks the target: the quantity selector for its own id, otherwise
                // the first punch card whose code matches.
                if (TextUtils.equals(sourceId, REWARDS_QUANTITY_SOURCE_ID)) {
                    amountView.setAmount(number);
                } else {
                    for (PunchCard punchCard : adaptor.data) {
                        if (punchCard.def.code.equals(sourceId)) {
                            punchCard.amount = number;
                            break;
                        }
                    }

                    adaptor.notifyDataSetChanged();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hides the badge for one customer or none and otherwise shows the others, for example a count
     * of 3 shows 2.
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
        // Overrides the base check-in hook: a null array counts as zero, and on error the last
        // shown count is kept.
        SnappyRewardsRESTService.getCheckedInCustomers(this, new SnappyRequestCallback<StoreCheckedInUser[]>() {
            @Override
            public void onSuccess(StoreCheckedInUser[] checkedInUsers, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }

                updateCheckInCount(checkedInUsers == null ? 0 : checkedInUsers.length);
            }

            @Override
            public void onError(ErrorREST error) {

            }
        });
    }

    @Override
    public void onMore(PunchCard punchCard) {
        // Null rows are ignored; otherwise number entry is tagged with the card's code so
        // onActivityResult can find the row again.
        if (punchCard == null) {
            return;
        }

        Intent intent = new Intent(this, EnterNumberActivity.class);
        intent.putExtra("sourceId", punchCard.def.code);

        startActivityForResult(intent, 119);
    }

    @Override
    public void onAmountChanged(PunchCard punchCard) {
        // Any row change recomputes the done label, since it depends on whether any card has a
        // pending amount.
        updateBtnStates();
    }
}
