/*
 * Binds a story tile into a card with either a hero or a default layout, texts, an action button
 * and up to four child images. bind loads the first four children into the four image views
 * through Glide and gives each its own route click, while positions without a child get a flat
 * gray placeholder. The maximum heights of the second to fourth images are set by
 * updateImageHeights, which runs on every bind and again after each image loads. It uses a screen
 * width cached statically across holders. Clicks on the row, the description, the action button
 * and each image build a Route and dispatch it through RouterService. onReleased clears all four
 * images.
 */
package com.veldevan.shop.ui.adapter;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.TileType;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.view.ImageViewTopCrop;
import com.veldevan.shop.ui.view.Releasable;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ImageViewUtilKt;

import java.util.List;

public class StoryWindowedViewHolder extends RecyclerView.ViewHolder implements ITileViewHolder, Releasable {
    /**
     * Keyed 1 to 4, not 0 to 3.
     */
    private SparseArray<ImageView> imageViews = new SparseArray<>();
    private TextView titleView;
    private TextView bodyView;
    private View rowView;
    private TextView descriptionView;
    private AppCompatButton actionButton;
    private TextView headlineView;
    private View heroContainer;
    private View defaultContainer;
    private LinearLayout imageContainer;
    private ImageViewTopCrop firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private ImageView fourthImage;
    /**
     * Shared by all holders and read from the display only while it is below 100 px.
     */
    private static int screenWidth = 0;
    /**
     * Per holder; computed once, while it is below 10, from the cached screen width.
     */
    private int maxImageHeight = 0;
    private TextView altTextView;

    StoryWindowedViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.text);
        bodyView = itemView.findViewById(R.id.body);
        rowView = itemView.findViewById(R.id.rowView);
        descriptionView = itemView.findViewById(R.id.descriptionView);
        actionButton = itemView.findViewById(R.id.actionButton);
        headlineView = itemView.findViewById(R.id.headlineView);
        heroContainer = itemView.findViewById(R.id.heroContainer);
        defaultContainer = itemView.findViewById(R.id.defaultContainer);
        altTextView = itemView.findViewById(R.id.altTextView);
        bodyView = itemView.findViewById(R.id.body);
        firstImage = itemView.findViewById(R.id.firstImage);
        secondImage = itemView.findViewById(R.id.secondImage);
        thirdImage = itemView.findViewById(R.id.thirdImage);
        fourthImage = itemView.findViewById(R.id.fourthImage);
        imageContainer = itemView.findViewById(R.id.imageContainer);

        imageViews.put(1, firstImage);
        imageViews.put(2, secondImage);
        imageViews.put(3, thirdImage);
        imageViews.put(4, fourthImage);
    }

    /**
     * The context is cast to AppCompatActivity, so the holder must live inside one. Example: a
     * 1080 px screen gives (1080 - 40) / 3 = 346 with integer division, then 346 * 1.27 = 439 as
     * the cap. The tallest of images two to four is kept unless it is 0 (not yet laid out) or
     * taller than 1.524 times the widest. For example, 400 over 300 keeps 400, while 500 over 300
     * (1.67) falls back to 439. The first image is never capped.
     */
    private void updateImageHeights() {
        if (screenWidth < 100) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            AppCompatActivity appCompatActivity = (AppCompatActivity) imageContainer.getContext();
            Display display = appCompatActivity.getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        }

        if (maxImageHeight < 10) {
            maxImageHeight = (int) ((screenWidth - 40) / 3 * 1.27f);
        }

        int maxImageWidth = Math.max(Math.max(thirdImage.getWidth(), secondImage.getWidth()), fourthImage.getWidth());
        int imageHeight = Math.max(Math.max(thirdImage.getHeight(), secondImage.getHeight()), fourthImage.getHeight());

        if (imageHeight <= 0 || (maxImageWidth > 0 && (((float) imageHeight / (float) maxImageWidth) > 1.524f))) {
            imageHeight = maxImageHeight;
        }
        secondImage.setMaxHeight(imageHeight);
        thirdImage.setMaxHeight(imageHeight);
        fourthImage.setMaxHeight(imageHeight);
        secondImage.invalidate();
        thirdImage.invalidate();
        fourthImage.invalidate();
    }

    /**
     * Does nothing when the index is past the list or the view has no context; with an empty route
     * no listener is set. The Route is built at bind time with the context cast to BaseActivity.
     */
    private void bindRoute(@NonNull List<ITile> imageTiles, int tileIndex, @NonNull View imageView) {
        if (imageTiles.size() > tileIndex && imageView.getContext() != null) {
            ITile tile = imageTiles.get(tileIndex);
            String route = tile.route();
            if (StringUtil.isNotEmpty(route)) {
                Route mRoute = new Route(Uri.parse(route), new CallingContext((BaseActivity) imageView.getContext()));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RouterService.getInstance().dispatchRoute(mRoute);
                    }
                });
            }
        }
    }

    /**
     * Applies the same visibility to the container and to each of the four images.
     */
    private void setImagesVisibility(int visibility) {
        imageContainer.setVisibility(visibility);
        secondImage.setVisibility(visibility);
        thirdImage.setVisibility(visibility);
        fourthImage.setVisibility(visibility);
        firstImage.setVisibility(visibility);
    }

    /**
     * Drawables are cleared first so a recycled holder does not show old images while Glide loads,
     * and heights are capped before any load starts.
     */
    @Override
    public void bind(final @NonNull ITile tile) {
        secondImage.setImageDrawable(null);
        thirdImage.setImageDrawable(null);
        fourthImage.setImageDrawable(null);
        firstImage.setImageDrawable(null);
        firstImage.invalidate();
        updateImageHeights();

        List<ITile> imageTiles = tile.getChildren();
        // ActionCard hides all images even when it has children; a tile without children hides
        // them too.
        if (imageTiles.size() > 0) {
            if (tile.getType2() == TileType.ActionCard) {
                setImagesVisibility(View.GONE);
            } else {
                setImagesVisibility(View.VISIBLE);
                // This looks up keys 1 to 4, so children 0 to 3 reach the four images in order
                // here. The per-position block below routes the four images again by
                // index.
                for (int i = 0; i < 4; i++) {
                    ImageView image = imageViews.get(i + 1);
                    if (image != null) {
                        if (imageTiles.size() > i) {
                            bindRoute(imageTiles, i, image);
                        } else {
                            // Positions past the last child get a center-cropped gray placeholder.
                            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            image.setImageDrawable(image.getResources().getDrawable(R.drawable.flat_gray, null));
                        }
                    }
                }
            }
        } else {
            setImagesVisibility(View.GONE);
        }

        final TileType layout = tile.getType2();

        // A null type returns here, after the images were shown or hidden, with no texts, buttons
        // or image loads set.
        if (layout == null) return;

        // The hero layout uses the category id as its headline. The description gets a click only
        // when route() is non-null, a null check rather than an emptiness check.
        if (layout == TileType.PortraitHeroCard) {
            this.defaultContainer.setVisibility(View.GONE);
            headlineView.setText(tile.getCategoryId());
            heroContainer.setVisibility(View.VISIBLE);

            if (StringUtil.isNotEmpty(tile.getDescription())) {
                descriptionView.setText(tile.getDescription());

                if (tile.route() != null) {
                    descriptionView.setOnClickListener(view -> {
                        String route = tile.route();
                        Route mRoute = new Route(route, new CallingContext((BaseActivity) actionButton.getContext()));
                        RouterService.getInstance().dispatchRoute(mRoute);
                    });
                } else {
                    descriptionView.setOnClickListener(null);
                }
            } else {
                actionButton.setOnClickListener(null);
                actionButton.setVisibility(View.GONE);
            }
        } else {
            this.defaultContainer.setVisibility(View.VISIBLE);
            heroContainer.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(tile.getAltText())) {
            altTextView.setText(tile.getAltText());
            altTextView.setVisibility(View.VISIBLE);
        } else {
            altTextView.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(tile.getCategoryId())) {
            titleView.setText(tile.getCategoryId());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (StringUtil.isNotEmpty(tile.getDescription()) && StringUtil.isNotEmpty(tile.route())) {
            actionButton.setText(tile.getDescription());
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String route = tile.route();
                    Route mRoute = new Route(route, new CallingContext((BaseActivity) actionButton.getContext()));
                    RouterService.getInstance().dispatchRoute(mRoute);
                }
            });
        }

        // The click reads tile.route() when it fires and casts the action button's context to
        // BaseActivity.
        if (StringUtil.isNotEmpty(tile.route())) {
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String route = tile.route();
                    Route mRoute = new Route(route, new CallingContext((BaseActivity) actionButton.getContext()));
                    RouterService.getInstance().dispatchRoute(mRoute);
                }
            });
        } else {
            rowView.setOnClickListener(null);
        }

        if (StringUtil.isNotEmpty(tile.body())) {
            bodyView.setText(tile.body());
            bodyView.setVisibility(View.VISIBLE);
        } else {
            bodyView.setVisibility(View.GONE);
        }

        // Children are loaded in order, and each finished load recomputes the height caps. For
        // example, two children load into the first and second images with their routes, while the
        // third and fourth get the gray placeholder. This runs even for ActionCard, whose images
        // are hidden.
        if (CollectionUtil.isNotEmpty(imageTiles)) {
            final int imageTilesSize = imageTiles.size();
            if (imageTilesSize > 0) {
                Glide.with(this.firstImage).load(imageTiles.get(0).getImageUrl()).listener(imageListener).into(this.firstImage);
                bindRoute(imageTiles, 0, this.firstImage);
            } else {
                firstImage.setImageDrawable(firstImage.getResources().getDrawable(R.drawable.flat_gray, null));
            }

            if (imageTilesSize > 1) {
                Glide.with(this.secondImage).load(imageTiles.get(1).getImageUrl()).listener(imageListener).into(this.secondImage);
                bindRoute(imageTiles, 1, this.secondImage);
            } else {
                secondImage.setImageDrawable(secondImage.getResources().getDrawable(R.drawable.flat_gray, null));
            }

            if (imageTilesSize > 2) {
                Glide.with(this.thirdImage).load(imageTiles.get(2).getImageUrl()).listener(imageListener).into(this.thirdImage);
                bindRoute(imageTiles, 2, this.thirdImage);
            } else {
                thirdImage.setImageDrawable(thirdImage.getResources().getDrawable(R.drawable.flat_gray, null));
            }

            if (imageTilesSize > 3) {
                Glide.with(this.fourthImage).load(imageTiles.get(3).getImageUrl()).listener(imageListener).into(this.fourthImage);
                bindRoute(imageTiles, 3, this.fourthImage);
            } else {
                fourthImage.setImageDrawable(fourthImage.getResources().getDrawable(R.drawable.flat_gray, null));
            }
        }

        // Sets the button's final state on every path: shown with the description as label only
        // when description and route are both non-empty, otherwise hidden. Its click parses the
        // route through Uri.
        String action = tile.getDescription();
        if (StringUtil.isNotEmpty(action) && StringUtil.isNotEmpty(tile.route())) {
            actionButton.setText(action);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String route = tile.route();
                    Route mRoute = new Route(Uri.parse(route), new CallingContext((BaseActivity) actionButton.getContext()));
                    RouterService.getInstance().dispatchRoute(mRoute);
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        String altText = tile.getAltText();
        if (StringUtil.isNotEmpty(altText)) {
            altTextView.setText(altText);
            altTextView.setVisibility(View.VISIBLE);
        } else {
            altTextView.setVisibility(View.GONE);
        }

        // Visibility stays as set by the category check above; only the text is written here.
        titleView.setText(tile.getCategoryId());
    }

    /**
     * Both callbacks return false so Glide sets the image or handles the failure itself. A
     * successful load recomputes the caps now that the views may have real sizes.
     */
    RequestListener<Drawable> imageListener = new RequestListener() {

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            Drawable drawable = (Drawable) resource;
            return onImageReady();
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        private boolean onImageReady() {
            updateImageHeights();
            return false;
        }
    };

    /**
     * Only image content is cleared; texts and click listeners are left as they are.
     */
    @Override
    public void onReleased() {
        ImageViewUtilKt.clearImage(firstImage);
        ImageViewUtilKt.clearImage(secondImage);
        ImageViewUtilKt.clearImage(thirdImage);
        ImageViewUtilKt.clearImage(fourthImage);
    }
}
