/*
 * Shows the outcome of a gift card transaction passed in by intent and lets the user continue, buy
 * another card, or refresh the card's status. onCreate reads the intent extras into fields, fills
 * in the amount and delivery details, wires the buttons and swipe-to-refresh, then calls
 * updateView. updateView picks the icon, label and visibility from the card's isChargeCard flag
 * and its status. A swipe or a matching "giftCardPurchaseNotification" goes through onRefresh,
 * which fetches the card by number, replaces giftCard and redraws. The continue and
 * purchase-another actions both depend on giftCard and the store's staff-facing flag.
 */
package io.snappy.snappyrewards.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.GiftCardREST;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.List;

public class GiftCardSummaryActivity extends RewardsBaseActivity {

    public static final String INTENT_AUTH_TOKEN = "authToken";
    public static final String INTENT_GIFT_CARD = "giftCard";
    public static final String INTENT_TELEPHONE = "telephone";
    public static final String INTENT_EMAIL = "email";

    /**
     * A null authToken selects the anonymous paths: delivery details stay hidden, notifications
     * never trigger a refresh, and purchase-another restarts the whole gift card flow instead of
     * the purchase screen.
     */
    String authToken;
    String telephone;
    String email;
    /**
     * Replaced by the server copy after each successful refresh; onContinue and onPurchaseAnother
     * read its amount for the lock message.
     */
    GiftCardREST giftCard;
    ImageView imageView;
    Button purchaseAnotherBtn;
    Button continueBtn;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_summary);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        authToken = getIntent().getStringExtra(INTENT_AUTH_TOKEN);
        // The card must be present in the intent, because its amount is read without a null check
        // a few lines below.
        giftCard = getIntent().getParcelableExtra(INTENT_GIFT_CARD);
        telephone = getIntent().getStringExtra(INTENT_TELEPHONE);
        email = getIntent().getStringExtra(INTENT_EMAIL);

        ((ScrollView) findViewById(R.id.scroll_view)).setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));
        ((RelativeLayout) findViewById(R.id.relative_layout)).setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        imageView = (ImageView) findViewById(R.id.giftcard_icon);
        TextView amount = (TextView) findViewById(R.id.giftcard_amount);
        TextView details1 = (TextView) findViewById(R.id.giftcard_details1);
        TextView details2 = (TextView) findViewById(R.id.giftcard_details2);

        // This text is replaced by updateView at the end of onCreate, which formats the amount
        // with the store's locale string instead.
        amount.setText(Utils.getCurrencyString(giftCard.amount, store));

        // Email wins over telephone, and both need an auth token. For example, with a token, an
        // empty email and a telephone number, the telephone branch runs. With no token, the
        // details keep their layout text.
        if (authToken != null && email != null && !email.isEmpty()) {
            details1.setText(getString(R.string.giftcard_email_deposit_detail1));
            details2.setText(email);
        } else if (authToken != null && telephone != null) {
            details1.setText(getString(R.string.giftcard_deposit_detail1));
            details2.setText(telephone);
        }

        continueBtn = (Button) findViewById(R.id.giftcard_done);
        continueBtn.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        continueBtn.setOnClickListener(v -> onContinue());

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // A pull-down calls the same onRefresh used for push notifications, which also stops the
        // spinner when there is no card number to fetch.
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        purchaseAnotherBtn = (Button) findViewById(R.id.giftcard_purchase_another);
        purchaseAnotherBtn.setOnClickListener(v -> onPurchaseAnother());

        updateView(giftCard);
    }

    @Override
    public void onBackPressed() {
        // back is disabled on this screen
    }

    /**
     * Branches are tested in order, so a charge card shows success whatever its status. Then come
     * APPROVED, HOLDING and REJECTED. Any other status changes only the amount text and the
     * colors, leaving the label, icon and visibility as they were.
     */
    private void updateView(GiftCardREST giftCardREST) {
        TextView amount = (TextView) findViewById(R.id.giftcard_amount);
        Button done = (Button) findViewById(R.id.giftcard_done);
        // Called again after each refresh, so every state starts from the same colors and amount
        // text before its branch overrides them.
        amount.setText(Utils.getCurrencyString(giftCardREST.amount, Utils.getLocaleFromString(store.getLocale())));
        amount.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));
        TextView label = (TextView) findViewById(R.id.giftcard_label);
        TextView details1 = (TextView) findViewById(R.id.giftcard_details1);
        TextView details2 = (TextView) findViewById(R.id.giftcard_details2);
        TextView details3 = (TextView) findViewById(R.id.giftcard_details3);

        label.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        details1.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        details2.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        details3.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        if (giftCardREST.isChargeCard) {
            label.setText(R.string.giftcard_deposit_success);
            amount.setVisibility(View.VISIBLE);
            amount.setText(Utils.getCurrencyString(giftCardREST.amount, Utils.getLocaleFromString(store.getLocale())));
            imageView.setImageResource(R.drawable.success);
            details1.setVisibility(View.GONE);
            details2.setVisibility(View.GONE);
            details3.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.rewards_large_padding);
            layoutParams.setMargins(0, margin, 0, 0);
            imageView.setLayoutParams(layoutParams);
            continueBtn.setVisibility(View.VISIBLE);
        } else if (giftCardREST.status == GiftCardREST.TRANSACTION_STATUS.APPROVED) {
            label.setText(R.string.giftcard_deposit_success);
            amount.setVisibility(View.VISIBLE);
            amount.setText(Utils.getCurrencyString(giftCardREST.amount, Utils.getLocaleFromString(store.getLocale())));
            imageView.setImageResource(R.drawable.success);
            // Details were filled in onCreate only when a token was present, so without one they
            // are hidden instead of showing layout placeholders.
            if (authToken == null) {
                details1.setVisibility(View.GONE);
                details2.setVisibility(View.GONE);
                details3.setVisibility(View.GONE);
            } else {
                details1.setVisibility(View.VISIBLE);
                details2.setVisibility(View.VISIBLE);
                details3.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.rewards_large_padding);
            layoutParams.setMargins(0, margin, 0, 0);
            imageView.setLayoutParams(layoutParams);
            continueBtn.setVisibility(View.VISIBLE);
        } else if (giftCardREST.status == GiftCardREST.TRANSACTION_STATUS.HOLDING) {
            label.setText(R.string.giftcard_deposit_pending);
            // INVISIBLE rather than GONE keeps the amount's space, and the icon gets the
            // extra-large top margin used by the pending and rejected states.
            amount.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.deposit_pending);
            details1.setVisibility(View.GONE);
            details2.setVisibility(View.GONE);
            details3.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.rewards_xlarge_padding);
            layoutParams.setMargins(0, margin, 0, 0);
            imageView.setLayoutParams(layoutParams);
            // Continue is hidden while pending, so the screen waits for a swipe refresh or a
            // matching notification to move it to a final state.
            continueBtn.setVisibility(View.GONE);
        } else if (giftCardREST.status == GiftCardREST.TRANSACTION_STATUS.REJECTED) {
            // For a rejection the amount goes into the label text, since the amount view itself is
            // made invisible.
            label.setText(getString(R.string.giftcard_deposit_rejected,
                    Utils.getCurrencyString(giftCardREST.amount, Utils.getLocaleFromString(store.getLocale()))));
            amount.setVisibility(View.INVISIBLE);
            imageView.setImageResource(R.drawable.deposit_fail);
            details1.setVisibility(View.GONE);
            details2.setVisibility(View.GONE);
            details3.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            int margin = getResources().getDimensionPixelSize(R.dimen.rewards_xlarge_padding);
            layoutParams.setMargins(0, margin, 0, 0);
            imageView.setLayoutParams(layoutParams);
            continueBtn.setVisibility(View.VISIBLE);
        }

        // The done button is the same view as continueBtn, so re-registering the handler on each
        // redraw keeps the same behavior.
        done.setOnClickListener(v -> onContinue());
    }

    private void onContinue() {
        if (giftCard != null && !store.features.rewardsStaffFacingMode) {
            // unless the store is in staff-facing mode, lock the screen after gift card activation
            onExitToMain(getString(R.string.giftcard_lock_message, Utils.getCurrencyString(giftCard.amount, store)), false);
        } else {
            onExitToMain();
        }
    }

    /**
     * The password prompt uses REQUEST_CODE_OPERATOR_PASSWORD, so its result comes back through
     * onActivityResult, which goes on to doPurchaseAnother only on RESULT_OK.
     */
    private void onPurchaseAnother() {
        if (giftCard != null && !store.features.rewardsStaffFacingMode) {
            // require the operator password before starting another purchase
            RewardsUtil.showOperatorPasswordPrompt(this, getString(R.string.giftcard_lock_message, Utils.getCurrencyString(giftCard.amount, store)), true, RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD);
        } else {
            doPurchaseAnother();
        }
    }

    private void doPurchaseAnother() {
        // Read under a literal key rather than one of the INTENT_ constants, and passed on only
        // when a token is present.
        RewardsFlowContext flowContext = getIntent().getParcelableExtra("flowContext");
        if (authToken != null) {
            // The email is passed as null here even when one was given to this screen.
            RewardsFlowUtil.startGiftCardPurchaseActivity(this, authToken, telephone, null, flowContext);
        } else {
            RewardsFlowUtil.startGiftCardFlow(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed password prompt does nothing, leaving the user on this summary.
        // Every other request code goes to the base class.
        if (requestCode == RewardsUtil.REQUEST_CODE_OPERATOR_PASSWORD) {
            if (resultCode == RESULT_OK) {
                doPurchaseAnother();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public List<String> getNotificationList() {
        // Appends to the list the base class returns, so this screen also receives gift card
        // purchase notifications.
        List<String> notifications = super.getNotificationList();
        notifications.add("giftCardPurchaseNotification");
        return (notifications);
    }

    @Override
    public boolean handleNotification(String notification, Intent intent) {
        // The notification is consumed with true even when the card number does not match, so the
        // base class never handles it. A refresh happens only with a token and a matching card
        // number.
        if ("giftCardPurchaseNotification".equals(notification)) {
            Bundle bundle = intent.getBundleExtra("data");
            if (authToken != null && giftCard != null && giftCard.cardNo != null && giftCard.cardNo.equals(bundle.getString("cardNo"))) {
                onRefresh();
            }
            return (true);
        }
        return (super.handleNotification(notification, intent));
    }

    /**
     * Both callbacks clear the loading overlay and the swipe spinner. A null response keeps the
     * old card and shows an error toast, and an error shows the server's message. With no card
     * number, only the spinner is stopped.
     */
    private void onRefresh() {
        if (giftCard != null && giftCard.cardNo != null) {
            // fetch the latest status of the gift card and refresh the view
            showLoading();
            SnappyRewardsRESTService.giftCardGetInfo(this, giftCard.cardNo, null, new SnappyRequestCallback<GiftCardREST>() {
                @Override
                public void onSuccess(GiftCardREST theNewCard, Header[] headers, int statusCode) {
                    hideLoading();
                    swipeRefreshLayout.setRefreshing(false);
                    if (theNewCard != null) {
                        giftCard = theNewCard;
                        updateView(giftCard);
                    } else {
                        Toast.makeText(GiftCardSummaryActivity.this, R.string.error_giftcard_login, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onError(ErrorREST errorREST) {
                    hideLoading();
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(GiftCardSummaryActivity.this, errorREST.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
