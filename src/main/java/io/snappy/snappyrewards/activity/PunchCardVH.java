/*
 * Binds one punch-card row in a RecyclerView: the card's name, a PunchCardView and an optional
 * rate line. setData stores the bound PunchCard. The PunchCardView listener, registered once in
 * the constructor, writes the view's amount back into whichever card is bound at event time and
 * then notifies the owner. setData must therefore run before the user can touch the view.
 */
package io.snappy.snappyrewards.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.snappy.snappyrewards.R;
import io.snappy.snappyrewards.view.PunchCardView;

public class PunchCardVH extends RecyclerView.ViewHolder {

    private PunchCard data;
    private PunchCardVHListener listener;

    Context context;
    private PunchCardView pcv;
    private TextView name;
    private TextView rate;

    public interface PunchCardVHListener {
        void onAmountChanged(PunchCard card);
        void onMore(PunchCard card);
    }

    public PunchCardVH(Context context, View itemView, PunchCardVHListener listener, boolean showRate) {
        super(itemView);

        this.context = context;
        this.listener = listener;

        name = itemView.findViewById(R.id.item_name);
        rate = itemView.findViewById(R.id.item_rate);
        name.setTextColor(context.getResources().getColor(R.color.rewards_tertiary_label_color));
        rate.setTextColor(context.getResources().getColor(R.color.SnappyDefaultThemeTextColor));
        rate.setVisibility(showRate ? View.VISIBLE : View.GONE);

        pcv = itemView.findViewById(R.id.punch_card_view);
        // Created once per holder and reused across rebinds; it reads data when an event fires,
        // not when the listener is registered.
        pcv.setValueChangedListener(new PunchCardView.PunchCardListener() {
            @Override
            public void onValueChanged(PunchCardView view) {
                data.amount = view.getAmount();
                listener.onAmountChanged(data);
            }

            @Override
            public void onMore() {
                PunchCardVH.this.listener.onMore(data);
            }
        });
    }

    public void setData(final PunchCard punchCard) {
        data = punchCard;

        name.setText(data.def.getName());

        // The view's visible amount is set from the definition's redeem count before the card's
        // current amount is applied.
        pcv.setVisibleAmount(data.def.redeemCount);
        pcv.setAmount(data.amount);

        // For example, amountEarned 3 and redeemCount 10 fill the string as 3, 10 and the
        // definition's plural text.
        rate.setText(context.getString(R.string.punch_card_x_outof_y, data.amountEarned, data.def.redeemCount, data.def.getPlural(context)));
    }
}
