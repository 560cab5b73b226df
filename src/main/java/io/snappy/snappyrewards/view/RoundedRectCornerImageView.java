/*
 * An image view that clips its own drawing to a rounded rectangle with an 18-pixel corner radius
 * covering the whole view. On each draw it rebuilds a single reused path from the current size.
 */
package io.snappy.snappyrewards.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedRectCornerImageView extends androidx.appcompat.widget.AppCompatImageView {

    private float radius = 18.0f;
    private Path path;
    private RectF rect;

    public RoundedRectCornerImageView(Context context) {
        super(context);
        init();
    }

    public RoundedRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedRectCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rect is rebuilt from the current size on each draw, so the clip follows any resize.
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // Clipping must come before super.onDraw so the image content is confined to the rounded
        // shape.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }

}
