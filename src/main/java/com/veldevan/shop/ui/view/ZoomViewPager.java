/*
 * A ViewPager that asks a TouchImageView directly whether it can pan, so a zoomed image scrolls
 * before the pager takes the swipe.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Lets Touch Image Views pan horizontally before the ViewPager takes over the swipe.
 */
public class ZoomViewPager extends ViewPager {
    public ZoomViewPager(Context context) {
        super(context);
    }

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(@NonNull View v, boolean checkV, int dx, int x, int y) {
        if (TouchImageView.class.isInstance(v)) {
            // The direction is inverted because dx is the finger's movement. For example, a drag
            // of +10 asks whether the image can scroll toward negative x. A true result keeps the
            // pager from starting a page swipe.
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        }
        else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
