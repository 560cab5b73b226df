/*
 * Android screen where a logged-in rewards user chooses what to redeem: a store reward option, a
 * coupon, a punch card, or a typed custom points amount. onCreate reads the flow context from the
 * intent, shows or hides sections by store feature flags, and wires three list adapters whose row
 * clicks reach the overloaded onRedeem methods. It also starts the coupon and punch-card fetches,
 * and swipe-to-refresh repeats them. Each onRedeem shows a yes/no dialog; yes calls the matching
 * doRedeem, which sends a request with the user auth token, staff name and table number, and on
 * success builds a new flow context holding one more RedeemTransaction and opens
 * RewardsRedeemEndActivity. Non-ITEM options first pass through RedeemPointsForCashActivity and
 * come back through onActivityResult.
 */
package io.snappy.snappyrewards.activity;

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
import androidx.constraintlayout.widget.ConstraintLayout;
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
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.CouponREST;
import io.snappy.snappyrewards.model.PunchCardDefinitionREST;
import io.snappy.snappyrewards.model.PunchCardREST;
import io.snappy.snappyrewards.model.RedeemCouponRequest;
import io.snappy.snappyrewards.model.RedeemCouponResponse;
import io.snappy.snappyrewards.model.RedeemPunchCardRequest;
import io.snappy.snappyrewards.model.RedeemPunchCardResponse;
import io.snappy.snappyrewards.model.RedeemRequest;
import io.snappy.snappyrewards.model.RedeemTransaction;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.model.RewardsUser;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.CouponAdapter;
import io.snappy.snappyrewards.util.PunchCardAdapter;
import io.snappy.snappyrewards.util.RewardsOptionAdaptor;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.Arrays;
import java.util.List;

public class RewardsRedeemActivity extends RewardsBaseActivity {

    /**
     * Carries the user, customer id, auth token, staff name, table number and the list of redeem
     * transactions. Each successful redeem builds a new RewardsFlowContext from it and adds the
     * transaction to that new object before passing it on.
     */
    RewardsFlowContext flowContext;
    /**
     * Taken from flowContext once it has passed the logged-in check; its points fill the header
     * text and are handed to the option adapter.
     */
    RewardsUser user;
    RewardsOptionAdaptor rewardsOptionAdapter;
    ConstraintLayout rewardsOptionContainer;
    RecyclerView rewardsOptionRecyclerView;

    CouponAdapter couponAdapter;
    RecyclerView couponRecyclerView;
    ConstraintLayout couponContainer;

    ConstraintLayout punchCardContainer;
    RecyclerView punchCardRecyclerView;
    PunchCardAdapter punchCardAdapter;

    /**
     * The custom redeem button and field only get listeners when the store setting
     * supportCustomRedeem is on; otherwise both are hidden with GONE.
     */
    Button customRedeemButton;
    TextInputEditText customAmountField;

    /**
     * Each fetch callback sets refreshing to false, whether it succeeds or fails, so the spinner
     * stops after a pull.
     */
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_redeem);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        // The same "flowContext" key is used when this screen opens the cash screen and the end
        // screen.
        flowContext = getIntent().getParcelableExtra("flowContext");
        user = flowContext == null ? null : flowContext.getUser();

        // Returning here skips all view setup and fetches below, so the rest of onCreate may
        // dereference user without a null check.
        if (flowContext == null || !flowContext.isLoggedIn()) {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        // save some space if guest rewards/membership is not supported:
        View rewardsRedeemTop = findViewById(R.id.rewards_redeem_top);
        View rewardsRedeemDivider = findViewById(R.id.rewards_redeem_divider);
        // When neither guest rewards nor membership is supported the top block is removed with
        // GONE to reclaim its space; the divider is visible in both branches.
        if (!store.features.guestRewardsSupported && !store.features.membershipSupported) {
            rewardsRedeemTop.setVisibility(View.GONE);
            rewardsRedeemDivider.setVisibility(View.VISIBLE);
        } else {
            rewardsRedeemTop.setVisibility(View.VISIBLE);
            rewardsRedeemDivider.setVisibility(View.VISIBLE);
        }

        TextView pointsDialogLabel =  findViewById(R.id.points_label);
        TextView pointsDialogTotal = findViewById(R.id.reward_redeem_total_points);
        // Points text is filled in every case; only its visibility depends on
        // guestRewardsSupported.
        pointsDialogTotal.setText(getString(R.string.points_earned, user.getPoints()));
        pointsDialogTotal.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        // INVISIBLE rather than GONE keeps the label's space in the layout, so the membership row
        // does not shift when points are hidden.
        if (store.features.guestRewardsSupported) {
            pointsDialogLabel.setVisibility(View.VISIBLE);
            pointsDialogTotal.setVisibility(View.VISIBLE);
        } else {
            pointsDialogLabel.setVisibility(View.INVISIBLE);
            pointsDialogTotal.setVisibility(View.INVISIBLE);
        }

        TextView membershipLabel = findViewById(R.id.membership_label);
        TextView membershipTypeField = findViewById(R.id.membership_status);
        // The store's ignoreMembershipStatus setting is passed so the user object can choose the
        // status text.
        membershipTypeField.setText(user.getMemberStatusString(this, store.settings.rwSettings.ignoreMembershipStatus));
        membershipTypeField.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        if (store.features.membershipSupported) {
            membershipTypeField.setVisibility(View.VISIBLE);
            membershipLabel.setVisibility(View.VISIBLE);
        } else {
            membershipTypeField.setVisibility(View.INVISIBLE);
            membershipLabel.setVisibility(View.INVISIBLE);
        }

        rewardsOptionContainer= findViewById(R.id.rewards_redeem_item_container);
        TextInputLayout customAmountLayout = findViewById(R.id.custom_amount_layout);
        customAmountField = findViewById(R.id.custom_field);
        customRedeemButton = findViewById(R.id.redeem_button);
        if (store.settings.rewardsSettings.supportCustomRedeem) {
            customAmountLayout.setVisibility(View.VISIBLE);
            customRedeemButton.setVisibility(View.VISIBLE);
            // A soft keyboard Done gives IME_ACTION_DONE with a null event, and a hardware Enter
            // gives IME_ACTION_UNSPECIFIED with a KeyEvent. Only the null event or the key-down
            // triggers onCustomRedeem, so one Enter press (down then up) opens one dialog, while
            // returning true consumes both halves.
            customAmountField.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        onCustomRedeem();
                    }
                    return true;
                }
                return false;
            });
            customRedeemButton.setOnClickListener((v) -> onCustomRedeem());
        } else {
            customAmountLayout.setVisibility(View.GONE);
            customRedeemButton.setVisibility(View.GONE);
        }

        rewardsOptionRecyclerView = findViewById(R.id.rewards_redeem_item_recycler_view);
        TextView redeemItemLabel = findViewById(R.id.rewards_redeem_item_label);
        View redeemItemUnderline = findViewById(R.id.rewards_redeem_item_underline);
        redeemItemLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        redeemItemUnderline.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        // Vertical scrolling is turned off for this list so it lays out every row and leaves
        // scrolling to the enclosing layout; the coupon and punch-card lists below do the same.
        rewardsOptionRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Each row carries its RewardsItem as the view tag, and the click handler casts the tag
        // back to pick the onRedeem overload for reward options.
        rewardsOptionAdapter = new RewardsOptionAdaptor(this, user.getPoints(), (view) -> onRedeem((RewardsItem) view.getTag()));
        rewardsOptionRecyclerView.setAdapter(rewardsOptionAdapter);

        List<RewardsItem> items = store.getStoreRewards();
        // An empty reward list hides the whole options section, but the adapter still receives the
        // empty list.
        if (items.isEmpty()) {
            rewardsOptionContainer.setVisibility(View.GONE);
        }
        rewardsOptionAdapter.setData(items);

        couponContainer = findViewById(R.id.rewards_redeem_coupon_container);
        couponRecyclerView = findViewById(R.id.rewards_redeem_coupon_recycler_view);
        TextView couponLabel = findViewById(R.id.rewards_redeem_coupon_label);
        View couponUnderline = findViewById(R.id.rewards_redeem_coupon_underline);
        couponLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        couponUnderline.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Coupon rows carry a CouponREST in their tag, so this handler reaches the coupon
        // onRedeem.
        couponAdapter = new CouponAdapter(this, true, (view) -> onRedeem((CouponREST) view.getTag()));
        couponRecyclerView.setAdapter(couponAdapter);
        // Starts hidden; getCoupons only shows it once the server returns at least one coupon.
        couponContainer.setVisibility(View.GONE);

        getCoupons();

        punchCardContainer = findViewById(R.id.rewards_redeem_punch_card_container);
        punchCardRecyclerView = findViewById(R.id.rewards_redeem_punch_card_recycler_view);
        TextView punchCardLabel = findViewById(R.id.rewards_redeem_punch_card_label);
        View punchCardUnderline = findViewById(R.id.rewards_redeem_punch_card_underline);
        punchCardLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        punchCardUnderline.setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        punchCardRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // Punch-card rows carry a PunchCardREST in their tag, which selects the punch-card
        // onRedeem overload.
        punchCardAdapter = new PunchCardAdapter(this, false, (view) -> onRedeem((PunchCardREST) view.getTag()));
        punchCardRecyclerView.setAdapter(punchCardAdapter);
        // Starts hidden until both the punch-card definitions and the customer's punch cards have
        // loaded.
        punchCardContainer.setVisibility(View.GONE);

        // The same feature check guards the refresh listener, so punch cards are never requested
        // when the store does not support them.
        if (store.features.rewardsPunchCardSupported) {
            getPunchCards();
        }

        refreshLayout = findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(() -> {
            getCoupons();
            if (store.features.rewardsPunchCardSupported) {
                getPunchCards();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setBackAndExitVisibility(false, true);
    }

    /**
     * Loads the customer's coupons by customer id. On success with a non-empty array it shows the
     * section and replaces the adapter's data; a null or empty result leaves the section and its
     * rows as they were, so after a refresh that returns nothing any rows shown earlier stay
     * visible.
     */
    private void getCoupons() {
        showLoading();
        SnappyRewardsRESTService.getCoupons(this, flowContext.getCustomerId(), new SnappyRequestCallback<CouponREST[]>() {
            @Override
            public void onSuccess(CouponREST[] coupons, cz.msebera.android.httpclient.Header[] headers, int statusCode) {
                // If the activity is no longer initialized when the response arrives, the callback
                // returns before touching any view, including the loading indicator.
                if (!RewardsRedeemActivity.this.isInitialized) {
                    return;
                }
                hideLoading();
                refreshLayout.setRefreshing(false);
                if (coupons != null && coupons.length > 0) {
                    couponContainer.setVisibility(View.VISIBLE);
                    couponAdapter.setData(Arrays.asList(coupons));
                }
            }

            @Override
            public void onError(ErrorREST error) {
                if (!RewardsRedeemActivity.this.isInitialized) {
                    return;
                }
                refreshLayout.setRefreshing(false);
                hideLoading();
            }
        });
    }

    /**
     * Two chained calls: the punch-card definitions come from the application object first, and
     * only then are the customer's punch cards fetched, so the adapter receives both arrays
     * together. Loading is hidden only when the second call finishes or either call fails.
     */
    private void getPunchCards() {
        showLoading();
        ((RewardsApplication)getApplication()).getPunchCardDefinitions(this, new SnappyRequestCallback<List<PunchCardDefinitionREST>>() {
            @Override
            public void onSuccess(List<PunchCardDefinitionREST> list, cz.msebera.android.httpclient.Header[] headers, int statusCode) {
                if (!RewardsRedeemActivity.this.isInitialized) {
                    return;
                }
                SnappyRewardsRESTService.getPunchCards(RewardsRedeemActivity.this, flowContext.getCustomerId(), new SnappyRequestCallback<PunchCardREST[]>(){
                    @Override
                    public void onSuccess(PunchCardREST[] punchCards, cz.msebera.android.httpclient.Header[] headers, int statusCode) {
                        if (!RewardsRedeemActivity.this.isInitialized) {
                            return;
                        }
                        hideLoading();
                        refreshLayout.setRefreshing(false);
                        // The section is shown on any success, whatever the number of punch cards
                        // returned.
                        punchCardContainer.setVisibility(View.VISIBLE);
                        punchCardAdapter.setData(punchCards, list);
                    }

                    @Override
                    public void onError(ErrorREST error) {
                        if (!RewardsRedeemActivity.this.isInitialized) {
                            return;
                        }
                        refreshLayout.setRefreshing(false);
                        hideLoading();
                    }
                });

            }

            @Override
            public void onError(ErrorREST error) {
                if (!RewardsRedeemActivity.this.isInitialized) {
                    return;
                }
                // A failure to load definitions hides the section, while a failure of the second
                // call leaves its visibility unchanged.
                punchCardContainer.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                hideLoading();
            }
        });
    }

    /**
     * The empty body means the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // disabled
    }

    @Override
    protected String getExitBodyMessage() {
        return getString(R.string.redeem_exit_confirm_body);
    }

    /**
     * Any option type other than ITEM opens the cash screen for a result instead of a dialog;
     * request code 129 is the value onActivityResult checks.
     */
    private void onRedeem(RewardsItem item) {
        // Cash rewards are chosen on the points-for-cash screen, which returns the option (and the
        // points of a variable one) to onActivityResult.
        if (item.getOptionType() != RewardsItem.OPTION_TYPE.ITEM) {
            startActivityForResult(new Intent(this, RedeemPointsForCashActivity.class).putExtra("flowContext", flowContext), 129);
            return;
        }
        String body;
        // A positive redeemPoints picks the points wording, and zero or negative picks the cash
        // wording. Either way the dialog's yes passes null points, so the request carries no
        // amount.
        if (item.redeemPoints > 0) {
            body = getString(R.string.redeem_points_confirm_body, item.getName(SnappySingleton.getLanguageCode()));
        } else {
            body = getString(R.string.redeem_cash_confirm_body, item.getName(SnappySingleton.getLanguageCode()));
        }
        AlertDialog dialog = new AlertDialog.Builder(RewardsRedeemActivity.this)
                .setTitle(R.string.redeem_confirm_title)
                .setMessage(body)
                .setPositiveButton(R.string.yes, (d,w) -> doRedeem(item, null))
                .setNegativeButton(R.string.no, (d,w) -> d.dismiss()).create();
        // Touching outside the dialog dismisses it without redeeming, just as No does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Confirms a coupon by its name; yes sends the coupon to its own doRedeem overload.
     */
    private void onRedeem(CouponREST item) {
        AlertDialog dialog = new AlertDialog.Builder(RewardsRedeemActivity.this)
                .setTitle(R.string.redeem_confirm_title)
                .setMessage(getString(R.string.redeem_coupon_confirm_body, item.name))
                .setPositiveButton(R.string.yes, (d,w) -> doRedeem(item))
                .setNegativeButton(R.string.no, (d,w) -> d.dismiss()).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses the coupon confirmation text, filled with the punch card's rewardNameString.
     */
    private void onRedeem(PunchCardREST item) {
        AlertDialog dialog = new AlertDialog.Builder(RewardsRedeemActivity.this)
                .setTitle(R.string.redeem_confirm_title)
                .setMessage(getString(R.string.redeem_coupon_confirm_body, item.rewardNameString))
                .setPositiveButton(R.string.yes, (d,w) -> doRedeem(item))
                .setNegativeButton(R.string.no, (d,w) -> d.dismiss()).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with data starts a redeem; a cancelled cash screen does nothing. Points
        // are boxed only when the extra is present, so a fixed option sends null while a variable
        // one returning 250 calls doRedeem(option, 250) and sets req.amount to 250.
        if (requestCode == 129) {
            if (resultCode == RESULT_OK && data != null) {
                doRedeem(data.getParcelableExtra(RedeemPointsForCashActivity.INTENT_RESULT_REDEEM_OPTION),
                        data.hasExtra(RedeemPointsForCashActivity.INTENT_RESULT_REDEEM_POINTS) ? data.getIntExtra(RedeemPointsForCashActivity.INTENT_RESULT_REDEEM_POINTS, 0) : null);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Null or empty text shows the empty-amount toast. Text that Integer.parseInt rejects, such as
     * "12a" or "3000000000", which is beyond int range, lands in the catch and shows the
     * custom-amount error instead.
     */
    private void onCustomRedeem() {
        if (customAmountField.getText() == null) {
            Toast.makeText(this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
            return;
        }
        String amountString = customAmountField.getText().toString();
        if (TextUtils.isEmpty(amountString)) {
            Toast.makeText(this, R.string.error_amount_empty, Toast.LENGTH_LONG).show();
            return;
        } else {
            try {
                int amount = Integer.parseInt(amountString);
                // The parsed amount is captured by the dialog's lambda, so later edits to the
                // field do not change what is redeemed.
                String body = getString(R.string.redeem_custom_points_confirm_body, amount);
                AlertDialog dialog = new AlertDialog.Builder(RewardsRedeemActivity.this)
                        .setTitle(R.string.redeem_confirm_title)
                        .setMessage(body)
                        .setPositiveButton(R.string.yes, (d,w) -> doCustomRedeem(amount))
                        .setNegativeButton(R.string.no, (d,w) -> d.dismiss()).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_custom_amount, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends only an amount and no rewardOptionId. On success the end screen's item name comes from
     * the custom_points string formatted with that amount.
     */
    private void doCustomRedeem(int amount) {
        // Without a user auth token no request is sent and the critical error handler runs
        // instead.
        if (flowContext.userAuthToken == null ) {
            RewardsUtil.handleCriticalError(this, "Flow context is null");
            return;
        }

        showLoading();
        RedeemRequest req = new RedeemRequest();
        req.staffName = flowContext.staffName;
        req.tableNumber = flowContext.tableNo;
        req.amount = amount;
        SnappyRewardsRESTService.redeemItem(this, flowContext.userAuthToken, req, new SnappyRequestCallback<RewardsTransaction>() {
            @Override
            public void onSuccess(RewardsTransaction transaction, Header[] headers, int statusCode) {
                hideLoading();
                Intent openEnd = new Intent(RewardsRedeemActivity.this, RewardsRedeemEndActivity.class);
                RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
                // There is no option behind a custom redeem, so the transaction is recorded with
                // null id and null name.
                RedeemTransaction redeemTransaction = new RedeemTransaction(transaction, null, null);
                newFlowContext.redeemTransactions.add(redeemTransaction);
                // Updates the balance on the user in the new context, for example 1000 points
                // minus pointsRedeemed 250 leaves 750. This is skipped when the server returns no
                // transaction body.
                if (newFlowContext.getUser() != null && transaction != null) {
                    newFlowContext.getUser().setPoints(newFlowContext.getUser().getPoints() - transaction.pointsRedeemed);
                }
                openEnd.putExtra("flowContext", newFlowContext);
                openEnd.putExtra("itemName", getString(R.string.custom_points, amount));
                startActivity(openEnd);
            }
            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(RewardsRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * points is null for ITEM options and for cash options with no returned points; a non-null
     * value becomes the request amount.
     */
    private void doRedeem(final RewardsItem item, Integer points) {
        if (flowContext.userAuthToken == null ) {
            RewardsUtil.handleCriticalError(this, "Flow context is null");
            return;
        }

        showLoading();
        RedeemRequest req = new RedeemRequest();
        req.rewardOptionId = item.id;
        req.amount = points;
        req.staffName = flowContext.staffName;
        req.tableNumber = flowContext.tableNo;
        SnappyRewardsRESTService.redeemItem(this, flowContext.userAuthToken, req, new SnappyRequestCallback<RewardsTransaction>() {
            @Override
            public void onSuccess(RewardsTransaction transaction, Header[] headers, int statusCode) {
                hideLoading();
                Intent openEnd = new Intent(RewardsRedeemActivity.this, RewardsRedeemEndActivity.class);
                RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
                // Records the option id and its name in the current language code so the end
                // screen can list what was redeemed.
                RedeemTransaction redeemTransaction = new RedeemTransaction(transaction, item.id, item.getName(SnappySingleton.getLanguageCode()));
                newFlowContext.redeemTransactions.add(redeemTransaction);
                if (newFlowContext.getUser() != null && transaction != null) {
                    newFlowContext.getUser().setPoints(newFlowContext.getUser().getPoints() - transaction.pointsRedeemed);
                }
                openEnd.putExtra("flowContext", newFlowContext);
                // The item name is sent as a separate extra, in the same language as the stored
                // transaction name.
                openEnd.putExtra("itemName", item.getName(SnappySingleton.getLanguageCode()));
                startActivity(openEnd);
            }
            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(RewardsRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends both the coupon code and its uuid. The coupon response only holds a transaction id and
     * a telephone, so a RewardsTransaction is built locally from them and no point balance is
     * adjusted.
     */
    private void doRedeem(final CouponREST item) {
        if (flowContext.userAuthToken == null ) {
            RewardsUtil.handleCriticalError(this, "User Auth Token is null");
            return;
        }

        showLoading();
        RedeemCouponRequest req = new RedeemCouponRequest();
        req.couponCode = item.code;
        req.couponUuid = item.uuid;
        req.staffName = flowContext.staffName;
        req.tableNumber = flowContext.tableNo;
        SnappyRewardsRESTService.redeemCoupon(this, flowContext.userAuthToken, req, new SnappyRequestCallback<RedeemCouponResponse>() {
            @Override
            public void onSuccess(RedeemCouponResponse response, Header[] headers, int statusCode) {
                    if (!RewardsRedeemActivity.this.isInitialized) {
                        return;
                    }
                    hideLoading();
                    // A success with no body keeps the user on this screen and shows the coupon
                    // error toast.
                    if (response == null) {
                        Toast.makeText(RewardsRedeemActivity.this, R.string.error_redeem_coupon, Toast.LENGTH_LONG).show();
                    } else {
                        Intent openEnd = new Intent(RewardsRedeemActivity.this, RewardsRedeemEndActivity.class);
                        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
                        RewardsTransaction transaction = new RewardsTransaction();
                        transaction.id = (response.transactionId);
                        transaction.telephone = (response.telephone);
                        RedeemTransaction redeemTransaction = new RedeemTransaction(transaction, item.code, item.name);
                        newFlowContext.redeemTransactions.add(redeemTransaction);
                        openEnd.putExtra("flowContext", newFlowContext);
                        openEnd.putExtra("itemName", item.name);
                        startActivity(openEnd);
                    }
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(RewardsRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Redeems by the punch card's definitionCode; the response supplies only a transaction id,
     * which is copied into a locally built RewardsTransaction.
     */
    private void doRedeem(final PunchCardREST item) {
        if (flowContext.userAuthToken == null ) {
            RewardsUtil.handleCriticalError(this, "Flow context is null");
            return;
        }

        showLoading();
        RedeemPunchCardRequest req = new RedeemPunchCardRequest();
        req.code = item.definitionCode;
        req.staffName = flowContext.staffName;
        req.tableNumber = flowContext.tableNo;
        SnappyRewardsRESTService.redeemPunchCard(this, flowContext.userAuthToken, req, new SnappyRequestCallback<RedeemPunchCardResponse>() {
            @Override
            public void onSuccess(RedeemPunchCardResponse response, Header[] headers, int statusCode) {
                if (!RewardsRedeemActivity.this.isInitialized) {
                    return;
                }
                hideLoading();
                // As with coupons, a missing response body shows an error toast and does not leave
                // the screen.
                if (response == null) {
                    Toast.makeText(RewardsRedeemActivity.this, R.string.error_redeem_punch_card, Toast.LENGTH_LONG).show();
                } else {
                    Intent openEnd = new Intent(RewardsRedeemActivity.this, RewardsRedeemEndActivity.class);
                    RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
                    RewardsTransaction transaction = new RewardsTransaction();
                    transaction.id = response.transactionId;
                    // The transaction is keyed by definitionCode and named with item.name, while
                    // the confirmation dialog showed rewardNameString.
                    RedeemTransaction redeemTransaction = new RedeemTransaction(transaction, item.definitionCode, item.name);
                    newFlowContext.redeemTransactions.add(redeemTransaction);
                    openEnd.putExtra("flowContext", newFlowContext);
                    openEnd.putExtra("itemName", item.name);
                    startActivity(openEnd);
                }
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                Toast.makeText(RewardsRedeemActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
