/*
 * Shows a horizontal carousel whose tiles grow, regain color and darken their text as they near
 * the focus point, and snaps the nearest tile to that point when a drag ends.
 * setupAdapterAndLayout wires the adapter's click callback, a single item decoration and a
 * CenterLayoutManager, whose smooth scroller lines a target's center up with the list's center. On
 * any draw where the right padding does not match the value derived from the tile size, onDraw
 * sets that padding, scrolls to the first item and attaches a scroll listener. That listener
 * rescales children on every scroll step, snaps after a drag and reports the centered tile's
 * description to the focus listener. findCenterChild is shared by the snap, the focus report and
 * the tap handling.
 */
package com.veldevan.shop.ui.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.gateway.TextUtils2;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.ui.adapter.CarouselAdapter;
import com.veldevan.shop.ui.adapter.CarouselItemDecoration;
import com.veldevan.shop.util.CallingContext;

public class ScalingCarouselRecyclerView extends RecyclerView {

    /**
     * Optional; while null, idle scrolls report nothing.
     */
    private FocusedItemDescriptionListener focusListener;
    /**
     * View ids looked up inside each child during scaling; must be set before onDraw runs, because
     * scaleChildren iterates the array directly.
     */
    private int[] viewsToScale;

    /**
     * Endpoints of the text color blend: a centered tile gets focusedColor and a distant one tends
     * toward unfocusedColor. Java runs field initializers after the RecyclerView super
     * constructor, so getContext() is available here.
     */
    private final int focusedColor = ContextCompat.getColor(getContext(), R.color.body_text);
    private final int unfocusedColor = ContextCompat.getColor(getContext(), R.color.secondary_text);

    /**
     * Handed to the adapter in setupAdapterAndLayout.
     */
    private CarouselAdapter.CarouselItemClickListener itemClickListener = new CarouselAdapter.CarouselItemClickListener() {

        /**
         * Called when a carousel item is tapped. Routes to the tile's url when the carousel is idle
         * and the tapped item is centered; otherwise scrolls the carousel to the tapped position.
         *
         * @param position index of the clicked item
         * @param clickedTile tile model for clicked item
         */
        @Override
        public void onItemClick(final int position, @NonNull final CarouselAdapter.CarouselTile clickedTile) {
            final View view = findCenterChild(ScalingCarouselRecyclerView.this);
            final int centerAdapterPosition = ScalingCarouselRecyclerView.this.getChildAdapterPosition(view);

            // check whether the carousel is idle and the tapped item is centered
            final boolean shouldRouteToUrl = ScalingCarouselRecyclerView.this.getScrollState() ==
                    SCROLL_STATE_IDLE && centerAdapterPosition == position;

            // A tap on a side tile, or any tap during a scroll, only brings that tile to the
            // center; tapping it again once it has settled opens its route.
            if (shouldRouteToUrl) {
                // handle routing when item is clicked
                final Route route = Route.parse(clickedTile.route, new CallingContext(ScalingCarouselRecyclerView.this));
                // A route that does not parse is ignored, so the tap does nothing.
                if (route != null) {
                    TextUtils2.handleAsModal(route, route);
                }
            } else {
                // scroll to target
                ScalingCarouselRecyclerView.this.smoothScrollToPosition(position);
            }
        }
    };

    public ScalingCarouselRecyclerView(@NonNull Context context) {
        super(context);
    }

    public ScalingCarouselRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalingCarouselRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calculates the center-most view in the carousel's view group.
     *
     * @param carousel RecyclerView subclass containing the carousel
     * @return view that is centered in the recycler view's view group
     */
    static View findCenterChild(ScalingCarouselRecyclerView carousel) {
        // Compares each child's center with the point paddingLeft plus half the child's width,
        // where its center would sit if its left edge touched the left padding, and keeps the
        // closest. Returns null when there are no children, and on a tie the earlier child wins
        // because the comparison is strict. Example: paddingLeft 340 and width 400 give 540;
        // centers at 300 and 560 give deltas 240 and 20, so the second child wins.
        View ret = null;
        double delta = 0;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View child = carousel.getChildAt(i);
            int center = (child.getLeft() + child.getRight()) / 2;
            double location = (carousel.getPaddingLeft() + child.getWidth() / 2f);
            double newDelta = Math.abs(location - center);
            if (ret == null || newDelta < delta) {
                ret = child;
                delta = newDelta;
            }
        }
        return ret;
    }

    /**
     * Turns each child's distance from the focus point into scale, saturation, elevation and text
     * color through one Gaussian falloff. Every child must contain carousel_item_image.
     */
    private void scaleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int center = (child.getLeft() + child.getRight()) / 2;
            final double location = (getPaddingLeft() + child.getWidth() / 2f);
            final double delta = location - center;

            // Gaussian with a 200 px spread: d is 1 at the focus point, about 0.61 at 200 px away
            // (e^-0.5), and falls toward 0 further out.
            final double d = Math.pow(Math.E, -(Math.pow(delta, 2) / (2 * Math.pow(
                    200, 2))));
            final double minScaleValue = 0.72f;
            final double maxScaleValue = 0.28f;

            // Scale stays within (0.72, 1.0]: 1.0 when centered, about 0.89 at 200 px.
            final float scale = (float) (minScaleValue + maxScaleValue * d);

            final ImageView imageView = child.findViewById(R.id.carousel_item_image);
            // Pivot values come from the image's bottom and left positions and set the point that
            // scaling grows from.
            imageView.setPivotY(imageView.getBottom());
            imageView.setPivotX(imageView.getLeft());
            imageView.setScaleX(scale);
            imageView.setScaleY(scale);

            // Inverts the scale mapping, so scaledAmount equals d, between 0 and 1; it drives
            // saturation (0 grayscale, 1 full color), elevation and text color together.
            final float scaledAmount = (scale - 0.72f) / 0.28f;
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(scaledAmount);

            for (int id : viewsToScale) {
                View view = child.findViewById(id);

                // Only ImageView and TextView matches change; views of other types found by these
                // ids are left alone.
                if (view instanceof ImageView) {
                    ((ImageView) view)
                            .setColorFilter(new ColorMatrixColorFilter(matrix));
                    // Elevation rises linearly up to the full dimension value at the center.
                    view.setElevation(getResources().getDimensionPixelSize(R.dimen.achat_inline_elevation) * scaledAmount);

                } else if (view instanceof TextView) {

                    final ArgbEvaluator colorEvaluator = new ArgbEvaluator();
                    // Blends from unfocusedColor at 0 to focusedColor at 1.
                    int textColor = (int) colorEvaluator.evaluate(
                            scaledAmount,
                            unfocusedColor, focusedColor);
                    ((TextView) view).setTextColor(textColor);
                }
            }
        }
    }

    /**
     * Runs its setup only while the right padding differs from the value computed below; once
     * setPadding has applied it, later draws return right after super.onDraw.
     */
    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // Get the projected item width
        final Resources res = Controller.getInstance().getResources();
        final int itemWidth = res.getDimensionPixelSize(R.dimen.carousel_tile_size);
        // Example: width 1080 and tile size 400 give padding 340; with paddingLeft 340 the right
        // padding becomes 340 as well.
        final int padding = getWidth() / 2 - itemWidth / 2;

        if (getPaddingRight() == padding * 2 - getPaddingLeft()) return;

        // Only the right padding changes: the left is kept, and the two always add up to twice the
        // computed padding.
        setPadding(getPaddingLeft(), getPaddingTop(), padding * 2 - getPaddingLeft(), getPaddingBottom());
        smoothScrollToPosition(0);

        // A new listener is added each time the setup runs, and each one rescales and snaps
        // independently.
        this.addOnScrollListener(new OnScrollListener() {

            // Whether the current scroll began with a finger drag.
            private boolean isDragging;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                /* if change was state change and we were dragging (user released finger)
                 * snap to the nearest tile */
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isDragging) {
                    isDragging = false;
                    final int position = recyclerView.getChildAdapterPosition(findCenterChild(ScalingCarouselRecyclerView.this));
                    // NO_POSITION, for a view no longer bound to the adapter, skips the snap.
                    if (position != NO_POSITION) smoothScrollToPosition(position);

                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isDragging = true;

                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && focusListener != null) {
                    final View centerChild = findCenterChild(ScalingCarouselRecyclerView.this);
                    final int centerItemPosition = ScalingCarouselRecyclerView.this.getChildAdapterPosition(centerChild);

                    // Only a CarouselAdapter exposes tiles; a null tile sends no callback.
                    if (getAdapter() instanceof CarouselAdapter) {
                        final CarouselAdapter.CarouselTile carouselTile = ((CarouselAdapter) ScalingCarouselRecyclerView.this.getAdapter())
                                .getTile(centerItemPosition);

                        if (carouselTile != null) {
                            focusListener.onFocusedDescriptionChanged(carouselTile.description);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Rescaling on every scroll step keeps the effects in step with the current
                // position.
                scaleChildren();
            }
        });
        // Applies the effects to the first layout before any scroll happens.
        scaleChildren();
    }

    public void setFocusedItemDescriptionListener(@Nullable final FocusedItemDescriptionListener focusedItemDescriptionListener) {
        this.focusListener = focusedItemDescriptionListener;
    }

    public void setViewsToScale(final int[] viewsToScale) {
        this.viewsToScale = viewsToScale;
    }

    /**
     * Configures the carousel's adapter and initializes layout configurations.
     *
     * @param adapter CarouselAdapter to control this recycler view
     */
    public void setupAdapterAndLayout(@NonNull final CarouselAdapter adapter) {
        adapter.setItemClickListener(itemClickListener);

        // Added only when none exist, so repeated setup calls do not stack decorations and their
        // offsets.
        if (this.getItemDecorationCount() == 0) {
            addItemDecoration(new CarouselItemDecoration());
        }
        // Horizontal and not reversed; every smoothScrollToPosition in this class then goes
        // through the centering scroller.
        this.setLayoutManager(new CenterLayoutManager(getContext(), HORIZONTAL, false));
        this.setAdapter(adapter);
    }

    public interface FocusedItemDescriptionListener {

        /**
         * Called when carousel view changes focus.
         *
         * @param description text description for the carousel item
         */
        void onFocusedDescriptionChanged(@Nullable CharSequence description);
    }

    /**
     * Makes smoothScrollToPosition center the target rather than just bring it on screen; used by
     * the snap, taps and the initial scroll.
     */
    public static class CenterLayoutManager extends LinearLayoutManager {

        CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            final RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        private static class CenterSmoothScroller extends LinearSmoothScroller {

            CenterSmoothScroller(Context context) {
                super(context);
            }

            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Distance from the view's center to the box's center, ignoring snapPreference.
                // Example: box 0 to 1000 (center 500) and view 600 to 800 (center 700) give -200,
                // moving the view 200 px back to the center.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // LinearSmoothScroller measures speed in milliseconds per pixel, so multiplying by
                // 5 makes these scrolls five times slower than the default.
                return super.calculateSpeedPerPixel(displayMetrics) * 5;
            }
        }
    }
}
