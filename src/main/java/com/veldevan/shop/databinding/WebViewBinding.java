/*
 * Inflates a layout with no parent and resolves a container, an image, a message text view and a
 * web view by id before building the binding. inflate checks those four in that order and throws a
 * NullPointerException naming the first missing id, so a returned instance has every field set.
 * getRootLayout returns the same root as getRoot, typed as RelativeLayout so callers need no cast.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.veldevan.shop.R;

public final class WebViewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    public final LinearLayout linearContainer;
    @NonNull
    public final ImageView imageView;
    @NonNull
    public final WebView webview;

    private WebViewBinding(
            @NonNull RelativeLayout rootLayout,
            @NonNull LinearLayout linearContainer,
            @NonNull ImageView imageView,
            @NonNull TextView message,
            @NonNull WebView webview
    ) {
        this.rootLayout = rootLayout;
        this.linearContainer = linearContainer;
        this.imageView = imageView;
        this.webview = webview;
    }
    public @NonNull
    RelativeLayout getRootLayout(){
        return rootLayout;
    }
    @Override
    public @NonNull
    View getRoot() {
        return rootLayout;
    }

    public static @NonNull
    WebViewBinding inflate(@NonNull LayoutInflater layoutInflater) {
        // A null parent means the root's layout parameters are not resolved against any container,
        // and the view comes back detached; the caller must add getRoot to a hierarchy itself.
        View view = layoutInflater.inflate(2131558777, null, false);
        // Leaves the block with the id of the first required view that is missing.
        int id;
        missingId:
        {
            id = 2131361945;
            LinearLayout linearContainer = view.findViewById(id);
            if (linearContainer == null) {
                break missingId;
            }

            id = 2131362160;
            ImageView imageView = view.findViewById(id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.message;
            TextView msg = view.findViewById(id);
            if (msg == null) {
                break missingId;
            }

            id = R.id.webview;
            WebView webview = view.findViewById(id);
            if (webview == null) {
                break missingId;
            }

            // The cast requires the layout's top-level view to be a RelativeLayout.
            return new WebViewBinding((RelativeLayout) view, linearContainer, imageView, msg, webview);
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

}
