/*
 * Binds one coupon to its row: icon, name, description, rule text, and the styling and tap
 * handling that depend on eligibility. The adapter supplies the context, the eligibility flag and
 * the shared click listener once, at creation. setData runs again each time the holder is reused
 * for another coupon. The coupon is stored as the row's tag so a shared listener can tell which
 * coupon was tapped.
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
import io.snappy.snappyrewards.model.CouponREST;

public class CouponVH extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView itemIcon;
    private TextView itemName;
    private TextView itemDescription;
    private TextView itemEligibility;
    private ImageView arrow;
    private boolean eligibleOnly;
    private View.OnClickListener itemClickListener;

    CouponVH(Context context, @NonNull View itemView, boolean eligibleOnly, View.OnClickListener clickListener) {
        super(itemView);
        this.context = context;
        this.eligibleOnly = eligibleOnly;
        this.itemClickListener = clickListener;
        itemIcon = itemView.findViewById(R.id.coupon_icon);
        itemName = itemView.findViewById(R.id.coupon_name);
        itemDescription = itemView.findViewById(R.id.coupon_description);
        itemEligibility = itemView.findViewById(R.id.coupon_eligibility);
        arrow = itemView.findViewById(R.id.reward_item_arrow);
    }

    public void setData(CouponREST dataItem) {
        // Clearing the drawable when there is no URL keeps a reused row from showing the previous
        // coupon's icon.
        if (!TextUtils.isEmpty(dataItem.imageUrl)) {
            ImageLoader.loadImageBitMap(context, itemIcon, dataItem.imageUrl);
        } else {
            itemIcon.setImageDrawable(null);
        }

        itemName.setText(dataItem.name);
        itemDescription.setText(dataItem.description);
        itemDescription.setTextColor(context.getResources().getColor(R.color.rewards_tertiary_label_color));
        itemView.setTag(dataItem);
        // Each rule description is followed by a newline, so ["Min 10", "Once a day"] becomes "Min
        // 10\nOnce a day\n", and an empty list gives an empty string.
        StringBuilder builder = new StringBuilder();
        for(String desc:dataItem.getRuleDescriptions()){
            builder.append(desc);
            builder.append('\n');
        }
        itemEligibility.setText(builder.toString());

        // With no listener the row does nothing on tap, so the arrow is hidden.
        if (itemClickListener == null) {
            arrow.setVisibility(View.GONE);
        }

        // An ineligible coupon is dimmed only in eligibleOnly mode. With the flag off, every
        // coupon takes the enabled branch whatever isEligible() returns.
        if (eligibleOnly && !dataItem.isEligible()){
            arrow.setColorFilter(ContextCompat.getColor(context,
                    R.color.rewards_hint_color));
            itemName.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_disabled_color));
            if(itemClickListener != null) {
                // Ineligible rows still respond to taps, but they show an error dialog instead of
                // calling the shared listener. Both branches set a listener on every bind, so a
                // reused row never keeps the other branch's handler.
                itemView.setOnClickListener(action->{
                    AlertDialog dialog = (new AlertDialog.Builder(context))
                            .setTitle(R.string.redeem_error_title)
                            .setMessage(R.string.redeem_coupon_error_body)
                            .setPositiveButton(R.string.ok,
                                    (DialogInterface dialogInterface, int i) -> {
                                        dialogInterface.dismiss();
                                    }).create();
                    // The dialog closes either through its OK button or by a touch outside it.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                });
            }
        }else{
            arrow.setColorFilter(ContextCompat.getColor(context,
                    R.color.rewards_tertiary_label_color));
            itemName.setTextColor(ContextCompat.getColor(context,
                    R.color.rewards_redeem_item_enabled_color));
            if(itemClickListener != null) {
                itemView.setOnClickListener(itemClickListener);
            }
        }
        itemEligibility.setTextColor(ContextCompat.getColor(context,
                R.color.rewards_hint_color));
    }
}
