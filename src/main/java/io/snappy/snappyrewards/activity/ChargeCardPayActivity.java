/*
 * Pays a customer's bill with one or more of their store charge cards, then continues the rewards
 * flow. The flow context from the intent supplies the user, their cards, the bill total and the
 * auth token. Cards appear in a horizontally snapping list; each shows a pay button, or a delete
 * button when its balance is zero. Each pay request allows partial payment. The reply lowers the
 * card's shown balance, adds to totalPaid and the joined transaction ids, and either shows the
 * remaining amount or, once nothing remains, moves on through onPaymentSuccess. Paying without a
 * card goes on to earning rewards or to the end screen, depending on the store's guest rewards
 * feature.
 */
package io.snappy.snappyrewards.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import cz.msebera.android.httpclient.Header;

import io.snappy.common.util.ErrorREST;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.SnappyRequestCallback;
import io.snappy.common.util.UIUtils;
import io.snappy.common.util.Utils;
import io.snappy.common.view.HorizontalSpaceItemDecoration;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.EarnRewardRequest;
import io.snappy.snappyrewards.model.MembershipTransaction;
import io.snappy.snappyrewards.model.RewardsFlowContext;
import io.snappy.snappyrewards.model.StoreChargeCardPayRequest;
import io.snappy.snappyrewards.model.StoreChargeCardPayResponse;
import io.snappy.snappyrewards.model.StoreChargeCardREST;
import io.snappy.snappyrewards.service.SnappyRewardsRESTService;
import io.snappy.snappyrewards.util.RewardsFlowUtil;
import io.snappy.snappyrewards.util.RewardsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChargeCardPayActivity extends RewardsBaseActivity {

    private RewardsFlowContext flowContext;
    RecyclerView cardContainer;
    ChargeCardsAdapter adapter;
    private final SnapHelper snapHelper = new PagerSnapHelper();
    TextView amountToPay;
    TextView amountPaid;
    Button payOffline;
    /**
     * Amount still to pay, in currency units; replaced by the server's remaining amount after each
     * partial payment.
     */
    double totalToPay;
    /**
     * Running sum, in currency units, of what charge cards have paid on this screen.
     */
    double totalPaid;
    private String transactionId = UUID.randomUUID().toString();
    /**
     * Comma-joined server transaction ids of all card payments; null until the first payment
     * succeeds.
     */
    String allTransactions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charge_card_pay);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.SnappyDefaultThemeBackground));

        flowContext = getIntent().getParcelableExtra("flowContext");

        // Without a flow context or user there are no cards or token to work with, so the screen
        // ends through the critical-error path before touching any view.
        if (flowContext == null || flowContext.getUser() == null) {
            RewardsUtil.handleCriticalError(this);
            return;
        }


        TextView noCards = (TextView) findViewById(R.id.no_cards);
        noCards.setTextColor(getResources().getColor(R.color.SnappyDefaultThemeTextColor));

        cardContainer = (RecyclerView) findViewById(R.id.cards_container);
        adapter = new ChargeCardsAdapter();
        // setData copies the list, so a deleted card leaves only the adapter's list. updateCard,
        // however, changes the same card objects the user holds.
        adapter.setData(flowContext.getUser().getChargeCards());
        cardContainer.setAdapter(adapter);
        snapHelper.attachToRecyclerView(cardContainer);

        HorizontalSpaceItemDecoration horizontalSpaceItemDecoration = new HorizontalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.rewards_small_padding));
        cardContainer.addItemDecoration(horizontalSpaceItemDecoration);

        // Shows the "no cards" label in place of the list when the user has no cards or the list
        // is null.
        if (flowContext.getUser().getChargeCards() == null || flowContext.getUser().getChargeCards().isEmpty()) {
            noCards.setVisibility(View.VISIBLE);
            cardContainer.setVisibility(View.GONE);
        } else {
            noCards.setVisibility(View.GONE);
            cardContainer.setVisibility(View.VISIBLE);
        }

        amountToPay = (TextView) findViewById(R.id.amount_to_pay);
        amountToPay.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));

        amountPaid = (TextView) findViewById(R.id.amount_paid);
        amountPaid.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        payOffline = (Button) findViewById(R.id.pay_offline);
        payOffline.setOnClickListener((view)-> {
            onPayOffline();
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.rewards_tertiary_label_color));

        // Starts with the full bill, nothing paid and the non-partial labels.
        updateAmountToPay(flowContext.totalBillAmount, 0, false);
    }

    /**
     * The parameter amountToPay shadows the TextView field, hence this.amountToPay below. The
     * remaining amount is replaced, while paidAmount is added. For example, a bill of 50 with a
     * card paying 30 leaves totalToPay 20 and totalPaid 30, and the labels show 20 remaining and
     * 30 paid.
     */
    private void updateAmountToPay(double amountToPay, double paidAmount, boolean isPartial) {
        totalToPay = amountToPay;
        totalPaid += paidAmount;
        if (isPartial) {
            this.amountToPay.setText(getString(R.string.remaining_amount_to_pay, Utils.getCurrencyString(amountToPay, store)));
            this.payOffline.setText(R.string.pay_remaining_without_charge_card);
            amountPaid.setVisibility(View.VISIBLE);
            amountPaid.setText(getString(R.string.amount_paid, Utils.getCurrencyString(totalPaid, store)));
        } else {
            this.amountToPay.setText(getString(R.string.amount_to_pay, Utils.getCurrencyString(amountToPay, store)));
            this.payOffline.setText(R.string.pay_without_charge_card);
            amountPaid.setVisibility(View.GONE);
        }
    }

    private class ChargeCardsAdapter extends RecyclerView.Adapter<ChargeCardViewHolder> {

        private List<StoreChargeCardREST> mData = new ArrayList<>();

        public void setData(List<StoreChargeCardREST> data) {
            // Clears first, so a null list leaves the adapter empty rather than keeping old cards.
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }
            ChargeCardsAdapter.this.notifyDataSetChanged();
        }

        @Override
        public ChargeCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ChargeCardPayActivity.this).inflate(R.layout.view_charge_card, parent, false);
            ChargeCardViewHolder holder = new ChargeCardViewHolder(view);
            return holder;
        }

        /**
         * Removes only the first card whose code matches; an unknown code changes nothing.
         * notifyItemRemoved updates just that row.
         */
        void deleteCard(String cardNo) {
            for (int i = 0; i < mData.size(); i++) {
                if (cardNo.equals(mData.get(i).code)) {
                    mData.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
        }

        void updateCard(double amountToPay, String cardNo) {
            for (int i = 0; i < mData.size(); i++) {
                StoreChargeCardREST card = mData.get(i);
                if (cardNo.equals(card.code)) {
                    // Balances are kept in cents while amounts are in currency units, so a payment
                    // of 12.50 subtracts 1250.
                    card.balance -= amountToPay * 100;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        @Override
        public void onBindViewHolder(ChargeCardViewHolder holder, int position) {
            StoreChargeCardREST storeChargeCardREST = mData.get(position);
            holder.setItem(storeChargeCardREST);
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }
    }

    private class ChargeCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        StoreChargeCardREST model;
        View rootView;
        ImageView image;
        TextView balance;
        Button payBtn;

        ChargeCardViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            image = (ImageView) rootView.findViewById(R.id.image);
            balance = (TextView) rootView.findViewById(R.id.balance);
            payBtn = (Button) rootView.findViewById(R.id.pay_button);

            balance.setTextColor(getResources().getColor(R.color.rewards_primary_label_color));
            payBtn.setBackground(UIUtils.getButtonBackground(getResources().getColor(R.color.rewards_button_backgroundStart), getResources().getColor(R.color.rewards_button_backgroundEnd), getResources().getColor(R.color.SnappyDefaultThemeLightGray)));

            payBtn.setOnClickListener(this);
        }

        void setItem(StoreChargeCardREST model) {
            this.model = model;
            if (model.imageURL != null) {
                ImageLoader.loadImageBitMap(ChargeCardPayActivity.this, image, model.imageURL);
            }
            // Converts cents to currency units for display, e.g. 1250 shows as 12.50 in the
            // store's currency.
            balance.setText(Utils.getCurrencyString((double) model.balance/100, store));
            // The zero-balance test here matches the one in onClick, so the button label always
            // agrees with what a tap does.
            if (model.balance == 0) {
                payBtn.setText(R.string.delete_card);
            } else {
                payBtn.setText(R.string.pay_with_this_card);
            }
        }

        @Override
        public void onClick(View v) {
            if (model.balance == 0) {
                onDeleteCard(model);
            } else {
                onPayWithCard(model);
            }
        }
    }

    private void onDeleteCard(StoreChargeCardREST model) {
        showLoading();
        // The card code is captured before the async call, so the callback deletes the card that
        // was tapped.
        final String cardNo = model.code;
        SnappyRewardsRESTService.chargecardDelete(this, flowContext.userAuthToken, model.code, new SnappyRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean response, Header[] headers, int statusCode) {
                // Once the activity is no longer initialized, the callback returns without
                // touching views.
                if (!isInitialized) {
                    return;
                }
                hideLoading();
                adapter.deleteCard(cardNo);
                return;
            }

            @Override
            public void onError(ErrorREST errorCode) {
                if (!isInitialized) {
                    return;
                }
                hideLoading();
                Toast.makeText(ChargeCardPayActivity.this, errorCode.getMessage(), Toast.LENGTH_LONG).show();
            }
        } );
    }

    /**
     * billAmount is always the original total, while paymentAmount is what is still unpaid. With
     * partial payment allowed, a card whose balance is short can cover part of the amount.
     */
    private void onPayWithCard(StoreChargeCardREST model) {
        StoreChargeCardPayRequest payRequest = new StoreChargeCardPayRequest();
        payRequest.allowPartialPay = true;
        payRequest.cardNo = model.code;
        payRequest.billAmount = flowContext.totalBillAmount;
        payRequest.tipAmount = 0;
        payRequest.paymentAmount = totalToPay;
        payRequest.staffName = flowContext.staffName;
        payRequest.tableNumber = flowContext.tableNo;
        final String cardNo = model.code;

        showLoading();
        SnappyRewardsRESTService.chargecardPay(this, flowContext.userAuthToken, payRequest, new SnappyRequestCallback<StoreChargeCardPayResponse>() {
            @Override
            public void onSuccess(StoreChargeCardPayResponse response, Header[] headers, int statusCode) {
                if (!isInitialized) {
                    return;
                }
                hideLoading();
                if (response == null) {
                    Toast.makeText(ChargeCardPayActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Builds the id list in payment order, e.g. "a" after the first payment and "a,b"
                // after the second.
                if (allTransactions == null) {
                    allTransactions = response.transactionId;
                } else {
                    allTransactions += "," + response.transactionId;
                }
                // Deducts what the server actually charged, which may be less than requested, from
                // the card's shown balance.
                adapter.updateCard(response.amountPaid, cardNo);
                if (response.amountRemaining == 0) {
                    // totalPaid does not yet include this reply here. With 30 paid earlier and a
                    // reply of amountToPay 20 and amountPaid 20, spend and paid are both 50.
                    onPaymentSuccess(totalPaid + response.amountToPay, totalPaid + response.amountPaid);
                } else {
                    // Still owing: the remaining amount becomes the new target and this payment is
                    // added to totalPaid.
                    updateAmountToPay(response.amountRemaining, response.amountPaid, true);
                    transactionId = UUID.randomUUID().toString();
                }
            }

            @Override
            public void onError(ErrorREST errorCode) {
                if (!isInitialized) {
                    return;
                }
                hideLoading();
                Toast.makeText(ChargeCardPayActivity.this, errorCode.getMessage(), Toast.LENGTH_LONG).show();
            }
        } );
    }

    private void onPayOffline() {
        // After a partial card payment, finishing without a card records the remaining amount as
        // spending with nothing paid.
        if (totalPaid > 0) {
            onPaymentSuccess(this.totalToPay, 0);
            return;
        }
        // With no card payment, the flow continues without a payBillTransaction: to points earning
        // on the full bill, or to the end screen marked CHARGE_CARD.
        if (store.features.guestRewardsSupported) {
            RewardsFlowUtil.startGainRewardSubFlow(this, flowContext, flowContext.totalBillAmount, EarnRewardRequest.REWARD_TYPE.POINTS, null, null, null);
        } else {
            RewardsFlowUtil.startRewardsGainEndActivity(this, flowContext.getCustomerId(), null, null, RewardsGainEndActivity.TYPE.CHARGE_CARD, flowContext);
        }
    }

    private void onPaymentSuccess(double spend, double paidAmount) {
        // The bill transaction is attached to a new context built from the current one, carrying
        // the joined ids, APPROVED status, spend and paid amount to the next screen.
        RewardsFlowContext newFlowContext = new RewardsFlowContext(flowContext);
        MembershipTransaction payBillTransaction = new MembershipTransaction();
        payBillTransaction.id = allTransactions;
        payBillTransaction.status = MembershipTransaction.TRANSACTION_STATUS.APPROVED;
        payBillTransaction.spending = spend;
        payBillTransaction.paidAmount = paidAmount;
        newFlowContext.payBillTransaction = payBillTransaction;
        if (store.features.guestRewardsSupported) {
            // Points are earned on the full bill total, not on the spend value recorded in the
            // transaction.
            RewardsFlowUtil.startGainRewardSubFlow(this, newFlowContext, flowContext.totalBillAmount, EarnRewardRequest.REWARD_TYPE.POINTS, null, null, null);
        } else {
            RewardsFlowUtil.startRewardsGainEndActivity(this, flowContext.getCustomerId(), null, null, RewardsGainEndActivity.TYPE.CHARGE_CARD, newFlowContext);
        }
    }
}
