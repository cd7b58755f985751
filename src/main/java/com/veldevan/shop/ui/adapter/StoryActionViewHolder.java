/*
 * Binds one list tile to a card made of a title, body, captions, buttons, an image and an optional
 * muted, looping video. bind resets the recycled views, then picks which bind helpers run from the
 * tile's type, and returns the current player, which may be null, so the adapter can track it.
 * Video starts only after Glide has delivered the thumbnail and the thumbnail has been drawn with
 * a nonzero height: the image listener installs a draw listener, and that listener calls
 * startPlayback once per bind. Buttons, the card area and the action button turn URLs into routes
 * and pass them to the router service.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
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
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.TileType;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.Network;
import com.veldevan.shop.network.mobileapi.MobileAPIAuthority;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.view.Releasable;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ImageViewUtilKt;

import java.util.List;

/**
 * Holds the card's views plus one lazily created player; released, sourceLoaded and tile together
 * decide whether an arriving image or a draw pass may start the video.
 */
public class StoryActionViewHolder extends RecyclerView.ViewHolder implements TileAdapter.RecyclerVideoPlayerViewInterface, Releasable {
    /**
     * Shared by every holder; the first constructor that finds it empty fills it, and
     * startPlayback sends it as the HTTP user agent for every video request.
     */
    private static String userAgent;
    private View contentContainer;
    ImageView thumbnailView;
    private PlayerView playerView;
    /**
     * Created in bindMedia only when a video URL is present and no player exists yet;
     * onPlayerDetached and onReleased drop the reference without releasing the player.
     */
    SimpleExoPlayer player;

    private View clickArea;
    private TextView bodyView;
    private TextView titleView;
    private TextView captionView;
    private TextView detailView;
    private LinearLayout dualButtonContainer;
    private LinearLayout buttonContainer;
    private AppCompatButton firstButton;
    private AppCompatButton secondButton;
    private AppCompatButton actionButton;
    private View detailDivider;
    private View imageFallback;
    private ImageView iconView;

    /**
     * The tile from the latest bind; the draw listener reads its badge as the video URL, and the
     * action button reads its uid at click time.
     */
    ITile tile;

    StoryActionViewHolder(@NonNull View itemView) {
        super(itemView);
        thumbnailView = itemView.findViewById(R.id.video_thumbnail);
        contentContainer = itemView.findViewById(R.id.container);
        titleView = itemView.findViewById(R.id.title);
        actionButton = itemView.findViewById(R.id.button);
        clickArea = itemView.findViewById(R.id.touch);
        captionView = itemView.findViewById(R.id.caption);
        imageFallback = itemView.findViewById(R.id.image_fallback);
        bodyView = itemView.findViewById(R.id.body);
        dualButtonContainer = itemView.findViewById(R.id.button_dual_container);
        buttonContainer = itemView.findViewById(R.id.button_container);
        firstButton = itemView.findViewById(R.id.btn_0);
        secondButton = itemView.findViewById(R.id.btn_1);
        playerView =  itemView.findViewById(R.id.video_view);
        detailView = itemView.findViewById(R.id.caption2);
        detailDivider = itemView.findViewById(R.id.detail_divider);
        iconView = itemView.findViewById(R.id.icon);

        // Resolved once per process: the route's authority key selects a network authority, and
        // MobileAPIAuthority is the fallback when there is no route, no key or no match. The
        // player view's context must be a BaseActivity, or the cast throws.
        if (TextUtils.isEmpty(userAgent)) {
            Route route = (((BaseActivity) playerView.getContext()).getRoute());
            String authKey = route == null ? null : route.getAuthorityKey();
            Authority authority = authKey != null ? Network.getInstance().findAuthority(authKey) : null;
            if (authority == null) {
                authority = new MobileAPIAuthority();
            }
            userAgent = authority.getUserAgent();
        }
    }

    /**
     * Set by onReleased and cleared by bind; an image that arrives while this is true is discarded
     * instead of shown.
     */
    private boolean released;
    /**
     * Draw callbacks fire on every frame, so this flag, reset in bind and set after startPlayback,
     * limits video preparation to once per bind.
     */
    boolean sourceLoaded;


    /**
     * Starts the video once the thumbnail has been drawn with a real height. One instance per
     * holder, so repeated image loads do not stack listeners.
     */
    private final ViewTreeObserver.OnDrawListener thumbnailDrawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            int height = thumbnailView.getHeight();
            // All five checks must pass. For example, before layout the height is 0 and nothing
            // happens; a tile with an empty badge has no video and never starts; a holder whose
            // player was detached is skipped.
            if (!sourceLoaded && tile != null && StringUtil.isNotEmpty(tile.getBadge()) && player != null && height > 0) {
                startPlayback(StoryActionViewHolder.this);
                sourceLoaded = true;
            }
        }
    };

    /**
     * The return value tells Glide whether the result was consumed: false lets Glide put the
     * drawable or failure into the view as usual, and true stops it.
     */
    private RequestListener<Drawable> imageLoadListener = new RequestListener() {

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            return handleImageReady();
        }

        private boolean handleImageReady() {
            // The holder was released while the load was in flight, so the view is emptied and
            // true is returned so Glide does not set the stale drawable.
            if (released) {
                thumbnailView.setImageDrawable(null);
                return true;
            }

            // start the video once the thumbnail has been drawn with a real height
            thumbnailView.getViewTreeObserver().removeOnDrawListener(thumbnailDrawListener);
            // The listener stays registered until onReleased removes it; only sourceLoaded keeps
            // later draws from restarting playback.
            thumbnailView.getViewTreeObserver().addOnDrawListener(thumbnailDrawListener);

            return false;
        }
    };

    /**
     * Callers must make sure player and tile are non-null, as the draw listener does. A fresh data
     * source chain is built on each call: HTTP with the shared user agent, default timeouts and
     * redirects allowed between http and https, wrapped by DefaultDataSourceFactory so that
     * non-HTTP URIs such as files or content URIs also load.
     */
    static void startPlayback(StoryActionViewHolder holder) {
        if (holder.playerView == null) {
            return;
        }
        Context context = holder.playerView.getContext();
        if (context == null) {
            return;
        }
        holder.playerView.requestFocus();
        holder.playerView.setPlayer(holder.player);
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(
                userAgent,
                null /* listener */,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                true /* allowCrossProtocolRedirects */);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context,
                null /* listener */,
                httpDataSourceFactory);

        // The badge field carries the video URL everywhere in this class.
        final String uri = holder.tile.getBadge();
        if (uri != null) {
            MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(uri));
            // Repeat-all loops the single clip, and play-when-ready starts it as soon as enough is
            // buffered; the volume was already set to zero in bindMedia.
            holder.player.setRepeatMode(Player.REPEAT_MODE_ALL);
            holder.player.prepare(mediaSource);
            holder.player.setPlayWhenReady(true);
        }
    }

    /**
     * The parameter is the list of child tiles used as buttons. There are three outcomes: a null
     * or empty list hides both containers; exactly two children with titles use the two fixed
     * buttons; any other list inflates one full-width button per usable child.
     */
    private void bindButtons(@Nullable final List<ITile> tile) {
        dualButtonContainer.setVisibility(View.GONE);
        // Clears buttons left by the previous tile this recycled holder showed, so a rebind does
        // not append to them.
        buttonContainer.removeAllViews();
        if (!CollectionUtil.isNotEmpty(tile)) {
            dualButtonContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
            buttonContainer.removeAllViews();
            return;
        }
        // Example: two children titled "A" and "B" take the dual layout; three children, or two
        // where one title is empty, fall through to the list layout.
        if (tile.size() == 2 && StringUtil.isNotEmpty(tile.get(0).getTitle()) && StringUtil.isNotEmpty(tile.get(1).getTitle())) {

            buttonContainer.setVisibility(View.GONE);
            dualButtonContainer.setVisibility(View.VISIBLE);

            firstButton.setText(tile.get(0).getTitle());
            secondButton.setText(tile.get(1).getTitle());

            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null route from the URL makes the click do nothing; otherwise the route is
                    // marked as user-initiated before navigation.
                    final Route route = Route.fromUrl(tile.get(0).route(), new CallingContext(v));
                    if (route != null) {
                        route.markUserAction();
                        RouterService.getInstance().navigate(route);
                    }
                }
            });

            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Route route = Route.fromUrl(tile.get(1).route(), new CallingContext(v));
                    if (route != null) {
                        route.markUserAction();
                        RouterService.getInstance().navigate(route);
                    }
                }
            });
            return;
        }

        dualButtonContainer.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
        final DisplayMetrics displayMetrics = buttonContainer.getResources().getDisplayMetrics();
        // convert dp to px for margins
        int marginsHorizontalPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, displayMetrics);
        // Example: at density 3.0, 24dp becomes 72px on each side and 16dp becomes 48px below each
        // button.
        int marginsVerticalPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics);
        // Null children and children missing a title or route are skipped, so the visible
        // container can end up with no buttons.
        for (ITile button : tile) {
            if (button != null) {
                if (TextUtils.isEmpty(button.getTitle())|| TextUtils.isEmpty(button.route())) {
                    continue;
                }
                // Inflating with attachToRoot false gives the button its parent-typed defaults
                // without adding it; it is added by addView below. The container's context must be
                // a BaseActivity.
                AppCompatButton btn = (AppCompatButton) ((BaseActivity) buttonContainer.getContext()).getLayoutInflater().inflate(2131558665, buttonContainer, false);

                // Full width and wrapped height replace the inflated layout params, and the same
                // params object is passed to addView.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(marginsHorizontalPx, 0, marginsHorizontalPx, marginsVerticalPx);
                btn.setLayoutParams(layoutParams);
                btn.setText(button.getTitle());

                buttonContainer.addView(btn, layoutParams);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Route route = Route.fromUrl(button.route(), new CallingContext(v));
                        if (route != null) {
                            route.markUserAction();
                            RouterService.getInstance().navigate(route);
                        }
                    }
                });
            }
        }
    }

    /**
     * The divider is shown or hidden in step with the detail text.
     */
    private void bindDescription(@Nullable CharSequence text) {
        if (StringUtil.isNotEmpty(text)) {
            detailView.setText(text);
            detailView.setVisibility(View.VISIBLE);
            detailDivider.setVisibility(View.VISIBLE);
        } else {
            detailView.setVisibility(View.GONE);
            detailDivider.setVisibility(View.GONE);
        }
    }

    /**
     * With a URL, the theme's selectableItemBackground attribute is resolved against the
     * Controller theme into a drawable used as the touch foreground. Without one, both the
     * listener and the foreground are cleared so a recycled holder does not keep the previous
     * tile's click.
     */
    private void bindClickAction(@Nullable final String url) {
        if (StringUtil.isNotEmpty(url)) {
            TypedValue tv = new TypedValue();
            Controller.getInstance().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
            clickArea.setForeground(Controller.getInstance().getDrawable(tv.resourceId));
            clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation builds its calling context from the button container's context,
                    // which must be a BaseActivity.
                    final Route route = Route.fromUrl(url, new CallingContext((BaseActivity) buttonContainer.getContext()));
                    if (route != null) {
                        route.markUserAction();
                        RouterService.getInstance().navigate(route);
                    }
                }
            });
        } else {
            clickArea.setOnClickListener(null);
            clickArea.setForeground(null);
        }
    }

    /**
     * url is the thumbnail image and videoUrl is the inline video. When both are empty the whole
     * content container is hidden; bind makes it visible again on each call.
     */
    private void bindMedia(@Nullable final String url, @Nullable final String videoUrl) {
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(videoUrl)) {
            contentContainer.setVisibility(View.GONE);
        }
        // With an image, the player view stays invisible until the player reports READY, and the
        // click area gets a different background color than the no-image branch, which shows the
        // fallback view instead.
        if (StringUtil.isNotEmpty(url)) {
            thumbnailView.setVisibility(View.VISIBLE);
            playerView.setVisibility(View.INVISIBLE);
            Glide.with(thumbnailView).load(url).listener(imageLoadListener).into(thumbnailView);
            imageFallback.setVisibility(View.GONE);
            clickArea.setBackgroundColor(clickArea.getContext().getColor(2131099679));
        } else {
            clickArea.setBackgroundColor(clickArea.getContext().getColor(2131099805));
            thumbnailView.setVisibility(View.GONE);
            imageFallback.setVisibility(View.VISIBLE);
        }

        // At most one player per holder: it is reused across binds until onPlayerDetached or
        // onReleased clears the field, after which the next bind with a video creates a new one.
        if (StringUtil.isNotEmpty(videoUrl) && player == null) {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // exoplayer 2.14's factory takes no bandwidth meter.
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // Buffers are 3000 ms minimum and 5000 ms maximum, with 1500 ms needed to start and
            // 3000 ms to resume after a rebuffer; a target of -1 leaves the byte target unset, and
            // the time thresholds take priority.
            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 16))
                    .setBufferDurationsMs(3000, 5000, 1500, 3000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            player = ExoPlayerFactory.newSimpleInstance(playerView.getContext(), trackSelector, loadControl);
            player.setVolume(0f);
            // Shows the video only in the READY state; idle, buffering and ended states show the
            // thumbnail instead.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        playerView.setVisibility(View.VISIBLE);
                        thumbnailView.setVisibility(View.INVISIBLE);
                    } else {
                        playerView.setVisibility(View.INVISIBLE);
                        thumbnailView.setVisibility(View.VISIBLE);
                    }
                }
            });
            playerView.setUseController(false);
        }
        // Attaches the current player field even when no new one was created, so a null player
        // detaches the view.
        playerView.setPlayer(player);
        playerView.requestFocus();
    }

    private void bindSubtitle(@Nullable final String subtitle) {
        if (StringUtil.isNotEmpty(subtitle)) {
            captionView.setText(subtitle);
            captionView.setVisibility(View.VISIBLE);
        } else {
            captionView.setVisibility(View.GONE);
        }
    }

    /**
     * The button appears only when both text and URL are present; the tile is read when the button
     * is clicked, not when it is bound.
     */
    private void bindActionButton(@Nullable final String text, @Nullable final String url) {
        if (StringUtil.isNotEmpty(text) && StringUtil.isNotEmpty(url)) {
            actionButton.setText(text);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Route route = Route.fromUrl(url, new CallingContext(v));
                    if (route != null) {
                        // some event tiles open a fixed web page instead
                        switch (tile.getUid()) {
                            case "seawheeze_intro":
                                 route.setTargetUrl("https://www.run-event.example/");
                                 route.setTitle(tile.getCategoryId());
                                 break;

                            case "seawheeze_schedule":
                                route.setTargetUrl("https://www.run-event.example/content/event/index/vancouver/run-weekend.html");
                                route.setTitle(tile.getCategoryId());
                                break;

                            case "seawheeze_map":
                                route.setTargetUrl("https://www.run-event.example/content/event/index/run/route.html");
                                route.setTitle(tile.getCategoryId());
                                break;
                            default:
                        }
                        route.markUserAction();
                        RouterService.getInstance().navigate(route);
                    }
                }
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    private void bindBody(@Nullable CharSequence text) {
        if (StringUtil.isNotEmpty(text)) {
            bodyView.setText(text);
            bodyView.setVisibility(View.VISIBLE);
        } else {
            bodyView.setVisibility(View.GONE);
        }
    }

    /**
     * Two placeholder-like titles are logged at verbose level but are still displayed.
     */
    private void bindTitle(@Nullable String text) {
        if (StringUtil.isNotEmpty(text)) {
            if (text.equals("Button 1 Name") || text.equals("Button 2 Name"))
                Logger.v("breakhere", "break for an improperly set title");
            titleView.setText(text);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Only drops the reference; whoever took the player owns stopping and releasing it.
     */
    @Override
    public void onPlayerDetached() {
        player = null;
    }

    @Override
    @Nullable
    public SimpleExoPlayer getPlayer() {
        return player;
    }

    @Nullable
    public SimpleExoPlayer bind(@NonNull ITile tile) {
        released = false;
        contentContainer.setVisibility(View.VISIBLE);
        dualButtonContainer.setVisibility(View.GONE);
        buttonContainer.removeAllViews();
        playerView.setVisibility(View.INVISIBLE);
        thumbnailView.setImageDrawable(null);
        thumbnailView.invalidate();
        contentContainer.invalidate();

        sourceLoaded = false;

        this.tile = tile;
        final TileType tileType = tile.getType2();
        if (tileType == null) {
            return null;
        }
        // Only ActionCard shows button containers, and it sets them itself through bindButtons.
        if (tileType != TileType.ActionCard) {
            dualButtonContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.GONE);
        }
        clickArea.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        // Info cards show title, body and media with video from the badge. ActionCard uses the
        // category id as the body, the body as the detail text and the children as buttons.
        // ControllableVideoCard shows a still image, the icon and an action button. Carousel and
        // hero types run no helper and keep the rest of what the previous bind left. Unknown types
        // hide the click area.
        switch (tileType) {
            case InfoCard:
            case InfoCardCompact:
            case InfoCardFull:
            case InfoCardLandscape:
                bindTitle(tile.getTitle());
                bindActionButton(null, null);
                bindSubtitle(null);
                bindBody(tile.body());
                bindActionButton(null, null);
                bindDescription(null);
                bindButtons(null);
                bindMedia(tile.getImageUrl(), tile.getBadge());
                bindClickAction(tile.route());
                break;
            case ActionCard:
                bindTitle(tile.getTitle());
                bindBody(tile.getCategoryId());
                bindSubtitle(null);
                bindDescription(tile.body());
                bindButtons(tile.getChildren());
                bindActionButton(null, null);
                bindClickAction(tile.route());
                bindMedia(tile.getImageUrl(), tile.getBadge());
                break;
            case ControllableVideoCard:
                iconView.setVisibility(View.VISIBLE);
                bindTitle(null);
                bindBody(tile.body());
                bindSubtitle(null);
                bindDescription(null);
                bindButtons(null);
                // Passing no video URL means this card never creates a player itself; its video
                // opens through the click route instead.
                bindMedia(tile.getImageUrl(), null);
                bindActionButton(tile.getDescription(), tile.route());
                Route route = null;
                if (tile.route() != null) {
                    Uri uri = Uri.parse(tile.route());
                    if (uri != null) {
                        route = new Route(uri, new CallingContext((BaseActivity) buttonContainer.getContext()));
                    }
                }
                // A tile route that already targets /video_player with a target URL is used as is;
                // otherwise a new /video_player route is built with the badge as its target.
                if (route != null && route.getPath().equals("/video_player") && route.getTargetUrl() != null) {
                    bindClickAction(tile.route());
                } else {
                    // Unlike bindClickAction, this path sets no touch foreground and does not call
                    // markUserAction.
                    final Route route1 = new Route("/video_player", new CallingContext((BaseActivity) iconView.getContext()));
                    route1.setTargetUrl(tile.getBadge());
                    clickArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (route1 != null)
                                RouterService.getInstance().navigate(route1);
                        }
                    });
                }
                break;
            case FullPageCarousel:
            case ProductCarousel:
            case PortraitCarouselCard:
            case PortraitHeroCard:
            case PortraitHeroInfoCard:
                break;
            default:
                clickArea.setVisibility(View.GONE);
        }
        return player;
    }

    /**
     * Clears the reference, the image and the draw listener only. released makes any image load
     * still in flight drop its result.
     */
    @Override
    public void onReleased() {
        player = null;
        ImageViewUtilKt.clearImage(thumbnailView);
        thumbnailView.getViewTreeObserver().removeOnDrawListener(thumbnailDrawListener);
        released = true;
    }
}
