/*
 * A CoordinatorLayout whose horizontal position can be set as a fraction of its own width, using
 * the width recorded on each size change.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SlidingCoordinatorLayout extends CoordinatorLayout {

    private int containerWidth;

    public SlidingCoordinatorLayout(Context context) {
        super(context);
    }

    public SlidingCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.containerWidth = w;
    }

    public void setXFraction(float fraction) {
        // Example: fraction 0.5 at width 1080 puts x at 540; until a size is known the view is
        // parked at -9999, far to the left.
        final float tx = containerWidth > 0 ? (fraction * containerWidth) : -9999.0f;
        this.setX(tx);
    }
}
