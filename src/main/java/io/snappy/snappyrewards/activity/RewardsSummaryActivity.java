/*
 * Shows today's rewards totals for the current store (points, membership deposits, coupons, punch
 * cards and gift cards) and lets the user reload them by pulling down. onCreate binds and colours
 * the views, then calls onRefresh once. onRefresh asks SnappyRewardsRESTService for the daily
 * report, and both callback paths stop the loading indicator and the pull spinner before handing
 * the result to updateView. updateView fills each label from the response and uses the inherited
 * store for currency formatting, hiding the whole summary when either is missing. The back key is
 * swallowed, so the Done button, which calls onExitToMain, is the way out.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.RWSummaryReportRequest;
import io.snappy.snappyrewards.model.RWSummaryReportResponse;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RewardsSummaryActivity extends RewardsBaseActivity {
    /**
     * Container for all summary rows; updateView switches it between VISIBLE and GONE, so a failed
     * load or a missing store leaves no old figures on screen.
     */
    private ConstraintLayout summaryView;

    /**
     * The row labels are kept as fields because updateView rewrites their text on each refresh;
     * the title labels are only coloured once in onCreate and stay local.
     */
    private TextView pointsEarned;
    private TextView pointsRedeemed;

    private TextView membershipDeposit;
    private TextView membershipDepositTips;
    private TextView membershipSelfcareDeposit;
    private TextView membershipDepositSpent;

    private TextView couponsSent;
    private TextView couponRedeemed;

    private TextView punchCardsEarned;
    private TextView punchCardsRedeemed;

    private TextView giftCardPurchased;
    private TextView giftCardPurchasedSpent;
    private TextView giftCardRedeemed;
    private TextView giftCardRedeemedSpent;

    /**
     * Pull-to-refresh container; its spinner is turned off in both callback paths of onRefresh,
     * since that is where the load ends.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_summary);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);

        // A pull runs the same onRefresh as the first load, so each pull sends a new request for
        // today's report.
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);

        ScrollView scrollView = findViewById(R.id.scroll_view);
        scrollView.setBackgroundColor(getResources().getColor(R.color.super_light_grey_bg_color));

        summaryView = findViewById(R.id.rewards_summary_view);

        TextView titleLabel = findViewById(R.id.title_label);
        TextView titleLabelToday = findViewById(R.id.title_label_today);

        TextView pointsTitle = findViewById(R.id.points_title);
        pointsEarned = findViewById(R.id.points_earned);
        pointsRedeemed = findViewById(R.id.points_redeemed);

        TextView membershipTitle = findViewById(R.id.membership_title);
        membershipDeposit = findViewById(R.id.membership_deposit);
        membershipDepositSpent = findViewById(R.id.membership_deposit_spent);
        membershipDepositTips = findViewById(R.id.membership_deposit_tips);
        membershipSelfcareDeposit = findViewById(R.id.membership_selfcare_deposit);

        TextView couponTitle = findViewById(R.id.coupon_title);
        couponsSent = findViewById(R.id.coupon_sent);
        couponRedeemed = findViewById(R.id.coupon_redeemed);

        TextView punchcardTitle = findViewById(R.id.punchcard_title);
        punchCardsEarned = findViewById(R.id.punchcard_earned);
        punchCardsRedeemed = findViewById(R.id.punchcard_redeemed);

        TextView giftcardTitle = findViewById(R.id.giftcard_title);
        giftCardPurchased = findViewById(R.id.giftcard_purchased);
        giftCardPurchasedSpent = findViewById(R.id.giftcard_purchased_amount);
        giftCardRedeemed = findViewById(R.id.giftcard_redeemed);
        giftCardRedeemedSpent = findViewById(R.id.giftcard_redeemed_amount);

        // Only titleLabel gets the primary label colour; every other title and row label gets the
        // tertiary one.
        titleLabelToday.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        titleLabel.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        pointsTitle.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        pointsEarned.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        pointsRedeemed.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        membershipTitle.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipDeposit.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipDepositSpent.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipDepositTips.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        membershipSelfcareDeposit.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        couponTitle.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        couponsSent.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        couponRedeemed.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        punchcardTitle.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        punchCardsEarned.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        punchCardsRedeemed.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        giftcardTitle.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        giftCardPurchased.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        giftCardPurchasedSpent.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        giftCardRedeemed.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        giftCardRedeemedSpent.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        Button done = findViewById(R.id.done_btn);
        done.setBackground(UIUtils.getButtonBackground(
                getResources().getColor(R.color.rewards_button_backgroundStart),
                getResources().getColor(R.color.rewards_button_backgroundEnd),
                getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        done.setOnClickListener((v) -> {
            onDone();
        });

        // Loads the report once on creation; onRefresh calls showLoading first, so the loading
        // indicator stays up until the request answers.
        onRefresh();
    }

    /**
     * An empty body means the back key never closes this screen; leaving goes through the Done
     * button instead.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Counts go straight into their format strings, while money amounts go through
     * Utils.getCurrencyString with the inherited store, which is why a null store hides the
     * summary just as a null response does. Called with null from onError, and with whatever body
     * onSuccess received, which may be null.
     */
    private void updateView(RWSummaryReportResponse res) {
        if (store == null || res == null) {
            summaryView.setVisibility(View.GONE);
            return;
        }

        // Set visible again here because an earlier failed load may have hidden the summary.
        summaryView.setVisibility(View.VISIBLE);

        pointsEarned.setText(getString(R.string.summary_points_earned, res.getPointsEarned()));
        pointsRedeemed.setText(getString(R.string.summary_points_redeemed, res.getPointsRedeemed()));

        membershipDeposit.setText(getString(R.string.summary_membership_deposit, Utils.getCurrencyString(res.getMembershipDepositAmount(), store)));
        membershipDepositSpent.setText(getString(R.string.summary_membership_deposit_spent, Utils.getCurrencyString(res.getMembershipDepositSpentAmount(), store)));
        membershipDepositTips.setText(getString(R.string.summary_membership_deposit_tips, Utils.getCurrencyString(res.getMembershipTipAmount(), store)));
        membershipSelfcareDeposit.setText(getString(R.string.summary_membership_selfcare_deposit, Utils.getCurrencyString(res.getSelfcareDepositAmount(), store)));

        couponsSent.setText(getString(R.string.coupon_sent, res.getCouponSent()));
        couponRedeemed.setText(getString(R.string.coupon_redeemed, res.getCouponRedeemed()));

        punchCardsEarned.setText(getString(R.string.punchcard_earned, res.getPunchCardsEarned()));
        punchCardsRedeemed.setText(getString(R.string.punchcard_redeemed, res.getPunchCardsRedeemed()));

        giftCardPurchased.setText(getString(R.string.gift_card_purchased, res.getGiftCardPurchased()));
        giftCardPurchasedSpent.setText(getString(R.string.gift_card_purchased_amount, Utils.getCurrencyString(res.getGiftCardPurchasedAmount(), store)));
        giftCardRedeemed.setText(getString(R.string.gift_card_redeemed, res.getGiftCardRedeemed()));
        giftCardRedeemedSpent.setText(getString(R.string.gift_card_redeemed_amount, Utils.getCurrencyString(res.getGiftCardRedeemedAmount(), store)));
    }

    /**
     * Done leaves through the base class's onExitToMain, since the back key is disabled on this
     * screen.
     */
    private void onDone() {
        onExitToMain();
    }

    /**
     * Builds today's date as year-month-day text and requests that day's summary. The date comes
     * from the device clock in the default time zone, formatted with the store locale from
     * RewardsApplication, so the day asked for is the device's current day.
     */
    private void onRefresh() {
        showLoading();
        RewardsApplication application = (RewardsApplication)getApplication();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", application.getStoreLocale());
        final String dateString = format.format(new Date());

        RWSummaryReportRequest req = new RWSummaryReportRequest(dateString);

        // Results come back through this callback; each path stops the loading indicator and the
        // pull spinner before updating the view, so neither is left running after a reply.
        SnappyRewardsRESTService.getDailySummaryReport(this, req, new SnappyRequestCallback<RWSummaryReportResponse>() {
            @Override
            public void onSuccess(RWSummaryReportResponse dailySummaryReport, Header[] headers, int statusCode) {
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);
                updateView(dailySummaryReport);
                // A success with no body is shown to the user as a failure: updateView has already
                // hidden the summary, and this toast says the report could not be loaded.
                if (dailySummaryReport == null) {
                    Toast.makeText(RewardsSummaryActivity.this, R.string.error_rewards_summary, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(ErrorREST error) {
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);
                // Passing null hides the summary, so figures from an earlier load do not stay
                // visible beside the error toast.
                updateView(null);
                Toast.makeText(RewardsSummaryActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
