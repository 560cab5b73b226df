/*
 * Binds one reward item to a row and decides whether the user's point balance can redeem it. The
 * cost shows a points figure for items with a positive point price and a store-currency amount
 * otherwise. Available rows pass taps to the shared listener. Other rows show an error dialog
 * whose message depends on the item's price type. The item is stored as the row's tag, which both
 * the shared listener and the dialog handler can read.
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

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;

public class RewardsOptionVH extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView itemIcon;
    private TextView itemName;
    private TextView itemCost;
    private ImageView arrow;
    private long points;
    private View.OnClickListener itemClickListener;

    RewardsOptionVH(Context context, @NonNull View itemView, long pts, View.OnClickListener clickListener) {
        super(itemView);
        this.context = context;
        this.points = pts;
        this.itemClickListener = clickListener;
        itemIcon = itemView.findViewById(R.id.reward_item_icon);
        itemName = itemView.findViewById(R.id.reward_item_name);
        itemCost = itemView.findViewById(R.id.reward_item_cost);
        arrow = itemView.findViewById(R.id.reward_item_arrow);
     }

    public void setData(RewardsItem dataItem) {
        if (!TextUtils.isEmpty(dataItem.imageURL)) {
            ImageLoader.loadImageBitMap(context, itemIcon, dataItem.imageURL);
        } else {
            itemIcon.setImageDrawable(null);
        }
        // The name is chosen for the app's current language code.
        itemName.setText(dataItem.getName(SnappySingleton.getLanguageCode()));
        // The name colour is the same on every row; availability changes only the cost colour and
        // the arrow tint.
        itemName.setTextColor(ContextCompat.getColor(context,
                R.color.rewards_hint_color));
        // Example: redeemPoints 250 shows the points_earned string with 250. redeemPoints 0 shows
        // redeemCredit formatted for the store's locale.
        if (dataItem.redeemPoints > 0)
            itemCost.setText(context.getString(R.string.points_earned, dataItem.redeemPoints));
        else {
            String money = Utils.getCurrencyString(dataItem.redeemCredit,
                SnappySingleton.getStoreLocale());
            itemCost.setText(money);
        }

        itemView.setTag(dataItem);
        // An item is available only when it has a positive point price that the balance covers. A
        // balance of 500 makes a 300-point item available but not a 600-point one. Credit-priced
        // items, with redeemPoints 0 or less, are never available here.
        boolean available = (dataItem.redeemPoints > 0) && (this.points >= dataItem.redeemPoints);

        if (itemClickListener == null) {
            arrow.setVisibility(View.GONE);
        }

        if (available){
            arrow.setColorFilter(ContextCompat.getColor(context,
                    R.color.rewards_tertiary_label_color));
            itemCost.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_enabled_color));
            if(itemClickListener != null) {
                itemView.setOnClickListener(itemClickListener);
            }
        }else{
            arrow.setColorFilter(ContextCompat.getColor(context,
                    R.color.rewards_hint_color));
            itemCost.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_disabled_color));
            if(itemClickListener != null) {
                itemView.setOnClickListener(action->{
                    String body;
                    // The tag set during binding is read back here, so the message matches the
                    // item bound at the time of the tap.
                    RewardsItem item = (RewardsItem) action.getTag();
                    // An unavailable points item means the balance is below its price. Every other
                    // item gets the cash message.
                    if (item.redeemPoints > 0)
                        body = context.getString(R.string.redeem_points_error_body);
                    else
                        body = context.getString(R.string.redeem_cash_error_body);

                    AlertDialog dialog = (new AlertDialog.Builder(context))
                            .setTitle(R.string.redeem_error_title).setMessage(body).setPositiveButton(R.string.ok,
                                    (DialogInterface dialogInterface, int i) -> {
                                        dialogInterface.dismiss();
                                    }).create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                });
            }
        }
    }
}
