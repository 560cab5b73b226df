/*
 * Builds a one-to-ten tap rating row under a question label and reports the chosen score through
 * RatingView. Every constructor runs init, which inflates the layout and creates ten numbered
 * circles. Each circle is tagged with its own value and sends its clicks to this view's onClick. A
 * tap reads the tag, and onRatingChanged stores it and repaints every circle. setRatingDefinition
 * supplies the question text and the item that getItem later returns with the score.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.snappy.common.model.StoreRating;
import io.snappy.common.util.SnappySingleton;
import io.snappy.snappyrewards.R;

import java.util.ArrayList;
import java.util.List;

public class LongRatingView extends LinearLayout implements View.OnClickListener, RatingView {

    TextView                      nameLabel;
    Drawable                      fill;
    Drawable                      nonFill;
    int                           fillColor;
    int                           nonFillColor;
    /**
     * Selected score: 0 until the first tap, then 1 to 10 taken from a circle's tag.
     */
    int                           rating;
    /**
     * Circles in creation order, so index i is the circle labelled i+1; onRatingChanged relies on
     * that order.
     */
    List<TextView>                ratingViews = new ArrayList<>();
    StoreRating.StoreRatingItem   item;

    public LongRatingView(Context context) {
        super(context);
        init(context);
    }

    public LongRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LongRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        inflate(context, R.layout.view_long_rating, this);
        setOrientation(VERTICAL);

        nameLabel = findViewById(R.id.long_rating_question);

        LinearLayout ratingBar = findViewById(R.id.long_rating_rating_bar);
        int circleSize = context.getResources().getDimensionPixelSize(R.dimen.rewards_rating_circle_size);
        int circleSpacing = context.getResources().getDimensionPixelSize(R.dimen.rewards_rating_circle_spacing);
        nonFill = context.getResources().getDrawable(R.drawable.rating_circle_empty, null);
        fill = context.getResources().getDrawable(R.drawable.rating_circle_filled, null);
        fillColor = ContextCompat.getColor(context, android.R.color.white);
        nonFillColor = ContextCompat.getColor(context, R.color.SnappyDefaultThemeLightGray);

        // Each circle's text and tag are both i, so onClick can recover the score from the tag
        // without parsing the text.
        for(int i=1;i<=10;i++) {
            TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.view_long_rating_text_view, ratingBar, false);
            view.setText(Integer.toString(i));
            view.setTag(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(circleSize, circleSize);
            // Only circles after the first get a left margin, so there is spacing between circles
            // but none before the first.
            if(i != 1)
                params.setMargins(circleSpacing, 0, 0, 0);
            ratingBar.addView(view, params);
            ratingViews.add(view);
            view.setClickable(true);
            view.setOnClickListener(this);
        }
    }

    public void setRatingDefinition(StoreRating.StoreRatingItem item){
        // The label text is resolved once, with the language code current at this call.
        nameLabel.setText(item.getName(SnappySingleton.getLanguageCode()));
        this.item = item;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public StoreRating.StoreRatingItem getItem() {
        return item;
    }

    /**
     * Fills every circle whose value is at most the score and empties the rest. With rating 4,
     * indexes 0 to 3 (labels 1 to 4) get the filled drawable and white text, and indexes 4 to 9
     * get the empty drawable and gray text.
     */
    private void onRatingChanged(int rating){
        this.rating = rating;
        for(int i=0;i<ratingViews.size();i++){
            if(rating >= (i+1)) {
                ratingViews.get(i).setBackground(fill);
                ratingViews.get(i).setTextColor(fillColor);
            }else {
                ratingViews.get(i).setBackground(nonFill);
                ratingViews.get(i).setTextColor(nonFillColor);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // Only views tagged with an Integer, which here are the ten circles, change the score.
        if(tag instanceof Integer) onRatingChanged((int)tag);
    }
}
