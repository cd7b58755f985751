/*
 * Inflates a layout and binds eight child views, each looked up by resource id, into final fields
 * of a ViewBinding whose root is the inflated LinearLayout. The static inflate method is the only
 * way to build an instance, because the constructor is private. It resolves the children in a
 * fixed order and returns a binding only when every lookup succeeds. A missing child stops the
 * chain and raises a NullPointerException naming that child's resource, and callers otherwise read
 * the public fields or getRoot.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;

public final class PrivacyPolicyBinding implements ViewBinding {
    /**
     * Root of the inflated layout, kept private and reachable only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout ccpa;
    @NonNull
    public final TextView bodyText;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final LinearLayoutCompat doNotSellPersonalInfoContainer;
    @NonNull
    public final TextView footerText;
    @NonNull
    public final LinearLayout privacyPolicy;
    @NonNull
    public final TextView actionText;
    @NonNull
    public final TextView linkText;

    /**
     * Private so that instances come only from inflate, which has already checked that all eight
     * looked-up children are non-null before calling it.
     */
    private PrivacyPolicyBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout ccpa,
            @NonNull TextView bodyText, @NonNull TextView titleText, @NonNull LinearLayoutCompat doNotSellPersonalInfoContainer,
            @NonNull TextView footerText, @NonNull LinearLayout privacyPolicy, @NonNull TextView actionText,
            @NonNull TextView linkText) {
        this.rootView = rootView;
        this.ccpa = ccpa;
        this.bodyText = bodyText;
        this.titleText = titleText;
        this.doNotSellPersonalInfoContainer = doNotSellPersonalInfoContainer;
        this.footerText = footerText;
        this.privacyPolicy = privacyPolicy;
        this.actionText = actionText;
        this.linkText = linkText;
    }

    @NonNull
    public static PrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup group,
            boolean attachToParent) {
        // Inflates without attaching and adds the view to group afterwards only when asked; with
        // attachToParent true, group must be non-null or addView throws NullPointerException.
        View view = inflater.inflate(2131558666, group, false);
        if (attachToParent) {
            group.addView(view);
        }
        // Tracks the id of the view being looked up, for the error message if it is missing
        int missingId = 2131362048;
        // Each lookup runs only if the previous one succeeded, and missingId is set just before
        // it, so the first null result leaves its own id behind; for example, if ccpa and bodyText
        // resolve but titleText is null, the error names titleText's resource.
        LinearLayout ccpa = (LinearLayout) view.findViewById(2131362048);
        if (ccpa != null) {
            missingId = 2131362049;
            TextView bodyText = (TextView) view.findViewById(2131362049);
            if (bodyText != null) {
                missingId = 2131362050;
                TextView titleText = (TextView) view.findViewById(2131362050);
                if (titleText != null) {
                    missingId = 2131362301;
                    LinearLayoutCompat doNotSellPersonalInfoContainer = (LinearLayoutCompat) view.findViewById(2131362301);
                    if (doNotSellPersonalInfoContainer != null) {
                        missingId = 2131362302;
                        TextView footerText = (TextView) view.findViewById(2131362302);
                        if (footerText != null) {
                            missingId = 2131362818;
                            LinearLayout privacyPolicy = (LinearLayout) view.findViewById(2131362818);
                            if (privacyPolicy != null) {
                                missingId = 2131362820;
                                TextView actionText = (TextView) view.findViewById(2131362820);
                                if (actionText != null) {
                                    missingId = 2131362822;
                                    TextView linkText = (TextView) view.findViewById(2131362822);
                                    if (linkText != null) {
                                        // Casts the inflated root to LinearLayout, so the layout's
                                        // root element must be one or this throws
                                        // ClassCastException.
                                        return new PrivacyPolicyBinding((LinearLayout) view, ccpa,
                                                bodyText, titleText, doNotSellPersonalInfoContainer, footerText, privacyPolicy,
                                                actionText, linkText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; a view already added to group above is not
        // removed before the exception is thrown.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    @NonNull
    public View getRoot() {
        // Returns the LinearLayout given to the constructor, which for instances built by inflate
        // is the inflated view itself.
        return rootView;
    }
}
