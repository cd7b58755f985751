/*
 * Binds a WWMTAttributeItem into a card with an optional media thumbnail, a video badge, a local
 * icon and a title. The whole card is clickable only when the item has a selection route. Every
 * branch sets visibility and listeners in both directions, so a reused card does not carry over an
 * earlier item's state.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.veldevan.shop.Controller;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.WWMTAttributeItem;
import com.veldevan.shop.ui.ImagePlaceholderStringListener;
import com.veldevan.shop.util.ImageUtil;

public class WwmtAttributeView extends CardView {
    private View actionView;
    private View imageLoadingView;
    private ImageView imageView;
    private View badgeView;
    private ImageView iconView;
    private TextView titleText;
    private View bottomBar;

    public WwmtAttributeView(Context context) {
        super(context);
    }

    public WwmtAttributeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WwmtAttributeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        actionView = findViewById(2131362581);
        imageLoadingView = findViewById(2131362793);
        imageView = findViewById(2131363284);
        badgeView = findViewById(2131363298);
        iconView = findViewById(2131363283);
        titleText = findViewById(2131363281);
        bottomBar = findViewById(2131363280);
    }

    public void setAttributeItem(@NonNull final WWMTAttributeItem item) {
        final Resources r = getResources();

        final String imageUrl = item.getIconUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            actionView.setVisibility(GONE);
        }
        else {
            actionView.setVisibility(VISIBLE);

            // The loading view is shown before the Glide request starts, and the request gets
            // ImagePlaceholderStringListener built with that view.
            imageLoadingView.setVisibility(VISIBLE);
            Glide.with(imageView)
                    .load(imageUrl)
                    .listener(new ImagePlaceholderStringListener<>(imageLoadingView, false))
                    .into(imageView);

            boolean isVideo = item.isMediaVideo();
            if (isVideo) {
                badgeView.setVisibility(VISIBLE);
                // A video thumbnail opens the item's route with autoplay on. The route is read
                // again when the thumbnail is clicked.
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Route route = item.getSelectionRoute();
                        if (route != null) {
                            route.setAutoPlayVideo(true);
                            Controller.getInstance().handleRoute(route);
                        }
                    }
                });
            } else {
                badgeView.setVisibility(GONE);
                actionView.setOnClickListener(null);
                // Setting a null listener does not clear clickability that an earlier listener
                // turned on, so it is cleared here explicitly.
                actionView.setClickable(false);
            }
        }

        String posterFrameUrl = item.getPosterFrameUrl();
        boolean hasFrame = !TextUtils.isEmpty(posterFrameUrl);
        if (!hasFrame) {
            iconView.setVisibility(GONE);
        } else {
            // The poster frame URL is mapped to a bundled drawable. A result of 0 or less means no
            // match, and the icon is hidden.
            int drawable = ImageUtil.getDrawableId(posterFrameUrl);
            if (drawable > 0) {
                iconView.setImageResource(drawable);
                iconView.setVisibility(VISIBLE);
            } else {
                iconView.setVisibility(GONE);
            }
        }

        titleText.setText(item.getTitle());

        OnClickListener onClickListener = null;
        if (item.hasSelectionRoute()) {
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Route route = item.getSelectionRoute();
                    if (route != null) {
                        Controller.getInstance().handleRoute(route);
                    }
                }
            };
        }
        setOnClickListener(onClickListener);

        // Background, elevation, enabled state and the bottom bar all follow hasSelectionRoute, so
        // a card without a route looks flat and cannot be clicked.
        setCardBackgroundColor(r.getColor(item.hasSelectionRoute() ? 2131099805 : 2131099679));
        setCardElevation(item.hasSelectionRoute() ? r.getDimensionPixelSize(2131165294) : 0);

        setEnabled(item.hasSelectionRoute());

        bottomBar.setVisibility(item.hasSelectionRoute() ? View.VISIBLE : View.GONE);
    }
}
