/*
 * Binds a tile into a card that shows a still image and, when the tile's badge value holds a video
 * address, plays that video muted and looping over the image. bindTile fills the texts, builds a
 * player the first time one is needed, and either loads the image through Glide or, with no image
 * URL, starts playback at once. When the image arrives, a draw listener starts playback once the
 * image view has a positive height. The player's state listener shows the video only in the ready
 * state and the image otherwise. onReleased and onPlayerDetached release and null the player, so
 * the next bindTile with a video builds a fresh one.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.TileType;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.Network;
import com.veldevan.shop.network.mobileapi.MobileAPIAuthority;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.view.Releasable;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ImageViewUtilKt;

class StoryCampaignViewHolder extends RecyclerView.ViewHolder implements TileAdapter.RecyclerVideoPlayerViewInterface, Releasable {

    ImageView imageView;
    PlayerView playerView;
    /**
     * Set true by the first startPlayback call and reset to false by bindTile; the draw listener
     * checks it so playback starts at most once per bind.
     */
    boolean playbackStarted;
    /**
     * Null until a bind with a video URL; while non-null it is kept and reused across binds.
     */
    SimpleExoPlayer player;

    ITile tile;
    /**
     * Shared by every holder: resolved by the first constructor that finds it empty, then reused
     * by each data source factory in startPlayback.
     */
    private static String userAgent;
    private CardView cardView;

    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private View descriptionContainer;
    private FrameLayout imageContainer;
    /**
     * Set by onReleased and cleared by bindTile; the image listener checks it to drop an image
     * that arrives after release.
     */
    private boolean released;
    /**
     * Keeps the last registered draw listener so the next image load can remove it before adding a
     * new one.
     */
    private ViewTreeObserver.OnDrawListener drawListener;

    StoryCampaignViewHolder(@NonNull View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        imageView = itemView.findViewById(R.id.imageView);
        playerView = itemView.findViewById(R.id.playerView);
        titleView = itemView.findViewById(R.id.titleView);
        subtitleView = itemView.findViewById(R.id.subtitleView);
        descriptionContainer = itemView.findViewById(R.id.descriptionContainer);
        descriptionView = itemView.findViewById(R.id.descriptionView);
        imageContainer = itemView.findViewById(R.id.imageContainer);

        // The view's context is cast to BaseActivity, so the holder must be inflated inside one.
        // The route's authority key selects a registered authority; a missing route, key or lookup
        // result falls back to a new MobileAPIAuthority.
        if (TextUtils.isEmpty(userAgent)) {
            BaseActivity context = (BaseActivity) playerView.getContext();

            Authority authority = null;
            Route route = context.getRoute();
            String authorityKey = (route == null ? null : route.getAuthorityKey());
            if (authorityKey != null) {
                authority = Network.getInstance().findAuthority(authorityKey);
            }
            if (authority == null) {
                authority = new MobileAPIAuthority();
            }
            userAgent = authority.getUserAgent();
        }
    }

    @Override
    @Nullable
    public SimpleExoPlayer getPlayer() {
        return this.player;
    }

    /**
     * Unlike onReleased, this leaves the image and the released flag untouched.
     */
    @Override
    public void onPlayerDetached() {
        if (player != null) {
            player.release();
        }

        player = null;
    }

    /**
     * The flag is set before the early returns, so the draw listener will not retry even when
     * there is no view or context. Requires a bound tile; without a video URL or a player no
     * video is prepared.
     */
    final void startPlayback() {
        playbackStarted = true;
        if (playerView == null) return;

        Context context = playerView.getContext();
        if (context == null) return;
        playerView.requestFocus();
        // When no player exists this passes null, and the prepare block below is skipped.
        playerView.setPlayer(player);

        TransferListener transferListener = null;
        // Uses 8000 ms connect and read timeouts and allows cross-protocol redirects. With a null
        // transfer listener no transfer events are reported. The outer factory hands http and
        // https to this one.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, transferListener, 8000, 8000, true);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, transferListener, httpDataSourceFactory);

        MediaSource mediaSource;
        String videoUrl = tile.getBadge();
        if (StringUtil.isNotEmpty(videoUrl) && player != null) {
            ExtractorMediaSource.Factory mediaSourceFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
            Uri parsedUrl = Uri.parse(videoUrl);
            mediaSource = mediaSourceFactory.createMediaSource(parsedUrl);
            // Repeat-all loops the single clip, and play-when-ready starts it as soon as enough is
            // buffered; the state listener from bindTile then reveals the video.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Null or empty text hides the view with GONE instead of leaving a previous tile's text
     * visible.
     */
    private void setTitleText(@Nullable CharSequence title) {
        if (StringUtil.isNotEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void setSubtitleText(@Nullable CharSequence subtitle) {
        if (StringUtil.isNotEmpty(subtitle)) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the held player, or null when the tile has no video and none was built earlier.
     * Visibility and playbackStarted are reset first because holders are recycled. With a null
     * type it returns null before any text, image or click handler is set.
     */
    @Nullable
    public SimpleExoPlayer bindTile(ITile tile) {
        released = false;
        imageContainer.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.INVISIBLE);
        imageView.setImageDrawable(null);
        imageView.invalidate();
        imageContainer.invalidate();
        playbackStarted = false;

        this.tile = tile;
        TileType layout = tile.getType2();
        if (layout == null) return null;

        // LandscapeHeroInfoCard swaps the roles: alt text becomes the title and body the subtitle.
        // Every other type uses body as the title and alt text as the subtitle.
        if (layout == TileType.LandscapeHeroInfoCard) {
            setTitleText(tile.getAltText());
            setSubtitleText(tile.body());
        } else {
            setTitleText(tile.body());
            setSubtitleText(tile.getAltText());
        }

        String description = tile.getDescription();
        if (StringUtil.isNotEmpty(description)) {
            descriptionView.setText(description);
            descriptionContainer.setVisibility(View.VISIBLE);
        } else {
            descriptionContainer.setVisibility(View.GONE);
        }

        String imageUrl = tile.getImageUrl();
        String videoUrl = tile.getBadge();
        // The container is hidden only when both URLs are empty; a video-only tile keeps it.
        if (TextUtils.isEmpty(imageUrl) && TextUtils.isEmpty(videoUrl)) {
            imageContainer.setVisibility(View.GONE);
        }

        // A player is built only when a video URL exists and none is held, so rebinding reuses it.
        // The load control keeps between 3000 and 5000 ms buffered. It starts playback after 1500
        // ms, or 3000 ms after a rebuffer. Time thresholds win over size.
        if (StringUtil.isNotEmpty(videoUrl) && player == null) {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // exoplayer 2.14's factory takes no bandwidth meter.
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(3000, 5000, 1500, 3000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            player = ExoPlayerFactory.newSimpleInstance(playerView.getContext(), trackSelector, loadControl);
            // Volume 0 keeps the card silent.
            player.setVolume(0.f);
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Only STATE_READY shows the video; idle, buffering and ended states bring the
                    // image back.
                    if (playbackState == Player.STATE_READY) {
                        playerView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                    } else {
                        playerView.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });

            playerView.setUseController(false);
        }

        // With a null player this detaches any earlier player from the view.
        playerView.setPlayer(player);
        playerView.requestFocus();

        // With an image, playback waits for the image listener. Without one, the card gets a solid
        // background and playback starts now, which prepares a video only if a URL and player
        // exist.
        if (StringUtil.isNotEmpty(imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            // getSize is dereferenced, so a tile with an image URL needs a size.
            Size size = this.tile.getSize();
            Glide.with(imageView).load(imageUrl).override(size.getWidth(), size.getHeight()).listener(imageListener).into(imageView);
        } else {
            cardView.setBackgroundColor(cardView.getContext().getColor(R.color.lucery));
            imageView.setVisibility(View.GONE);
            startPlayback();
        }

        // The route is parsed only on click, and a null result from fromUrl is ignored. The click
        // reads this.tile at that moment, so it uses the latest bound tile. The route opens as a
        // modal with the tile uid and category id.
        String routeUrl = this.tile.route();
        if (!TextUtils.isEmpty(routeUrl)) {
            TypedValue outValue = new TypedValue();
            Controller.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            cardView.setForeground(Controller.getInstance().getDrawable(outValue.resourceId));
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull final View view) {
                    Route route = Route.fromUrl(routeUrl, new CallingContext(view));
                    if (route != null) {
                        route.setHomeTile(StoryCampaignViewHolder.this.tile.getUid());
                        route.enableModal();
                        route.setScreenTitle(StoryCampaignViewHolder.this.tile.getCategoryId());
                        Controller.getInstance().handleRoute(route);
                    }
                }
            });
        } else {
            cardView.setOnClickListener(null);
            cardView.setForeground(null);
        }

        return player;
    }

    /**
     * Sets released so late image callbacks are discarded.
     */
    @Override
    public void onReleased() {
        if (player != null) {
            player.release();
        }
        player = null;
        ImageViewUtilKt.clearImage(imageView);
        released = true;
    }

    @SuppressWarnings("FieldCanBeLocal")
    private RequestListener<Drawable> imageListener = new RequestListener() {

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            Drawable drawable = (Drawable) resource;
            return onImageReady();
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        // After release it clears the view and returns true so Glide skips setting the resource.
        private boolean onImageReady() {
            if (released) {
                imageView.setImageDrawable(null);
                return true;
            }

            // Start the video once the image has been laid out with a real height
            ViewTreeObserver observer = imageView.getViewTreeObserver();
            if (drawListener != null) {
                observer.removeOnDrawListener(drawListener);
            }
            drawListener = new ViewTreeObserver.OnDrawListener() {
                @Override
                public void onDraw() {
                    int height = imageView.getHeight();
                    // Playback starts on the first draw where it has not started yet, the tile has
                    // a video URL, a player exists and the image height is positive. The listener
                    // stays registered after that, and later draws do nothing while
                    // playbackStarted is true.
                    if (!playbackStarted && tile != null && StringUtil.isNotEmpty(tile.getBadge()) && player != null && height > 0) {
                        startPlayback();
                    }
                }
            };
            observer.addOnDrawListener(drawListener);
            return false;
        }
    };
}
