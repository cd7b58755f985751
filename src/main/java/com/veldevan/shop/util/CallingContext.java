/*
 * Holds a weak reference to the activity, fragment or view a caller was made from, so helpers can
 * reach the screen without keeping it in memory. getActivity resolves a BaseActivity by trying the
 * stored activity, then the fragment's host activity, then the view's context. contextSet only
 * records whether a non-null object was passed at construction; it does not change when that
 * object is later collected. enabled starts true, and only the fragment-and-flag constructor
 * changes it.
 */
package com.veldevan.shop.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.fragment.BaseFragment;

import java.lang.ref.WeakReference;

public class CallingContext {

    private boolean  contextSet = false;
    private final WeakReference<BaseActivity> activityRef;
    private final WeakReference<BaseFragment> fragmentRef;
    private final WeakReference<View> viewRef;

    private boolean enabled = true;

    /**
     * With no argument, every reference is null, so hasContext is false and both getters return
     * null.
     */
    public CallingContext() {
        activityRef = null;
        fragmentRef = null;
        viewRef = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public BaseActivity getActivity() {
        BaseActivity act = null;
        if (activityRef != null) {
            act = activityRef.get();
        }

        // This fallback also covers a collected activity reference, because get then returns null.
        if (act == null) {
            BaseFragment frag = getFragment();
            if (frag != null) {
                Activity activity = frag.getActivity();
                if (activity instanceof BaseActivity) {
                    act = (BaseActivity) activity;
                }
            }
        }

        if (act == null) {
            View view = null;
            if (viewRef != null) {
                view = viewRef.get();
            }
            if (view != null) {
                Context ctx = view.getContext();
                // Only a context that is itself a BaseActivity matches; wrapped contexts are not
                // unwrapped, so getActivity returns null for them.
                if (ctx instanceof BaseActivity) {
                    act = (BaseActivity) ctx;
                }
            }
        }
        return act;
    }

    @Nullable
    public BaseFragment getFragment() {
        if (fragmentRef == null) {
            return null;
        }
        return fragmentRef.get();
    }

    public boolean hasContext() {
        return contextSet;
    }

    public CallingContext(@Nullable BaseActivity activity) {
        // A null argument is still wrapped in a WeakReference, whose get returns null.
        contextSet = activity != null;
        this.fragmentRef = null;
        this.activityRef = new WeakReference<>(activity);
        this.viewRef = null;
    }

    public CallingContext(@Nullable BaseFragment fragment) {
        contextSet = fragment != null;
        this.activityRef = null;
        this.fragmentRef = new WeakReference<>(fragment);
        this.viewRef = null;
    }

    public CallingContext(@Nullable BaseFragment fragment, boolean enabled) {
        this(fragment);
        this.enabled = enabled;
    }

    public CallingContext(@Nullable View view) {
        contextSet = view != null;
        this.activityRef = null;
        this.fragmentRef = null;
        this.viewRef = new WeakReference<>(view);
    }
}
