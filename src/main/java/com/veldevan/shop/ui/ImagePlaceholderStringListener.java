/*
 * Glide request listener that drives a placeholder overlay for one thumbnail container.
 * Construction resets the container to visible and hides its thumb_image view. A failed load
 * cross-fades the placeholder out and that image in, and a successful load fades the whole
 * container out and then hides it. After starting its own animation, each callback forwards to an
 * optional wrapped listener, whose answer becomes the return value.
 */
package com.veldevan.shop.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

public class ImagePlaceholderStringListener<T> implements RequestListener<T> {

    final ImageView image;
    private final View placeholder;
    final View container;

    private final RequestListener<T> listener;
    /**
     * Read once when the class loads, so Controller must already be set up by then; only the
     * success fade uses it, while the failure cross-fade keeps the default animator duration.
     */
    private static final int animDuration = Controller.getInstance().getResources().getInteger(android.R.integer.config_mediumAnimTime);

    public ImagePlaceholderStringListener(View container, boolean isSwatch) {
        this(container, isSwatch, null);
    }

    public ImagePlaceholderStringListener(View container, RequestListener<T> listener) {
        this(container, false, listener);
    }

    /**
     * Both public constructors funnel here; resetting alpha and visibility matters if the same
     * container is reused, since an earlier onResourceReady leaves it faded to zero and GONE.
     */
    private ImagePlaceholderStringListener(View container, boolean isSwatch, RequestListener<T> listener) {
        this.container = container;
        image = container.findViewById(R.id.thumb_image);
        placeholder = container.findViewById(R.id.placeholder);

        this.listener = listener;

        this.container.setAlpha(1f);
        this.container.setVisibility(View.VISIBLE);
        image.setVisibility(View.GONE);
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<T> target, boolean isFirstResource) {
        image.setVisibility(View.VISIBLE);

        // Set before the animator starts so the image does not show at full opacity in the frame
        // before the fade begins.
        image.setAlpha(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(placeholder, "alpha", 1f, 0f))
        .with(ObjectAnimator.ofFloat(image, "alpha", 0f, 1f));
        // End and cancel both pin the image to full opacity, so an interrupted cross-fade never
        // leaves it partly transparent.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                image.setAlpha(1f);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                image.setAlpha(1f);
            }
        });
        set.start();

        // With no wrapped listener this returns false, which tells Glide to carry on with its
        // normal failure handling for the target.
        return listener != null && listener.onLoadFailed(e, model, target, isFirstResource);
    }

    @Override
    public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
        image.setVisibility(View.GONE);

        // A hardware layer lets the alpha fade be drawn as one texture; it is dropped again
        // whether the animation ends or is cancelled.
        container.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        Animator animator = ObjectAnimator.ofFloat(container, "alpha", 1f, 0f);
        animator.setDuration(animDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                container.setLayerType(View.LAYER_TYPE_NONE, null);
                // Setting GONE after the fade, on cancel as well, means the container always ends
                // up out of layout even when the fade is interrupted.
                container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                container.setLayerType(View.LAYER_TYPE_NONE, null);
                container.setVisibility(View.GONE);
            }
        });

        animator.start();

        // Same delegation rule as onLoadFailed: false without a wrapped listener lets Glide
        // deliver the resource to its target as usual.
        return listener != null && listener.onResourceReady(resource, model, target, dataSource, isFirstResource);
    }

}
