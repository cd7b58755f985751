/*
 * Extends DrawerLayout so that an exception thrown while deciding whether to intercept a touch is
 * logged instead of propagating.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.veldevan.kernel.Logger;

public class CustomDrawerLayout extends DrawerLayout {
    private static final String TAG = CustomDrawerLayout.class.getSimpleName();

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        }
        catch(Exception ex) {
            // After logging, returning false means the drawer does not intercept, so the event
            // goes on to the child views.
            Logger.e(TAG, "Trapped exception in onInterceptTouchEvent", ex);
        }
        return false;
    }
}
