/*
 * A square button that inflates a layout holding an icon and a label, and gives itself a default
 * square background. When XML attributes are present, it reads the icon and text from the
 * RewardsButtonView styleable. The setters can change the label, the icon or the background
 * afterwards.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import io.snappy.common.util.UIUtils;
import io.snappy.common.view.SquareRelativeLayout;
import io.snappy.snappyrewards.R;

public class RewardsButtonView extends SquareRelativeLayout {

    TextView label;

    ImageView image;

    public RewardsButtonView(Context context) {
        super(context);
        init(context, null);
    }

    public RewardsButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RewardsButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_rewards_button, this);
        this.label = (TextView) findViewById(R.id.button_label);
        this.image = (ImageView) findViewById(R.id.button_icon);
        // The default background is set before the attrs check, so views built in code get it too.
        setBackground(context.getDrawable(R.drawable.reward_button_square_bg));

        // A view built without attributes keeps whatever icon and text the inflated layout
        // declares.
        if(attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RewardsButtonView);
        // index 0: icon, index 1: text
        Drawable icon = a.getDrawable(0);
        String text = a.getString(1);
        // The values are read out before recycling, since the TypedArray must not be used after
        // recycle.
        a.recycle();


        // An attribute missing from XML comes back as null, which clears the layout's icon and
        // shows an empty label.
        image.setImageDrawable(icon);
        label.setText(text);
    }

    public void setText(@StringRes int text) {
        this.label.setText(text);
    }

    public void setText(String text) {
        this.label.setText(text);
    }

    public void setIcon(@DrawableRes int icon) {
        this.image.setImageDrawable(getContext().getDrawable(icon));
    }

    /**
     * Replaces the default background from init with a state-dependent drawable built by UIUtils
     * from the three colors and a fixed 10.
     */
    public void setBackground(@ColorInt int primary, @ColorInt int secondary, @ColorInt int tertiary) {
        setBackground(UIUtils.getStateButtonBackground(primary, secondary, tertiary, 10));
    }
}
