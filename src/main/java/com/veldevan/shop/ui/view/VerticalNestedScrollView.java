/*
 * A NestedScrollView that calls computeScroll on each ACTION_DOWN before the normal intercept
 * logic runs.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class VerticalNestedScrollView extends NestedScrollView {
    public VerticalNestedScrollView(Context context) {
        super(context);
    }

    public VerticalNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // computeScroll advances any running scroll animation, so the base class decides whether
        // to intercept from the current scroll position.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.computeScroll();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
