/*
 * Binds a campaign card to either a StoryTile or a HomeTile, showing its title and subtitle, a
 * background image loaded with Glide and an optional looping video, and routing a tap to the
 * tile's destination. Child views are looked up in onFinishInflate, so a binding method may only
 * be called after inflation. An overlay is shown while media is pending and is hidden when the
 * image load finishes or fails, or when the video is prepared, at which point the image is hidden
 * too. Each binding stores its tile in a field that the click listener reads when tapped.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.HomeTile;
import com.veldevan.shop.model.StoryTile;
import com.veldevan.shop.util.CallingContext;

public class HomeCampaignTileView extends CardView {
  // Views
  private VideoView videoView;
  private ImageView imageView;
  private View overlayView;
  private TextView titleView;
  private TextView subtitleView;

  // Instance variables
  private HomeTile homeTile;

  private StoryTile storyTile;

  // Constructors
  public HomeCampaignTileView(Context context) {
    super(context);
  }

  public HomeCampaignTileView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public HomeCampaignTileView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // Video view
  public void setVideoPlaying(boolean shouldPlay) {
    // Starts or pauses only when the current playing state differs, so repeated calls with the
    // same flag do nothing.
    if (shouldPlay && !videoView.isPlaying()) {
      videoView.start();
    } else if (!shouldPlay && videoView.isPlaying()) {
      videoView.pause();
    }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    imageView = findViewById(R.id.home_campaign_tile_image_view);
    videoView = findViewById(R.id.home_campaign_tile_video_view);
    overlayView = findViewById(R.id.home_campaign_tile_overlay_view);
    titleView = findViewById(R.id.home_campaign_tile_title_view);
    subtitleView = findViewById(R.id.home_campaign_tile_subtitle_view);

    // Once the video is ready it replaces the image and overlay entirely and loops; playback was
    // already started by the binding method.
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(@NonNull MediaPlayer mediaPlayer) {
        imageView.setVisibility(GONE);
        overlayView.setVisibility(GONE);
        mediaPlayer.setLooping(true);
      }
    });
  }

  /**
   * Shared by both binding methods. Each callback hides the overlay and returns false, so Glide
   * still places the loaded drawable, or the placeholder set as the error drawable, into the image
   * view.
   */
  private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
    @Override
    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
      overlayView.setVisibility(View.GONE);
      return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
      return hideOverlay();
    }

    // Used by onResourceReady; declared on an anonymous class, it is reachable only from inside
    // the listener.
    public boolean hideOverlay() {
      overlayView.setVisibility(GONE);
      return false;
    }
  };

  public void setStoryTile(@NonNull final StoryTile tile) {
    storyTile = tile;

    // Reads storyTile at tap time, so a later setStoryTile on the same view changes the target. A
    // route that fails to parse gives null and the tap does nothing; otherwise it is marked with
    // the tile uid, shown modally and titled with the category id before being handed to
    // Controller.
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(@NonNull final View v) {
        final Route route = Route.parse(storyTile.route(), new CallingContext(v));
        if (route != null) {
          route.setHomeTile(storyTile.getUid());
          route.enableModal();
          route.setScreenTitle(storyTile.getCategoryId());
          Controller.getInstance().handleRoute(route);
        }
      }
    });

    // The badge value is used as the video path.
    final String videoUrl = storyTile.getBadge();
    final String imageUrl = storyTile.getImageUrl();

    // The overlay covers the card while either source loads; with neither present, its visibility
    // is left as it was.
    if (imageUrl != null || videoUrl != null) {
      overlayView.setVisibility(VISIBLE);
    }

    if (imageUrl != null) {
      imageView.setVisibility(VISIBLE);
      Glide.with(getContext())
        .load(imageUrl)
        .listener(glideListener)
        .apply(new RequestOptions().error(R.drawable.placeholder_image))
        .into(imageView);
    }

    // Views for a missing image or video are not hidden, so they keep their visibility from any
    // earlier binding.
    if (videoUrl != null) {
      videoView.setVisibility(VISIBLE);
      videoView.setVideoPath(videoUrl);
      videoView.start();
    }

    titleView.setText(storyTile.getTitle());
    subtitleView.setText(storyTile.getSubtitle());
  }

  /**
   * Mirrors setStoryTile for a HomeTile, with the image taken from getBackgroundImageUrl.
   */
  public void setTile(@NonNull final HomeTile tile) {
    this.homeTile = tile;

    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(@NonNull final View v) {
        final Route route = Route.parse(homeTile.route(), new CallingContext(v));
        if (route != null) {
          route.setHomeTile(homeTile.getUid());
          route.enableModal();
          // The screen title comes from the heading here, where the story variant uses the
          // category id.
          route.setScreenTitle(homeTile.getHeading());
          Controller.getInstance().handleRoute(route);
        }
      }
    });

    // As with stories, the badge supplies the video path.
    final String videoUrl = homeTile.getBadge();
    final String imageUrl = homeTile.getBackgroundImageUrl();

    if (imageUrl != null || videoUrl != null) {
      overlayView.setVisibility(VISIBLE);
    }

    if (imageUrl != null) {
      imageView.setVisibility(VISIBLE);

      Glide.with(getContext())
        .load(imageUrl)
        .listener(glideListener)
        .apply(new RequestOptions().error(R.drawable.placeholder_image))
        .into(imageView);
    }

    if (videoUrl != null) {
      videoView.setVisibility(VISIBLE);
      videoView.setVideoPath(videoUrl);
      videoView.start();
    }

    titleView.setText(homeTile.getTitle());
    subtitleView.setText(homeTile.getSubtitle());
  }
}
