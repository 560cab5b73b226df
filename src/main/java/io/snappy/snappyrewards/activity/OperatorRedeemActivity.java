/*
 * Lets a store operator redeem one reward for a customer: a store reward item, a coupon, a punch
 * card or a typed point amount. Customer data comes from the launching intent or from onRefresh
 * and is kept in customerCenterREST, which updateUI turns into three stacked lists. Each list row
 * or the custom-amount field opens a yes/no dialog. A yes calls the matching doRedeem variant,
 * which calls the REST service and, on success, returns the redeemed name as the activity result
 * and finishes. Every async callback except the validation success first checks the inherited
 * isInitialized flag and does nothing when it is false.
 */
package io.snappy.snappyrewards.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.UIUtils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.CustomerCenterREST;
import io.snappy.snappyrewards.model.MobileValidationCodeRequest;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;
import io.snappy.snappyrewards.model.RedeemCouponRequest;
import io.snappy.snappyrewards.model.RedeemCouponResponse;
import io.snappy.snappyrewards.model.RedeemPunchCardResponse;
import io.snappy.snappyrewards.model.StoreCheckedInUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.CouponAdapter;
import io.snappy.snappyrewards.util.PunchCardAdapter;
import io.snappy.snappyrewards.util.RewardsOptionAdaptor;

import java.util.List;

public class OperatorRedeemActivity extends OperatorBaseActivity {
    /**
     * Extra key under which the caller passes a parcelable CustomerCenterREST.
     */
    public static final String INTENT_CUSTOMER_INFO = "customerInfo";
    /**
     * Extra key for the caller's checked-in customer count; absent means 0, which hides the badge.
     */
    public static final String INTENT_CHECK_IN_COUNT = "checkInCount";
    /**
     * Result extra key holding the display name of whatever was redeemed, set only on a RESULT_OK
     * finish.
     */
    public static final String INTENT_RESULT_ITEM_NAME = "itemName";

    RecyclerView rewardsOptionContainer;
    RewardsOptionAdaptor rewardsOptionAdapter;

    RecyclerView couponContainer;
    CouponAdapter couponAdapter;

    RecyclerView punchCardContainer;
    PunchCardAdapter punchCardAdapter;

    TextView redeemDescription;
    TextView checkInCount;
    Button customRedeemButton;
    TextInputEditText customAmountField;
    SwipeRefreshLayout refreshLayout;
    Button validateButton;

    /**
     * Customer currently being served; onRefresh replaces it and every redeem call reads
     * customerId from it.
     */
    CustomerCenterREST customerCenterREST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_redeem);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        customerCenterREST = getIntent().getParcelableExtra(INTENT_CUSTOMER_INFO);

        checkInCount = (TextView)findViewById(R.id.check_in_count);
        updateCheckInCount(getIntent().getIntExtra(INTENT_CHECK_IN_COUNT, 0));

        redeemDescription = (TextView)findViewById(R.id.redeem_description);
        redeemDescription.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        TextInputLayout customAmountLayout = (TextInputLayout) findViewById(R.id.custom_amount_layout);
        customAmountField = (TextInputEditText) findViewById(R.id.custom_field);

        customRedeemButton = (Button)findViewById(R.id.redeem_button);


        // The store's rewards settings decide whether the free-amount field and its button exist
        // on screen at all.
        if(!store.settings.rewardsSettings.supportCustomRedeem) {
            customAmountLayout.setVisibility(View.GONE);
            customRedeemButton.setVisibility(View.GONE);
        } else {
            customAmountLayout.setVisibility(View.VISIBLE);
            customRedeemButton.setVisibility(View.VISIBLE);
            customAmountField.setOnEditorActionListener((v, actionId, event) -> {
                // A hardware Enter key arrives as IME_NULL with a KeyEvent for both key down and
                // key up, while the soft keyboard's Done arrives with a null event. Redeeming only
                // on null or ACTION_DOWN opens one dialog per press. Returning true consumes both
                // actions so the field does not handle them further.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        onCustomRedeem();
                    }
                    return true;
                }
                return false;
            });
            customRedeemButton.setOnClickListener(v -> onCustomRedeem());
        }

        rewardsOptionContainer = (RecyclerView)findViewById(R.id.redeem_item_container);
        // Vertical scrolling is disabled on each list's layout manager, so these lists do not
        // consume vertical drag gestures.
        rewardsOptionContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // The adapter gets the customer's point balance along with a row click handler. The
        // clicked view's tag carries the RewardsItem to confirm.
        rewardsOptionAdapter = new RewardsOptionAdaptor(this, customerCenterREST.points, view -> {
            RewardsItem item = (RewardsItem)view.getTag();
            onRedeem(item);
        });
        rewardsOptionContainer.setAdapter(rewardsOptionAdapter);
        // Store rewards come from the store, not from the customer, so this list is filled once
        // here and updateUI never touches it.
        List<RewardsItem> rewardsItems = store.getStoreRewards();
        if(rewardsItems.isEmpty()) {
            rewardsOptionContainer.setVisibility(View.GONE);
        } else {
            rewardsOptionAdapter.setData(rewardsItems);
        }

        couponContainer = (RecyclerView)findViewById(R.id.coupon_container);
        couponContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        couponAdapter = new CouponAdapter(this, true, view -> {
            CouponREST coupon = (CouponREST)view.getTag();
            onRedeem(coupon);
        });
        couponContainer.setAdapter(couponAdapter);
        // Hidden until updateUI confirms the coupon feature is on and the customer has coupons.
        couponContainer.setVisibility(View.GONE);

        punchCardContainer = (RecyclerView)findViewById(R.id.punch_card_container);
        punchCardContainer.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        punchCardAdapter = new PunchCardAdapter(this, false, view -> {
            PunchCardREST punchCardREST = (PunchCardREST)view.getTag();
            onRedeem(punchCardREST);
        });
        punchCardContainer.setAdapter(punchCardAdapter);
        // Hidden until updateUI has fetched punch card definitions for the customer's cards.
        punchCardContainer.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this::onRefresh);

        validateButton = (Button)findViewById(R.id.validate_button);
        validateButton.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        validateButton.setOnClickListener(v -> {
            onValidate();
        });

        if(customerCenterREST == null) {
            onRefresh();
        } else {
            updateUI(customerCenterREST);
        }
    }

    private void onValidate() {
        // The button stays disabled while a request is in flight, so repeated taps cannot send
        // more than one validation at a time. Both callbacks re-enable it. On success the label is
        // replaced with text built from the code the server returned.
        validateButton.setEnabled(false);

        MobileValidationCodeRequest mobileValidationCodeRequest = new MobileValidationCodeRequest();
        mobileValidationCodeRequest.telephone = customerCenterREST.telephone;
        SnappyRewardsRESTService.sendValidationByOperator(this, mobileValidationCodeRequest, new SnappyRequestCallback<SnappyRewardsRESTService.OperatorValidationCodeResponse>() {
            @Override
            public void onSuccess(SnappyRewardsRESTService.OperatorValidationCodeResponse response, Header[] headers, int statusCode) {
                validateButton.setEnabled(true);
                if(response != null) {
                    validateButton.setText(getString(R.string.send_another_validation_with_code, response.code));
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) {
                    return;
                }
                validateButton.setEnabled(true);
                Toast.makeText(OperatorRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The shown number is one less than the count. For example, 3 checked-in customers display
     * "2", while 0 or 1 hides the badge. INVISIBLE, unlike GONE, keeps the badge's space in the
     * layout.
     */
    private void updateCheckInCount(int count) {
        if(count <= 1) {
            checkInCount.setVisibility(View.INVISIBLE);
        } else {
            checkInCount.setText(Integer.toString(count - 1));
            checkInCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when the base activity reports a new check-in. It refetches the whole checked-in list
     * and uses its length. A null array counts as 0. Errors are ignored, so the badge keeps its
     * previous value.
     */
    @Override
    protected void onCustomerCheckIn() {
        SnappyRewardsRESTService.getCheckedInCustomers(this, new SnappyRequestCallback<StoreCheckedInUser[]>() {
            @Override
            public void onSuccess(StoreCheckedInUser[] storeCheckedInUsers, Header[] headers, int statusCode) {
                if(!isInitialized) return;
                updateCheckInCount(storeCheckedInUsers == null ? 0 : storeCheckedInUsers.length);
            }

            @Override
            public void onError(ErrorREST error) {
            }
        });
    }

    private void updateUI(CustomerCenterREST customerInfo) {
        // Coupons show only when the store feature flag is on and the customer holds at least one
        // coupon; otherwise the list is hidden.
        if(!store.features.couponSupported || customerInfo.coupons.isEmpty()) {
            couponContainer.setVisibility(View.GONE);
        } else {
            couponContainer.setVisibility(View.VISIBLE);
            couponAdapter.setData(customerInfo.coupons);
        }

        if(!store.features.rewardsPunchCardSupported || customerInfo.punchCards.isEmpty()) {
            punchCardContainer.setVisibility(View.GONE);
        } else {
            // Punch cards cannot be drawn without their definitions, so those are fetched through
            // the application first. The list becomes visible only when they arrive and is hidden
            // if the fetch fails. Until then it keeps whatever visibility it had.
            RewardsApplication application = (RewardsApplication)getApplication();
            application.getPunchCardDefinitions(this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
                @Override
                public void onSuccess(List<PunchCardDefinitionREST> punchCardDefinitionRESTS, Header[] headers, int statusCode) {
                    if(!isInitialized) return;
                    punchCardContainer.setVisibility(View.VISIBLE);
                    punchCardAdapter.setListData(customerInfo.punchCards, punchCardDefinitionRESTS);
                }

                @Override
                public void onError(ErrorREST error) {
                    if(!isInitialized) return;
                    punchCardContainer.setVisibility(View.GONE);
                }
            });

        }

        // This check ignores the feature flags. A customer with coupons at a store whose coupon
        // feature is off still keeps the description and list area visible even though the coupon
        // list is hidden.
        if(customerInfo.coupons.isEmpty() && customerInfo.punchCards.isEmpty() && store.getStoreRewards().isEmpty()) {
            redeemDescription.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            redeemDescription.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-applied on every start, not only on creation, so returning to this screen restores
        // the same back/exit button state.
        setBackAndExitVisibility(true, false);
    }

    private void onRefresh() {
        // The refresh spinner is stopped on both success and error. A null body shows an error
        // toast and keeps the old customer data on screen. Because the callback parameter shadows
        // the field, the field is assigned through OperatorRedeemActivity.this, so later
        // redemptions use the fresh customer.
        SnappyRewardsRESTService.getCustomerDetails(this, customerCenterREST.customerId, new SnappyRequestCallback<CustomerCenterREST>() {
            @Override
            public void onSuccess(CustomerCenterREST customerCenterREST, Header[] headers, int statusCode) {
                if(!isInitialized) return;

                refreshLayout.setRefreshing(false);

                if(customerCenterREST == null) {
                    Toast.makeText(OperatorRedeemActivity.this, R.string.error_customer_details, Toast.LENGTH_LONG).show();
                    return;
                }

                OperatorRedeemActivity.this.customerCenterREST = customerCenterREST;
                updateUI(customerCenterREST);
            }

            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) return;

                refreshLayout.setRefreshing(false);
                Toast.makeText(OperatorRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The coupon's name fills the confirmation text. The dialog can be dismissed by tapping
     * outside it, which redeems nothing.
     */
    private void onRedeem(CouponREST item) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.redeem_confirm_title)
                .setMessage(getString(R.string.redeem_coupon_confirm_body, item.name))
                .setPositiveButton(R.string.yes, (d, id) -> doRedeem(item))
                .setNegativeButton(R.string.no, (d, id) -> d.dismiss())
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses the coupon confirmation text but shows rewardNameString. doRedeem later reports
     * item.name as the result, so the dialog and the result may show different strings.
     */
    private void onRedeem(PunchCardREST item) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.redeem_confirm_title)
                .setMessage(getString(R.string.redeem_coupon_confirm_body, item.rewardNameString))
                .setPositiveButton(R.string.yes, (d, id) -> doRedeem(item))
                .setNegativeButton(R.string.no, (d, id) -> d.dismiss())
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onRedeem(RewardsItem item) {
        String body;
        // A positive point cost picks the points wording; zero or less picks the cash wording. For
        // example, redeemPoints 50 gives the points message and 0 gives the cash message. Both use
        // the item name in the current language.
        if(item.redeemPoints > 0) {
            body = getString(R.string.redeem_points_confirm_body, item.getName(SnappySingleton.getLanguageCode()));
        } else {
            body = getString(R.string.redeem_cash_confirm_body, item.getName(SnappySingleton.getLanguageCode()));
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.redeem_confirm_title)
                .setMessage(body)
                .setPositiveButton(R.string.yes, (d, id) -> doRedeem(item))
                .setNegativeButton(R.string.no, (d, id) -> d.dismiss())
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onCustomRedeem() {
        // A null Editable and an empty string both count as no amount entered, and each shows the
        // same toast.
        if(customAmountField.getText() == null) {
            Toast.makeText(this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
            return;
        }

        String customAmountStr = customAmountField.getText().toString();
        if(TextUtils.isEmpty(customAmountStr)) {
            Toast.makeText(this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // parseInt throws NumberFormatException for text such as "12.5" or "3000000000" (above
            // the int range). The catch turns that into an error toast, and no dialog appears. A
            // valid amount is captured by the Yes lambda and passed unchanged to doCustomRedeem.
            int amountInt = Integer.parseInt(customAmountStr);
            String body = getString(R.string.redeem_custom_points_confirm_body, amountInt);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.redeem_confirm_title)
                    .setMessage(body)
                    .setPositiveButton(R.string.yes, (d, id) -> doCustomRedeem(amountInt))
                    .setNegativeButton(R.string.no, (d, id) -> d.dismiss())
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_custom_amount, Toast.LENGTH_LONG).show();
        }
    }

    private void doCustomRedeem(int customAmount) {
        // Every doRedeem variant starts with this guard. Without customer info there is no
        // customerId to send, so it shows a toast and never shows the loading state.
        if(customerCenterREST == null) {
            Toast.makeText(this, R.string.error_unable_to_redeem, Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        // The typed amount goes to the same redeemItem call that doRedeem(RewardsItem) uses with
        // item.id, in the same argument position.
        SnappyRewardsRESTService.redeemItem(this, customerCenterREST.customerId, customAmount, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Header[] headers, int statusCode) {
                if(!isInitialized) return;

                hideLoading();

                Intent intent = new Intent();
                // The result name is the formatted custom_points string. For example, an amount of
                // 200 is formatted into that text with 200 as the argument.
                intent.putExtra(INTENT_RESULT_ITEM_NAME, getString(R.string.custom_points, customAmount));
                // RESULT_OK plus the name extra is how the caller learns what was redeemed. On
                // error the activity stays open with a toast and returns no result.
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) return;

                hideLoading();
                Toast.makeText(OperatorRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doRedeem(RewardsItem item) {
        if(customerCenterREST == null) {
            Toast.makeText(this, R.string.error_unable_to_redeem, Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        // The reward is sent by its id. On success the reported name is localized with the current
        // language code.
        SnappyRewardsRESTService.redeemItem(this, customerCenterREST.customerId, item.id, new SnappyRequestCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid, Header[] headers, int statusCode) {
                if(!isInitialized) return;

                hideLoading();

                Intent intent = new Intent();
                intent.putExtra(INTENT_RESULT_ITEM_NAME, item.getName(SnappySingleton.getLanguageCode()));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) return;

                hideLoading();
                Toast.makeText(OperatorRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doRedeem(PunchCardREST item) {
        if(customerCenterREST == null) {
            Toast.makeText(this, R.string.error_unable_to_redeem, Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        // A punch card is redeemed by its definition code. The server's RedeemPunchCardResponse is
        // not read; only success or error matters here.
        SnappyRewardsRESTService.redeemPunchCard(this, customerCenterREST.customerId, item.definitionCode, new SnappyRequestCallback<RedeemPunchCardResponse>() {
            @Override
            public void onSuccess(RedeemPunchCardResponse redeemPunchCardResponse, Header[] headers, int statusCode) {
                if(!isInitialized) return;

                hideLoading();

                Intent intent = new Intent();
                intent.putExtra(INTENT_RESULT_ITEM_NAME, item.name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) return;

                hideLoading();
                Toast.makeText(OperatorRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void doRedeem(CouponREST item) {
        if(customerCenterREST == null) {
            Toast.makeText(this, R.string.error_unable_to_redeem, Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();

        // The request carries both the coupon's code and its uuid together with the current
        // customer's id.
        RedeemCouponRequest request = new RedeemCouponRequest();
        request.couponCode = item.code;
        request.couponUuid = item.uuid;
        request.customerId = customerCenterREST.customerId;

        // The second argument is passed as null. The customer id travels inside the request body.
        SnappyRewardsRESTService.redeemCoupon(this, null, request, new SnappyRequestCallback<RedeemCouponResponse>() {

            @Override
            public void onSuccess(RedeemCouponResponse redeemCouponResponse, Header[] headers, int statusCode) {
                if(!isInitialized) return;

                hideLoading();

                Intent intent = new Intent();
                // The coupon's name is returned to the caller, the same field shown in the
                // confirmation dialog.
                intent.putExtra(INTENT_RESULT_ITEM_NAME, item.name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void onError(ErrorREST error) {
                if(!isInitialized) return;

                hideLoading();
                Toast.makeText(OperatorRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
