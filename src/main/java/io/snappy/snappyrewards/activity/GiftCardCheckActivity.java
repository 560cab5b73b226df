/*
 * Shows the status and balance of one gift card that arrives in the launching intent. onCreate
 * reads the card and sets the labels by its status. Approved and holding cards show their amount
 * as the current balance. Claimed cards and every other status show a zero balance and put the
 * card's amount in the previous-amount row. The done button leaves through the base activity's
 * onExitToMain.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.model.GiftCardREST;

public class GiftCardCheckActivity extends RewardsBaseActivity {
    private static final String INTENT_GIFT_CARD = "giftCard";

    /**
     * The card is carried as a parcelable extra. It must not be null, because onCreate switches on
     * its status without a check.
     */
    public static Intent getCreateIntent(Context context, GiftCardREST giftCard) {
        Intent intent = new Intent(context, GiftCardCheckActivity.class);
        intent.putExtra(INTENT_GIFT_CARD, giftCard);
        return intent;
    }

    GiftCardREST giftCard;

    @Override
    public void onStart() {
        super.onStart();
        setBackAndExitVisibility(true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gift_card_check);

        ((Button) findViewById(R.id.giftcard_done)).setOnClickListener(v -> onExitToMain());

        giftCard = getIntent().getParcelableExtra(INTENT_GIFT_CARD);

        TextView amountLabel = findViewById(R.id.giftcard_amount);
        View prevAmountContainer = findViewById(R.id.gift_card_prev_amount_container);
        TextView prevAmountLabel = findViewById(R.id.giftcard_prev_amount);
        TextView statusLabel = findViewById(R.id.giftcard_status);

        switch (giftCard.status) {
            case APPROVED:
                statusLabel.setText(R.string.gift_card_status_approved);
                // Amounts are formatted for the store held by the base activity. An approved or
                // holding card keeps the previous-amount row hidden.
                amountLabel.setText(Utils.getCurrencyString(giftCard.amount, store));
                prevAmountContainer.setVisibility(View.GONE);
                break;
            case HOLDING:
                statusLabel.setText(R.string.gift_card_status_holding);
                amountLabel.setText(Utils.getCurrencyString(giftCard.amount, store));
                prevAmountContainer.setVisibility(View.GONE);
                break;
            // A claimed card of 25.00 shows 0.00 as its balance, with 25.00 in the previous-amount
            // row.
            case CLAIMED:
                statusLabel.setText(R.string.gift_card_status_claimed);
                amountLabel.setText(Utils.getCurrencyString(0.0, store));
                prevAmountContainer.setVisibility(View.VISIBLE);
                prevAmountLabel.setText(Utils.getCurrencyString(giftCard.amount, store));
                break;
            // Any status other than the three above is labelled no longer valid, with the same
            // zero balance and previous-amount layout as a claimed card.
            default:
                amountLabel.setText(Utils.getCurrencyString(0.0, store));
                statusLabel.setText(R.string.gift_card_status_no_longer_valid);
                prevAmountContainer.setVisibility(View.VISIBLE);
                prevAmountLabel.setText(Utils.getCurrencyString(giftCard.amount, store));
                break;
        }
    }
}
