/*
 * Shared stateless touch listener that hides the soft keyboard on any touch and returns false so
 * the view still handles the event.
 */
package com.veldevan.shop.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

import com.veldevan.shop.util.ViewUtil;

public final class TouchDismissListener implements View.OnTouchListener {

    public static final TouchDismissListener INSTANCE = new TouchDismissListener();

    private TouchDismissListener(){}

    @Override
    public final boolean onTouch(View v, MotionEvent motionEvent) {
        ViewUtil.hideKeyboard(v);
        return false;
    }
}
