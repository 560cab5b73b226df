/*
 * Shows the screen where a customer picks how to take rewards on a bill, either points or cash
 * back. It fetches estimated points from the server and previews up to three of the store's point
 * rewards. The RewardsFlowContext from the launching intent is required. The RewardsSplitData,
 * either passed in or created for the full bill, holds the split state that the click handlers,
 * updateSplit and updatePointsEarned read and rewrite. Each split change runs updateSplit, which
 * sets the split controls and then calls updatePointsEarned, so the header and the points show one
 * party's share. Picking a reward type starts the gain sub-flow, and stopping a split sends one
 * batch earn request for the parties finished so far.
 */
package io.snappy.snappyrewards.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.common.view.AddRemoveItemView;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.RewardsApplication;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.RewardPoints;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.RewardsSplitData;
import io.snappy.snappyrewards.model.RewardsTransaction;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;
import io.snappy.snappyrewards.view.RedeemItemView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Relies on store and rewardsBack, which are not declared here and so come from
 * RewardsBaseActivity.
 */
public class RewardsGainChooseRewardActivity extends RewardsBaseActivity {

    // extras
    public static final String INTENT_FLOW_CONTEXT = "flowContext";

    /**
     * Optional extra; when it is absent, onCreate builds a new RewardsSplitData from the bill
     * total.
     */
    public static final String INTENT_SPLIT_DATA = "splitData";

    /**
     * onStart compares this extra with the literal MembershipSelectionActivity to decide whether
     * the back button is shown.
     */
    public static final String INTENT_CALLING_ACTIVITY = "callingActivity";

    /**
     * Required state for the screen. It also caches the estimated points, so updateSplit can
     * redraw them without a new request.
     */
    RewardsFlowContext flowContext;

    Button pointsBtn;

    /**
     * A second points button that does the same as pointsBtn. It is made visible only when the
     * store does not support cash back.
     */
    Button pointsBtn2;

    Button cashBtn;

    TextView splitLabel;
    View splitRewards;
    View splitAdd;
    Button splitStop;
    /**
     * Shared split state: the party total, the current party index, the earn requests collected so
     * far and the spent total. All of the split handlers and both update methods read it.
     */
    private RewardsSplitData splitData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards_gain_choose_reward);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        Intent intent = getIntent();
        flowContext = intent.getParcelableExtra(INTENT_FLOW_CONTEXT);
        // Without a flow context the return skips every view binding and request below, so no
        // other field of the activity is set.
        if (null == flowContext) {
            RewardsUtil.handleCriticalError(this);
            return;
        }

        splitData = intent.getParcelableExtra(INTENT_SPLIT_DATA);
        if (splitData == null) {
            splitData = new RewardsSplitData(flowContext.totalBillAmount);
        }

        // split controls
        splitRewards = findViewById(R.id.choose_rewards_split_rewards);
        splitAdd = findViewById(R.id.choose_rewards_add_splitter);
        splitStop = findViewById(R.id.choose_rewards_no_more_split);
        splitLabel = findViewById(R.id.choose_rewards_split_label);

        splitRewards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View v = getLayoutInflater().inflate(R.layout.view_split_reward, null);
                final AddRemoveItemView customView = (AddRemoveItemView) v.findViewById(R.id.add_remove_split);

                customView.setTextSize(getResources().getDimension(R.dimen.rewards_large_font));
                customView.setButtonHeight(getResources().getDimensionPixelSize(R.dimen.rewards_add_remove_button_height));
                // The counter is bounded to 1..20 and starts at two parties. Confirming with 1
                // sends updateSplit into its no-split branch.
                customView.setMinCount(1);
                customView.setMaxCount(20);
                customView.setCount(2);

                final AlertDialog dialog = new AlertDialog.Builder(RewardsGainChooseRewardActivity.this).setTitle(R.string.split_rewards_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final int selectedSplitParties = customView.getCurrentCount();
                        dialogInterface.dismiss();
                        // Confirming starts the split over at the first party, using the chosen
                        // total.
                        updateSplit(selectedSplitParties, 1);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setView(v).create();

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });

        splitAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the total by one and keeps the current index. For example, at party 2 of
                // 3 the total becomes 4 while the index stays 2.
                updateSplit(splitData.getTotalParties() + 1, splitData.getCurrentIndex());
            }
        });

        splitStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the first party nothing has been earned yet. The button then only resets the
                // total to one party, with no dialog.
                if (splitData.getCurrentIndex() == 1) {
                    // cancel
                    updateSplit(1, splitData.getCurrentIndex());
                } else {
                    // The message gives the total party count and the number of finished parties,
                    // which is the current index minus one.
                    final AlertDialog dialog = new AlertDialog.Builder(RewardsGainChooseRewardActivity.this).setTitle(R.string.stop_split_title).setMessage(getString(R.string.stop_split_body, splitData.getTotalParties(), splitData.getCurrentIndex() - 1)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // split the spent amount evenly among the completed parties
                            final List<EarnRewardRequest> batchRequest = splitData.getItems();
                            for (EarnRewardRequest request : batchRequest) {
                                // Every request gets the same share. For example, with current
                                // index 4, three parties are done, so a spent total of 90 gives
                                // each request an amount of 30.
                                request.amount = splitData.getTotalSpentAmount() / (splitData.getCurrentIndex() - 1);
                            }

                            SnappyRewardsRESTService.batchEarnReward(RewardsGainChooseRewardActivity.this, batchRequest, new SnappyRequestCallback<RewardsTransaction[]>() {
                                @Override
                                public void onSuccess(RewardsTransaction[] result, Header[] headers, int statusCode) {
                                    // The customer id of the first returned transaction is handed
                                    // to the end screen as the user. A null or empty array only
                                    // shows an error toast and leaves this screen open.
                                    if (null != result && result.length > 0) {
                                        final ArrayList<RewardsTransaction> tx = new ArrayList<>();
                                        Collections.addAll(tx, result);
                                        final String userId = result[0].customerId;
                                        RewardsFlowUtil.startRewardsGainEndActivity(RewardsGainChooseRewardActivity.this, userId, tx, splitData, RewardsGainEndActivity.TYPE.REWARDS, flowContext);
                                    } else {
                                        Toast.makeText(RewardsGainChooseRewardActivity.this, R.string.error_get_rewards_transaction, Toast.LENGTH_LONG).show();
                                    }

                                }

                                @Override
                                public void onError(ErrorREST error) {
                                    // The server's error message is shown as is, and the split
                                    // state stays unchanged, so the stop can be tried again.
                                    Toast.makeText(RewardsGainChooseRewardActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create();

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        });

        // top header
        final TextView tv = findViewById(R.id.amount_spent);
        // The amount is formatted with the store locale from the application, not the device
        // locale.
        final String amountStr = Utils.getCurrencyString(flowContext.totalBillAmount, ((RewardsApplication) (getApplication())).getStoreLocale());
        tv.setText(amountStr);
        tv.setTextColor(getResources().getColor(R.color.rewards_secondary_label_color));

        // Sets the split controls from the incoming state. Through updatePointsEarned, it also
        // shows any points already cached in the flow context and the per-party amount.
        updateSplit(splitData.getTotalParties(), splitData.getCurrentIndex());

        // points button
        pointsBtn = findViewById(R.id.points_button);
        pointsBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        // Both points buttons lead to the same onNext call with the POINTS type.
        pointsBtn.setOnClickListener(v -> {
            onNext(EarnRewardRequest.REWARD_TYPE.POINTS);
        });

        pointsBtn2 = findViewById(R.id.points_button2);
        pointsBtn2.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));
        pointsBtn2.setOnClickListener(v -> {
            onNext(EarnRewardRequest.REWARD_TYPE.POINTS);
        });

        // cash back button
        cashBtn = findViewById(R.id.cashback_button);
        cashBtn.setOnClickListener(v -> {
            onNext(EarnRewardRequest.REWARD_TYPE.CASHBACK);
        });

        final TextView rewardsLearnMore = findViewById(R.id.rewards_learn_more);
        rewardsLearnMore.setPaintFlags(rewardsLearnMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rewardsLearnMore.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        rewardsLearnMore.setOnClickListener(v -> {
            final Intent webIntent = new Intent(RewardsGainChooseRewardActivity.this, RewardsLegalActivity.class);
            // The legal screen gets a fixed web address in the webUrl extra.
            webIntent.putExtra("webUrl", "https://rewards-app.example/#/faq");
            startActivity(webIntent);
        });


        // call API to get the points
        SnappyRewardsRESTService.getEstimatedPoints(this, flowContext.totalBillAmount, flowContext.orderType, flowContext.category, flowContext.userAuthToken, new SnappyRequestCallback<RewardPoints[]>() {
            @Override
            public void onSuccess(RewardPoints[] result, Header[] headers, int statusCode) {
                // The result is stored on the flow context before redrawing, so later updateSplit
                // calls reuse it. A null result becomes an empty list, so only the header amount
                // is refreshed.
                flowContext.setEstimatedPoints(result);
                final List<RewardPoints> pointList = new ArrayList<>();
                if (null != result) {
                    Collections.addAll(pointList, result);
                }
                updatePointsEarned(pointList);
            }

            // Failures are ignored, and the points area keeps whatever was last drawn.
            @Override
            public void onError(ErrorREST error) {
            }
        });


        // redeemable items label
        final TextView rewardCatalogueLabel = findViewById(R.id.redeemable_items_label);
        rewardCatalogueLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        // add all the fields
        final Locale sLocale = ((RewardsApplication) getApplication()).getStoreLocale();
        final List<RewardsItem> items = store.getStorePointRewards();

        // i counts every item, not only the three that are shown. After the loop it equals the
        // list size and drives the more-items label.
        int i = 0;
        // there are 3 views
        final RedeemItemView item1 = findViewById(R.id.redeem_item_preview1);
        final RedeemItemView item2 = findViewById(R.id.redeem_item_preview2);
        final RedeemItemView item3 = findViewById(R.id.redeem_item_preview3);
        for (RewardsItem item : items) {

            i++;

            // Items after the third get no view, but they are still counted in i.
            RedeemItemView itemView = null;
            if (i == 1) {
                itemView = item1;
            } else if (i == 2) {
                itemView = item2;
            } else if (i == 3) {
                itemView = item3;
            }

            // populate, only 3 items will be added
            if (null != itemView) {
                itemView.setVisibility(View.VISIBLE);
                itemView.setRewardsItem(item, sLocale);
            }
        }

        // see full menu button
        final TextView fullMenuButton = findViewById(R.id.points_button_expand_label);
        fullMenuButton.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        // For example, with five store rewards the first three previews are filled and the label
        // is built from 5 - 3 = 2 more items.
        if (i > 3) {
            // more than 3 items
            fullMenuButton.setVisibility(View.VISIBLE);
            fullMenuButton.setText(getString(R.string.x_more, (i - 3)));
            fullMenuButton.setPaintFlags(fullMenuButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            fullMenuButton.setOnClickListener(v -> {
                final Intent detailIntent = new Intent(RewardsGainChooseRewardActivity.this, RewardsOptionDetailActivity.class);
                startActivity(detailIntent);
            });

        } else {
            fullMenuButton.setVisibility(View.GONE);
        }

        // Without cash back, the cash back texts, the top action container and the "or" label are
        // hidden, and the second points button becomes the visible points choice.
        if (!store.rewardsCashBackSupported) {
            // fix the cash back descriptions
            TextView whatIsCashBackView = (TextView) findViewById(R.id.choose_rewards_cash_back_explain);
            whatIsCashBackView.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            whatIsCashBackView.setVisibility(View.GONE);

            whatIsCashBackView = (TextView) findViewById(R.id.choose_rewards_what_is_cash_back);
            whatIsCashBackView.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
            whatIsCashBackView.setVisibility(View.GONE);

            findViewById(R.id.choose_rewards_top_action_container).setVisibility(View.GONE);

            pointsBtn2.setVisibility(View.VISIBLE);

            final TextView orLabel = findViewById(R.id.choose_rewards_or);
            orLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeSecondary));
            orLabel.setVisibility(View.GONE);

            final TextView firstLine = findViewById(R.id.choose_rewards_line1);
            final TextView secondLine = findViewById(R.id.choose_rewards_line2);
            // The two heading lines are replaced with congratulation texts, since only one kind of
            // reward remains.
            firstLine.setText(R.string.congratulations);
            secondLine.setText(R.string.you_can);
            firstLine.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
            secondLine.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
        }

        // eligible for membership
        final TextView eligibleLabel = findViewById(R.id.eligible_label);
        eligibleLabel.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));
    }

    @Override
    public void onStart() {
        super.onStart();

        // show the back button only when started from the membership selection
        if ("MembershipSelectionActivity".equals(getIntent().getStringExtra(RewardsGainChooseRewardActivity.INTENT_CALLING_ACTIVITY))) {
            // The exit flag is true in both branches; only the back flag depends on the caller.
            setBackAndExitVisibility(true, true);
        } else {
            setBackAndExitVisibility(false, true);
        }
    }

    /**
     * Redraws the header amount and the points area for the party total held in splitData.
     * updateSplit calls it, and so does the estimated-points response.
     */
    private void updatePointsEarned(List<RewardPoints> pointList) {
        // show the points and the relevant scrollview container
        final LinearLayout tierContainer = findViewById(R.id.rewards_gain_tier_container);
        // The container is cleared on every call, so repeated redraws on each split change do not
        // stack tier cards.
        tierContainer.removeAllViewsInLayout();

        int partySize = splitData.getTotalParties();
        // Clamping to at least 1 keeps a zero or negative total from causing a division by zero
        // below.
        if (partySize < 1) {
            partySize = 1;
        }

        final TextView tv = findViewById(R.id.amount_spent);
        // This writes the per-party share into the same header onCreate fills with the full bill.
        // Because onCreate calls updateSplit after its own header code, the per-party share
        // replaces the full bill.
        final String amountStr = Utils.getCurrencyString(flowContext.totalBillAmount / partySize, ((RewardsApplication) (getApplication())).getStoreLocale());
        tv.setText(amountStr);

        // With no points, the method returns after updating the header. The visibility of the tier
        // views stays as it was, but the card container has already been emptied.
        if (pointList == null || pointList.isEmpty()) {
            return;
        }

        final View scrollview = findViewById(R.id.rewards_gain_tier_scrollview);
        final View singlePoints = findViewById(R.id.rewards_gain_single_points_container);
        // More than one tier shows a scrolling row with one card per tier. A single entry uses the
        // fixed single-points view instead.
        if (pointList.size() > 1) {
            scrollview.setVisibility(View.VISIBLE);
            singlePoints.setVisibility(View.GONE);

            for (int i = 0; i < pointList.size(); i++) {
                final RewardPoints p = pointList.get(i);
                final View tierCard = getLayoutInflater().inflate(R.layout.view_reward_tier_card, tierContainer, false);
                final TextView tierLabel = tierCard.findViewById(R.id.tier_name);
                final TextView ptsNumber = tierCard.findViewById(R.id.tier_points);
                final TextView ptsLabel = tierCard.findViewById(R.id.pts_label);
                // The tier title comes from the store, looked up by the tier status code.
                tierLabel.setText(store.getTierName(p.tierStatusCode));

                // Integer division truncates each party's share. For example, 250 points over 3
                // parties shows 83.
                final int points = p.points / partySize;
                ptsNumber.setText(Integer.toString(points));
                ptsNumber.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeSecondary));
                ptsLabel.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeSecondary));

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only a left margin is added, so the first card sits flush and each later card is
                // spaced from the one before it.
                if (i != 0) {
                    // add a margin if not the 1st item
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.padding), 0, 0, 0);
                }
                tierContainer.addView(tierCard, params);
            }

        } else {
            final RewardPoints p = pointList.get(0);
            scrollview.setVisibility(View.GONE);
            singlePoints.setVisibility(View.VISIBLE);

            final TextView ptsNumber = findViewById(R.id.rewards_gain_single_points);
            // The same truncating per-party division as the tier cards: 100 points over 3 parties
            // shows 33.
            final int points = p.points / partySize;
            ptsNumber.setText(Integer.toString(points));
            ptsNumber.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

            final TextView ptsLabel = findViewById(R.id.points_label);
            ptsLabel.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
        }

    }

    /**
     * Stores the total party count, switches between the start-split button and the in-progress
     * controls, then redraws the points using the cached estimate. currentIndex only picks the
     * stop button's text; the label reads the index from splitData.
     */
    private void updateSplit(int partySize, int currentIndex) {
        splitData.setTotalParties(partySize);
        // A total of one or fewer counts as no split, so only the start-split button is shown.
        if (partySize <= 1) {
            // no split
            splitLabel.setVisibility(View.GONE);
            splitRewards.setVisibility(View.VISIBLE);
            splitAdd.setVisibility(View.GONE);
            splitStop.setVisibility(View.GONE);
        } else {
            // split in progress
            splitRewards.setVisibility(View.GONE);
            splitLabel.setVisibility(View.VISIBLE);
            splitLabel.setText(getString(R.string.split_party_label, splitData.getCurrentIndex(), partySize));

            splitAdd.setVisibility(View.VISIBLE);
            splitStop.setVisibility(View.VISIBLE);
            // At the first party the stop button cancels the split. At a later party it ends the
            // split and pays out the finished parties.
            if (currentIndex == 1) {
                splitStop.setText(R.string.cancel_split);
            } else {
                splitStop.setText(R.string.no_more_splitter);
            }
        }

        updatePointsEarned(flowContext.getEstimatedPoints());
    }

    /**
     * Disables the reward buttons before starting the gain sub-flow, so repeated taps cannot start
     * it again, and both callbacks turn them back on. It passes the full bill amount and the split
     * state, not the per-party share.
     */
    private void onNext(EarnRewardRequest.REWARD_TYPE rewardType) {

        setButtonsEnabled(false);
        RewardsFlowUtil.startGainRewardSubFlow(this, flowContext, flowContext.totalBillAmount, rewardType, splitData, o -> {
            // success, enable buttons
            setButtonsEnabled(true);
        }, o -> {
            // cancel, enable buttons
            setButtonsEnabled(true);
        });
    }

    @Override
    public void onBackPressed() {
        // A null back view also makes back presses do nothing.
        if (rewardsBack != null && rewardsBack.getVisibility() == View.VISIBLE) {
            // only allow going back when the back button is shown
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // finish this activity when the started gain flow completes
        if (requestCode == 101) {

            // Only RESULT_OK closes this screen. Any other result leaves it open so the customer
            // can choose again, and other request codes go to the base class.
            if (resultCode == RESULT_OK) {
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        pointsBtn.setEnabled(enabled);
        pointsBtn2.setEnabled(enabled);
        cashBtn.setEnabled(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reset button state
        setButtonsEnabled(true);
    }
}
