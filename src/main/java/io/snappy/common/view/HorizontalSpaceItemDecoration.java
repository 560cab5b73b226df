/*
 * Gives every RecyclerView item the same left and right margin, so neighbours end up two margins
 * apart: with margin 8 there are 16 pixels between items and 8 at each end.
 */
package io.snappy.common.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    public HorizontalSpaceItemDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        parent.getChildLayoutPosition(view);

        outRect.right = margin;
        outRect.left = margin;
    }
}
