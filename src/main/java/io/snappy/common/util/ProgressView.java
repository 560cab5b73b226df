/*
 * Shows a centred progress spinner over one content view while that view is hidden. showLoadingTo
 * makes the content INVISIBLE and adds this frame to the content's parent, sized to the content's
 * edges. hideLoading removes the frame and makes the content visible again. The parentView and
 * contentView fields remember the current target, so one instance covers one content view at a
 * time. A new showLoadingTo call first undoes the previous one. The frame is only added when the
 * parent is a RelativeLayout or a ConstraintLayout.
 */
package io.snappy.common.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

/**
 * Displays the progress spinner on Screen
 */
public class ProgressView extends FrameLayout {


    private ProgressBar progressBar;
    private ViewGroup parentView;
    private View contentView;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Every constructor calls this, so the spinner is the frame's only child, sized to its content
     * and centred in whatever bounds the frame gets.
     */
    private void init() {
        progressBar = new ProgressBar(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        addView(progressBar);
    }

    /**
     * The content view needs an id, because every alignment rule below refers to
     * showLoadingTo.getId(). viewId becomes this frame's own id, which the ConstraintSet
     * connections need.
     */
    public void showLoadingTo(View showLoadingTo, final ViewGroup parentView, int viewId) {
        // Restores the previously covered view first, so switching targets never leaves an old
        // view hidden.
        if (this.parentView != null && this.contentView != null) {
            this.parentView.removeView(this);
            this.contentView.setVisibility(VISIBLE);

        }
        setId(viewId);
        this.contentView = showLoadingTo;
        this.parentView = parentView;
        // INVISIBLE rather than GONE keeps the content's space in the layout, so the spinner
        // aligned to its edges takes the same size.
        showLoadingTo.setVisibility(INVISIBLE);
        if (parentView instanceof RelativeLayout) {
            RelativeLayout relativeLayout = (RelativeLayout) parentView;
            // Zero width and height plus alignment to all four edges stretches this frame to
            // exactly the content's bounds.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(0, 0);
            relativeParams.addRule(RelativeLayout.ALIGN_TOP, showLoadingTo.getId());
            relativeParams.addRule(RelativeLayout.ALIGN_BOTTOM, showLoadingTo.getId());
            relativeParams.addRule(RelativeLayout.ALIGN_START, showLoadingTo.getId());
            relativeParams.addRule(RelativeLayout.ALIGN_END, showLoadingTo.getId());
            relativeLayout.addView(this, relativeParams);
        } else if (parentView instanceof ConstraintLayout) {
            ConstraintLayout constraintLayout = (ConstraintLayout) parentView;
            // A 0 by 0 size in ConstraintLayout means match constraints, so the four connections
            // below decide the frame's size.
            ConstraintLayout.LayoutParams constraintParams = new ConstraintLayout.LayoutParams(0, 0);
            // The frame is added before cloning so that the cloned ConstraintSet already contains
            // this id; applyTo then writes the new connections back.
            constraintLayout.addView(this, constraintParams);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(getId(), ConstraintSet.TOP, showLoadingTo.getId(), ConstraintSet.TOP);
            constraintSet.connect(getId(), ConstraintSet.START, showLoadingTo.getId(), ConstraintSet.START);
            constraintSet.connect(getId(), ConstraintSet.BOTTOM, showLoadingTo.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(getId(), ConstraintSet.END, showLoadingTo.getId(), ConstraintSet.END);
            constraintSet.applyTo(constraintLayout);
        }
    }

    /**
     * Does nothing if showLoadingTo was never called. The fields are kept, so a later
     * showLoadingTo still sees the last target.
     */
    public void hideLoading() {
        if (parentView != null && contentView != null) {
            parentView.removeView(this);
            contentView.setVisibility(VISIBLE);
        }
    }

}
