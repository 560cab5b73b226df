/*
 * A row of five heart images with a name label, used to rate one StoreRatingItem. Clicking a heart
 * sets the rating to the value tagged on that heart and fills every heart up to it. getRating and
 * getItem expose the result through RatingView. getItem stays null until setRatingDefinition has
 * been called.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import io.snappy.common.model.StoreRating;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;

import java.util.ArrayList;
import java.util.List;

public class ShortRatingView extends LinearLayout implements View.OnClickListener, RatingView {

    TextView nameLabel;

    /**
     * Stays 0 until the first click, and the hearts keep their layout images until then.
     */
    int rating = 0;

    List<ImageView> ratingViews = new ArrayList<>();

    StoreRating.StoreRatingItem item;

    Drawable fill;
    Drawable nonFill;

    @ColorInt
    int fillColor;
    @ColorInt
    int nonFillColor;

    public ShortRatingView(Context context) {
        super(context);
        init(context);
    }

    public ShortRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShortRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_short_rating, this);
        setOrientation(HORIZONTAL);
        nameLabel = (TextView) findViewById(R.id.rewards_rating_name);

        // The same two Drawable instances are set on all five hearts rather than one copy per
        // view.
        nonFill = context.getResources().getDrawable(R.drawable.heart_not_filled, null);
        fill = context.getResources().getDrawable(R.drawable.heart, null);

        ImageView rvr1 = (ImageView) findViewById(R.id.rating_1);
        ImageView rvr2 = (ImageView) findViewById(R.id.rating_2);
        ImageView rvr3 = (ImageView) findViewById(R.id.rating_3);
        ImageView rvr4 = (ImageView) findViewById(R.id.rating_4);
        ImageView rvr5 = (ImageView) findViewById(R.id.rating_5);

        // The order of insertion fixes each heart's position, so index i stands for rating i + 1.
        ratingViews.add(rvr1);
        ratingViews.add(rvr2);
        ratingViews.add(rvr3);
        ratingViews.add(rvr4);
        ratingViews.add(rvr5);

        // each heart is tagged with the rating value it represents (1..5)
        for(int i=0; i<5; i++) {
            ImageView view = ratingViews.get(i);
            view.setTag(i + 1);
            view.setClickable(true);
            view.setOnClickListener(this);
        }
    }

    /**
     * The label shows the item's name in the language code that SnappySingleton returns, and the
     * item is kept so getItem can return it.
     */
    public void setRatingDefinition(StoreRating.StoreRatingItem i) {
        this.nameLabel.setText(i.getName(SnappySingleton.getLanguageCode()));
        item = i;
    }

    @Override
    public int getRating() {
        return rating;
    }

    @Override
    public StoreRating.StoreRatingItem getItem() {
        return item;
    }

    private void onRatingChanged(int newRating) {
        rating = newRating;

        for(int i=0; i<ratingViews.size(); i++) {
            // For example, newRating 3 fills indices 0, 1 and 2 and empties indices 3 and 4.
            if(newRating >= i + 1) {
                ratingViews.get(i).setImageDrawable(fill);
            } else {
                ratingViews.get(i).setImageDrawable(nonFill);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A click on a view without an Integer tag leaves the rating unchanged.
        if(tag instanceof  Integer) {
            onRatingChanged((Integer) tag);
        }
    }
}
