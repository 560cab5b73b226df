/*
 * Shows a count between a remove button and an add button, and lets the user step it up or down.
 * Each click changes currentCount, calls updateView to refresh the label, the button states and
 * visibility, and then tells the optional listener. The min and max bounds are kept only through
 * the buttons' enabled state, so setCount and the other setters store values as given and
 * updateView just reflects them.
 */
package io.snappy.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.snappy.common.R;

public class AddRemoveItemView
        extends LinearLayout {
    private Button addBtn;
    private Button removeBtn;
    private TextView countLabel;
    private AddRemoveItemListener listener;

    private int minCount = 0;
    /**
     * A value of zero or less means no upper limit, and updateView then leaves the add button
     * enabled whatever the count.
     */
    private int maxCount = -1;
    private boolean hideOnZero = false;

    private int currentCount = 0;

    public AddRemoveItemView(Context context) {
        super(context);
        init(context);
    }

    public AddRemoveItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AddRemoveItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setAddRemoveListener(AddRemoveItemListener l) {
        listener = l;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
        updateView();
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        updateView();
    }

    public void setCount(int count) {
        this.currentCount = count;
        updateView();
    }

    public void setHideOnZero(boolean shouldHide) {
        this.hideOnZero = shouldHide;
        updateView();
    }

    /**
     * Recomputes all visible state from the fields, which is why every setter calls it. Example:
     * minCount 0, maxCount 3 and count 3 leave remove enabled and add disabled. With count 0 and
     * hideOnZero set, the remove button and label become INVISIBLE, which keeps their space so the
     * add button does not shift.
     */
    private void updateView() {
        countLabel.setText(Integer.toString(currentCount));
        removeBtn.setEnabled(currentCount > minCount);
        addBtn.setEnabled((maxCount <= 0) || (currentCount < maxCount));
        if (hideOnZero && (currentCount <=0)) {
            removeBtn.setVisibility(INVISIBLE);
            countLabel.setVisibility(INVISIBLE);
        } else {
            removeBtn.setVisibility(VISIBLE);
            countLabel.setVisibility(VISIBLE);
        }
    }

    private void init(Context context) {
        // The three views are looked up after inflating into this layout, so every other method
        // depends on init having run.
        inflate(context, R.layout.view_add_remove_item_view, this);
        addBtn = findViewById(R.id.add_remove_item_add_button);
        countLabel = findViewById(R.id.add_remove_item_count_label);
        removeBtn = findViewById(R.id.add_remove_item_remove_button);

        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count changes before the listener runs, so onAdd can read the new value
                // through getCurrentCount.
                currentCount++;
                updateView();
                if (listener != null)
                    listener.onAdd(AddRemoveItemView.this);
            }
        });

        removeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentCount--;
                updateView();
                if (listener != null)
                    listener.onRemove(AddRemoveItemView.this);
            }
        });
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setButtonHeight(int height) {
        // Both buttons are made square at the given size, and the cast requires their parent to
        // give them LinearLayout params.
        LayoutParams lp = (LayoutParams) addBtn.getLayoutParams();
        lp.height = height;
        lp.width = height;
        addBtn.setLayoutParams(lp);

        lp = (LayoutParams) removeBtn.getLayoutParams();
        lp.height = height;
        lp.width = height;
        removeBtn.setLayoutParams(lp);
    }

    public void setTextSize(float size) {
        addBtn.setTextSize(size);
        removeBtn.setTextSize(size);
        countLabel.setTextSize(size);
    }

    public interface AddRemoveItemListener {
        void onAdd(AddRemoveItemView checkBoxItemView);
        void onRemove(AddRemoveItemView checkBoxItemView);
    }
}
