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

/**
 * Typed views for one inflated layout. Every field is non-null once built, because inflate
 * constructs the binding only after all eight child views are found.
 */
public final class PrivacyPolicyBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout firstContainer;
    @NonNull
    public final TextView firstTitle;
    @NonNull
    public final TextView firstText;
    @NonNull
    public final LinearLayoutCompat secondContainer;
    @NonNull
    public final TextView secondText;
    @NonNull
    public final LinearLayout thirdContainer;
    @NonNull
    public final TextView thirdTitle;
    @NonNull
    public final TextView thirdText;

    private PrivacyPolicyBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout firstContainer,
            @NonNull TextView firstTitle, @NonNull TextView firstText, @NonNull LinearLayoutCompat secondContainer,
            @NonNull TextView secondText, @NonNull LinearLayout thirdContainer, @NonNull TextView thirdTitle,
            @NonNull TextView thirdText) {
        this.rootView = rootView;
        this.firstContainer = firstContainer;
        this.firstTitle = firstTitle;
        this.firstText = firstText;
        this.secondContainer = secondContainer;
        this.secondText = secondText;
        this.thirdContainer = thirdContainer;
        this.thirdTitle = thirdTitle;
        this.thirdText = thirdText;
    }

    /**
     * Inflates the layout and binds its children. If a child id is not found, it throws
     * NullPointerException naming the first missing id. A child of the wrong widget type fails its
     * cast with ClassCastException instead.
     */
    @NonNull
    public static PrivacyPolicyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup group,
            boolean attachToParent) {
        // With attachToRoot false, inflate returns the layout's own root rather than group. The
        // later cast of view to LinearLayout relies on that, so attaching is done separately
        // below.
        View view = inflater.inflate(2131558666, group, false);
        if (attachToParent) {
            group.addView(view);
        }
        // Tracks the id of the view being looked up, for the error message if it is missing
        int missingId = 2131362048;
        LinearLayout firstContainer = (LinearLayout) view.findViewById(2131362048);
        if (firstContainer != null) {
            // Set before each lookup so that, if this lookup returns null, the error names this id
            // rather than the previous one.
            missingId = 2131362049;
            TextView firstTitle = (TextView) view.findViewById(2131362049);
            if (firstTitle != null) {
                missingId = 2131362050;
                TextView firstText = (TextView) view.findViewById(2131362050);
                if (firstText != null) {
                    missingId = 2131362301;
                    LinearLayoutCompat secondContainer = (LinearLayoutCompat) view.findViewById(2131362301);
                    if (secondContainer != null) {
                        missingId = 2131362302;
                        TextView secondText = (TextView) view.findViewById(2131362302);
                        if (secondText != null) {
                            missingId = 2131362818;
                            LinearLayout thirdContainer = (LinearLayout) view.findViewById(2131362818);
                            if (thirdContainer != null) {
                                missingId = 2131362820;
                                TextView thirdTitle = (TextView) view.findViewById(2131362820);
                                if (thirdTitle != null) {
                                    missingId = 2131362822;
                                    TextView thirdText = (TextView) view.findViewById(2131362822);
                                    if (thirdText != null) {
                                        return new PrivacyPolicyBinding((LinearLayout) view, firstContainer,
                                                firstTitle, firstText, secondContainer, secondText, thirdContainer,
                                                thirdTitle, thirdText);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. missingId then holds that view's id, and only
        // the first missing view is reported.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
