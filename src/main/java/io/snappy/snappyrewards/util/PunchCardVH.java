/*
 * Binds one punch card definition and its optional progress card to a row, showing the earned
 * count against the count needed to redeem. A row counts as complete when earned reaches
 * redeemCount. That decides the colours, the arrow tint, and whether a tap goes to the shared
 * listener or to an error dialog. In preview mode the progress text is hidden, and every row is
 * styled and handled as complete.
 */
package io.snappy.snappyrewards.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.snappy.common.util.ImageLoader;
import io.snappy.snappyrewards.R;

public class PunchCardVH extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView itemIcon;
    private TextView itemName;
    private TextView itemDescription;
    private TextView rate;
    private ImageView arrow;
    private boolean previewOnly;
    private View.OnClickListener itemClickListener;

    PunchCardVH(Context context, @NonNull View itemView, boolean previewOnly, View.OnClickListener clickListener) {
        super(itemView);
        this.previewOnly = previewOnly;
        this.context = context;
        this.itemClickListener = clickListener;
        itemIcon = itemView.findViewById(R.id.punch_card_icon);
        itemName = itemView.findViewById(R.id.punch_card_name);
        itemDescription = itemView.findViewById(R.id.punch_card_description);
        rate = itemView.findViewById(R.id.punch_card_rate);
        arrow = itemView.findViewById(R.id.item_arrow);
    }

    public void setData(PunchCardAdapter.PunchcardItem dataItem) {
        if (!TextUtils.isEmpty(dataItem.definition.imageURL)) {
            ImageLoader.loadImageBitMap(context, itemIcon, dataItem.definition.imageURL);
        } else {
            itemIcon.setImageDrawable(null);
        }
        itemName.setText(dataItem.definition.getName());
        itemDescription.setText(dataItem.definition.getDescription());
        itemDescription.setTextColor(ContextCompat.getColor(context,
                R.color.rewards_tertiary_label_color));
        // The tag is the card, not the definition, so a listener reading it gets null for a
        // definition the user has no card for.
        itemView.setTag(dataItem.card);
        // No card counts as zero earned, so a definition without a card is complete only when its
        // redeemCount is 0 or less.
        int earned = dataItem.card == null ? 0 : dataItem.card.earned;
        // Example: earned 3 with redeemCount 5 gives the disabled colours and a rate built from 3,
        // 5 and the definition's plural word. Earned 5 or more gives the enabled colours.
        if (earned >= dataItem.definition.redeemCount) {
            itemName.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_enabled_color));
            rate.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_enabled_color));
        } else {
            itemName.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_disabled_color));
            rate.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_disabled_color));
        }
        rate.setText(
                context.getString(R.string.punch_card_x_outof_y,
                        earned,
                        dataItem.definition.redeemCount,
                        dataItem.definition.getPlural(context)));

        if (itemClickListener == null) {
            arrow.setVisibility(View.GONE);
        }
        // Preview rows show only the icon, name and description. The progress text set above is
        // still filled in, just hidden.
        if (previewOnly) {
            rate.setVisibility(View.GONE);
        } else {
            rate.setVisibility(View.VISIBLE);
        }

        // This block sets the name colour a second time. In preview mode an incomplete card
        // therefore ends with the enabled name colour, while the rate keeps the disabled colour
        // chosen above.
        if (previewOnly || earned >= dataItem.definition.redeemCount) {
            arrow.setColorFilter(ContextCompat.getColor(context,
                    R.color.rewards_tertiary_label_color));
            itemName.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_enabled_color));
            if (itemClickListener != null) {
                itemView.setOnClickListener(itemClickListener);
            }
        }
        else {
            arrow.setColorFilter(ContextCompat.getColor(context,
                    R.color.rewards_hint_color));
            itemName.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_disabled_color));
            if (itemClickListener != null) {
                // Incomplete rows answer a tap with an explanatory dialog in place of the shared
                // listener.
                itemView.setOnClickListener(action -> {
                    AlertDialog dialog = (new AlertDialog.Builder(context))
                            .setTitle(R.string.redeem_error_title)
                            .setMessage(R.string.redeem_punch_card_error_body)
                            .setPositiveButton(R.string.ok,
                                    (DialogInterface dialogInterface, int i) ->
                                        dialogInterface.dismiss()
                            ).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                });
            }
        }
    }
}
