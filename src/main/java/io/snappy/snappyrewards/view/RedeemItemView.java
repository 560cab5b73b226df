/*
 * Displays one rewards item as a name, an image and a cost. init inflates the layout, finds the
 * four child views and sets their text colors. setRewardsItem then fills them from a RewardsItem.
 * It shows the cost in points when the item has any, and otherwise passes redeemCredit with the
 * given locale to Utils.getCurrencyString.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import io.snappy.common.model.RewardsItem;
import io.snappy.common.util.ImageLoader;
import io.snappy.common.util.SnappySingleton;
import io.snappy.common.util.Utils;
import io.snappy.snappyrewards.R;

import java.util.Locale;

public class RedeemItemView extends ConstraintLayout {

    TextView costLabel;
    TextView costUnit;
    TextView nameLabel;
    ImageView itemImage;

    public RedeemItemView(Context context) {
        super(context);
        init(context);
    }

    public RedeemItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RedeemItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){

        inflate(context, R.layout.view_redeem_item, this);
        nameLabel = findViewById(R.id.redeem_item_name);
        itemImage = findViewById(R.id.redeem_item_image);
        costLabel = findViewById(R.id.redeem_item_cost);
        costUnit = findViewById(R.id.redeem_item_unit);

        nameLabel.setTextColor(context.getResources().getColor(R.color.rewards_tertiary_label_color));
        costLabel.setTextColor(context.getResources().getColor(R.color.rewards_primary_label_color));
        costUnit.setTextColor(context.getResources().getColor(R.color.rewards_primary_label_color));
    }

    public void setRewardsItem(RewardsItem item, Locale locale){
        // The name is chosen for the language code current at the call.
        nameLabel.setText(item.getName(SnappySingleton.getLanguageCode()));
        // The rectangle image takes priority over imageURL. If both are empty no load starts, and
        // the image view keeps whatever it showed before.
        if(!TextUtils.isEmpty(item.rectangleImageURL)){
            ImageLoader.loadImageBitMap(getContext(), itemImage, item.rectangleImageURL);
        }else if(!TextUtils.isEmpty(item.imageURL)){
            ImageLoader.loadImageBitMap(getContext(), itemImage, item.imageURL);
        }

        // A positive redeemPoints takes precedence: 150 points shows "150" with the points
        // abbreviation, and redeemCredit is not shown.
        if(item.redeemPoints > 0) {
            costUnit.setText(R.string.points_abbreviation);
            costLabel.setText(Integer.toString(item.redeemPoints));
            costUnit.setVisibility(View.VISIBLE);
        } else {
            // With zero or negative points the unit is hidden with GONE, so it takes no space next
            // to the currency text.
            costUnit.setText("");
            costUnit.setVisibility(View.GONE);
            costLabel.setText(Utils.getCurrencyString(item.redeemCredit, locale));
        }
    }

}
