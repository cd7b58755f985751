/*
 * A LinearLayout whose horizontal position can be set as a fraction of its own width, using the
 * width recorded on each size change.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SlidingLinearLayout extends LinearLayout {

    private int containerWidth;

    public SlidingLinearLayout(Context context) {
        super(context);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.containerWidth = w;
    }

    public void setXFraction(float fraction) {
        // Example: fraction -1 at width 720 puts x at -720; with no size yet the view is parked at
        // -9999.
        final float tx = containerWidth > 0 ? (fraction * containerWidth) : -9999.0f;
        this.setX(tx);
    }
}
