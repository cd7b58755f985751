/*
 * Turns single taps on RecyclerView rows into item-click callbacks. A GestureDetector recognises
 * the tap, and the intercept hook finds the touched child and its adapter position before it calls
 * the listener.
 */
package com.veldevan.shop.ui.handler;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        // Because onSingleTapUp returns true, gestureDetector.onTouchEvent reports true only on
        // the up event of a single tap, so drags and flings never count as clicks.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // The detector only sees events that land on a child while a listener is set. A child
        // whose adapter position is below zero, such as RecyclerView.NO_POSITION, is skipped.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e) && view.getChildAdapterPosition(childView) >= 0) {
            listener.onItemClick(childView, view.getChildAdapterPosition(childView));
            // Returning true intercepts the gesture, so the tap is consumed here and not handed to
            // the child view.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) { }
}
