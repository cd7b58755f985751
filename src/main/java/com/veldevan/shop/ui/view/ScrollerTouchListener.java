/*
 * Lets a horizontally scrolling view hold a gesture against its enclosing ScrollView or
 * NestedScrollView: a touch down stops the parent from intercepting, and a vertical move beyond
 * the slop lets it intercept again. The scrolling ancestor is found once, on the first touch, and
 * the listener keeps per-gesture state about whether blocking is active and where it started, so
 * each view needs its own instance.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

/**
 * Keeps a ScrollView or NestedScrollView parent from intercepting touches on a contained
 * horizontal scroller until the finger has moved vertically past a threshold.
 */
public class ScrollerTouchListener implements View.OnTouchListener {
    // Vertical distance after which the scrolling parent may intercept the gesture again.
    private final float touchSlop;
    private ViewGroup scrollParent;
    private boolean initialized;
    private boolean isIntercepting;
    private float startY;

    ScrollerTouchListener(final Context context) {
        final Resources res = context.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        // 48 dp in pixels; at density 2.0 this is 96 px.
        touchSlop = 48 * metrics.density;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // The ancestor search runs only once; if there is no scrolling ancestor, scrollParent
        // stays null and every later event is ignored.
        if (!initialized) {
            initialized = true;

            // Find the scrolling parent
            ViewParent parent = v.getParent();
            while (parent != null && !(ScrollView.class.isInstance(parent)
                    || NestedScrollView.class.isInstance(parent))) {
                parent = parent.getParent();
            }

            if (parent != null) {
                scrollParent = (ViewGroup) parent;
            }
        }

        if (scrollParent != null) {
            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    scrollParent.requestDisallowInterceptTouchEvent(true);
                    startY = event.getY();
                    isIntercepting = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // After a release, the next move blocks the parent again and restarts the
                    // measurement from the current Y.
                    if (!isIntercepting) {
                        scrollParent.requestDisallowInterceptTouchEvent(true);
                        startY = event.getY();
                        isIntercepting = true;
                    } else {
                        // Check if the user has "broken the tether"
                        if (Math.abs(event.getY() - startY) > touchSlop) {
                            // Moving more than touchSlop up or down from startY hands interception
                            // back to the parent.
                            scrollParent.requestDisallowInterceptTouchEvent(false);
                            isIntercepting = false;
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Lift and cancel always release the block, so it never outlives the gesture.
                    scrollParent.requestDisallowInterceptTouchEvent(false);
                    isIntercepting = false;
                    break;
            }
        }

        // Returning false leaves the event to the view's own touch handling.
        return false;
    }
}
