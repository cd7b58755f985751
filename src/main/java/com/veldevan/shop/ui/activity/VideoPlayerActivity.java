/*
 * Full-screen player that plays the URI passed in the PLAYER_URI_KEY extra with ExoPlayer.
 * Lifecycle callbacks build the player through initializePlayer and tear it down through
 * releasePlayer. Above API 23 they pair onStart with onStop, and at or below it onResume with
 * onPause. releasePlayer saves play state, window and position so the next initializePlayer can
 * resume there. initializePlayer picks a DASH, SmoothStreaming, HLS or progressive source from the
 * URI's extension and prepares it only while sourceNeedsPrepare is set. A playback error sets that
 * flag again and shows the track button, whose click re-runs initializePlayer; taps and controller
 * visibility toggle the system UI.
 */
package com.veldevan.shop.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.veldevan.shop.R;
import com.veldevan.shop.network.mobileapi.MobileAPIAuthority;

public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener,
        Player.EventListener, PlayerControlView.VisibilityListener {

  /**
   * Static, so one meter is shared by every instance of this activity; it is given only to data
   * source factories built with useBandwidthMeter true.
   */
  private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
  public static final String PLAYER_URI_KEY = "PLAYER_URI_KEY";
  private static final String ACTION_VIEW = "com.google.android.exoplayer.demo.action.VIEW";
  private static final String ACTION_VIEW_LIST = "com.google.android.exoplayer.demo.action.VIEW_LIST";
  private static final String EXTENSION_EXTRA = "extension";
  private static final String URI_LIST_EXTRA = "uri_list";
  private static final String EXTENSION_LIST_EXTRA = "extension_list";
  /**
   * Read from the launching intent in onCreate and onNewIntent; initializePlayer parses it into
   * the intent data on every call.
   */
  private String playerUri;

  private PlayerView playerView;
  private DataSource.Factory dataSourceFactory;
  private SimpleExoPlayer player;
  private MappingTrackSelector trackSelector;

  /**
   * True while the current player has no prepared media: set when a new player is built and after
   * onPlayerError, cleared once prepare runs. It gates the source-building block in
   * initializePlayer and the track button's visibility.
   */
  private boolean sourceNeedsPrepare;

  private Button trackButton;

  /**
   * Records the state the last onClick applied, so each click flips between low-profile fullscreen
   * and visible system UI.
   */
  private boolean systemUiHidden;
  private String userAgent;
  private Handler handler;

  /**
   * Playback state saved by releasePlayer and applied to the next player built in
   * initializePlayer. resumePosition is C.TIME_UNSET when the saved window was not seekable, and
   * hasResumePosition stays false for dynamic windows or an empty timeline.
   */
  private boolean playWhenReady;
  private int resumeWindow;
  private long resumePosition;
  private boolean hasResumePosition;

  /**
   * The URI travels in the PLAYER_URI_KEY extra and is read back in onCreate or onNewIntent.
   */
  public static Intent createIntent(Context context, String uri) {
    Intent intent = new Intent(context, VideoPlayerActivity.class);
    intent.putExtra(PLAYER_URI_KEY, uri);
    return intent;
  }

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    playWhenReady = true;

    // The user agent must be known before the data source factory is built, because
    // buildDataSourceFactory passes it into the HTTP factory.
    if (TextUtils.isEmpty(userAgent)) {
      userAgent = new MobileAPIAuthority().getUserAgent();
    }

    dataSourceFactory = buildDataSourceFactory(true);
    handler = new Handler();

    setContentView(R.layout.activity_video_player);

    // Taps anywhere on the root view reach onClick, which toggles the system UI.
    View rootView = findViewById(R.id.playerViewRoot);
    rootView.setOnClickListener(this);
    trackButton = findViewById(R.id.track_button);
    trackButton.setOnClickListener(this);



    playerView = findViewById(R.id.player_view);
    playerView.setControllerVisibilityListener(this);
    playerView.requestFocus();

    // Only the URI is read here; the player itself is created later in onStart or onResume.
    playerUri = getIntent().getStringExtra(PLAYER_URI_KEY);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Releasing first and clearing the resume flag makes the new URI start at its default position
    // instead of the old video's position. With player now null, the following onResume builds a
    // fresh player for it.
    releasePlayer();
    hasResumePosition = false;
    setIntent(intent);
    playerUri = intent.getStringExtra(PLAYER_URI_KEY);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Above API 23 the player exists from onStart to onStop, covering the whole time the activity
    // is visible.
    if (Util.SDK_INT > Build.VERSION_CODES.M) {
      initializePlayer();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // At or below API 23 the player lives from onResume to onPause. The null check also rebuilds
    // it on newer versions when onStart did not run first, as after onNewIntent released it.
    if ((Util.SDK_INT <= Build.VERSION_CODES.M || player == null)) {
      initializePlayer();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Release happens at the point that mirrors where onStart or onResume created the player for
    // this API level.
    if (Util.SDK_INT <= Build.VERSION_CODES.M) {
      releasePlayer();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (Util.SDK_INT > Build.VERSION_CODES.M) {
      releasePlayer();
    }
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {
    // The track button is only visible while sourceNeedsPrepare is set, so its click retries
    // preparing the current URI. Every click, on the button or the root, then toggles the system
    // UI.
    if (view == trackButton) {
      initializePlayer();
    }

    if (systemUiHidden) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    systemUiHidden = !systemUiHidden;
  }

  // PlayerControlView.VisibilityListener implementation
  @Override
  public void onVisibilityChange(int visibility) {
    // Keeps the system bars in step with the player controls: shown with them, dimmed and hidden
    // when they hide.
    if (visibility == View.VISIBLE) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    } else {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
  }


  // Internal methods
  private void initializePlayer() {
    Intent intent = getIntent();

    // A player is built only when none exists. A call made while a prepared player exists just
    // rewrites the intent below and does nothing more.
    if (player == null) {
      trackSelector = new DefaultTrackSelector();
      player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).build();

      player.addListener(this);
      playerView.setPlayer(player);
      // TIME_UNSET means the saved window was not seekable, so only the window index is restored
      // and playback starts at that window's default position.
      if (hasResumePosition) {
        if (resumePosition == C.TIME_UNSET) {
          player.seekToDefaultPosition(resumeWindow);
        } else {
          player.seekTo(resumeWindow, resumePosition);
        }
      }
      player.setPlayWhenReady(playWhenReady);
      // A new player has no media yet, so the source block below must run for it.
      sourceNeedsPrepare = true;
    }

    // The action is forced to ACTION_VIEW and the data to playerUri on every call, so the
    // single-URI branch below is taken, with an optional extension from EXTENSION_EXTRA.
    intent.setAction(ACTION_VIEW);
    intent.setData(Uri.parse(playerUri));

    if (sourceNeedsPrepare) {
      String action = intent.getAction();
      Uri[] uris;
      String[] extensions;
      if (ACTION_VIEW.equals(action)) {
        uris = new Uri[]{intent.getData()};
        extensions = new String[]{intent.getStringExtra(EXTENSION_EXTRA)};
      } else if (ACTION_VIEW_LIST.equals(action)) {
        String[] uriStrings = intent.getStringArrayExtra(URI_LIST_EXTRA);
        uris = new Uri[uriStrings.length];
        for (int i = 0; i < uriStrings.length; i++) {
          uris[i] = Uri.parse(uriStrings[i]);
        }
        extensions = intent.getStringArrayExtra(EXTENSION_LIST_EXTRA);
        // Without an extension list each URI gets a null override, so its type is inferred from
        // its path.
        if (extensions == null) {
          extensions = new String[uriStrings.length];
        }
      } else {
        showToast(getString(R.string.unexpected_intent_action));
        return;
      }


      // A true result means a storage permission request is pending. onRequestPermissionsResult
      // then re-enters this block, because sourceNeedsPrepare is still set.
      if (Util.maybeRequestReadExternalStoragePermission(this, uris)) {
        // The player will be reinitialized if the permission is granted.
        return;
      }

      MediaSource[] mediaSources = new MediaSource[uris.length];
      for (int i = 0; i < uris.length; i++) {
        Uri uri = uris[i];
        String overrideExtension = extensions[i];
        // An explicit extension wins over the path: extension "m3u8" becomes ".m3u8" and selects
        // HLS. With no override, a last segment such as "clip.mpd" selects DASH, and anything
        // unrecognised becomes TYPE_OTHER and plays as a progressive file.
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension : uri.getLastPathSegment());
        BaseMediaSource source;
        switch (type) {
          case C.TYPE_DASH:
            // For DASH and SmoothStreaming, media chunks load through the metered factory while
            // the manifest uses an unmetered one, so manifest downloads do not feed the bandwidth
            // estimate.
            source = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri));
            break;
          case C.TYPE_SS:
            source = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), buildDataSourceFactory(false)).createMediaSource(MediaItem.fromUri(uri));
            break;
          case C.TYPE_HLS:
            source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            break;
          case C.TYPE_OTHER:
            source = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(uri));
            break;
          default:
            throw new IllegalStateException("Unsupported type: " + type);
        }
        mediaSources[i] = source;
      }

      // A single source is prepared directly; several are joined so they play back to back as one
      // timeline.
      MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);

      player.prepare(mediaSource);
      // Clearing the flag hides the track button in the call below and stops later calls from
      // preparing again.
      sourceNeedsPrepare = false;

      updateButtonVisibility();

    }
  }

  /**
   * DefaultDataSourceFactory serves local, asset and content URIs itself and hands network URIs to
   * the HTTP factory, which sends userAgent. Both get the same meter, or none.
   */
  private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
    return new DefaultDataSourceFactory(this, useBandwidthMeter ? bandwidthMeter : null, new DefaultHttpDataSourceFactory(userAgent, useBandwidthMeter ? bandwidthMeter : null));
  }

  /**
   * Saves what initializePlayer needs to resume, then drops player and trackSelector together;
   * updateButtonVisibility relies on them being null at the same time.
   */
  private void releasePlayer() {
    if (player != null) {
      playWhenReady = player.getPlayWhenReady();
      hasResumePosition = false;
      Timeline timeline = player.getCurrentTimeline();
      if (timeline != null && !timeline.isEmpty()) {
        resumeWindow = player.getCurrentWindowIndex();
        Timeline.Window window = timeline.getWindow(resumeWindow, new Timeline.Window());
        // Dynamic windows such as live streams get no resume position. A non-seekable window keeps
        // only its index, marked by C.TIME_UNSET.
        if (!window.isDynamic) {
          hasResumePosition = true;
          resumePosition = window.isSeekable ? player.getCurrentPosition() : C.TIME_UNSET;
        }
      }
      player.release();
      player = null;
      trackSelector = null;
    }
  }

  private void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
  }

  /**
   * The button shows only while a prepare is pending. The null-player return also guards
   * trackSelector, which is cleared together with the player.
   */
  private void updateButtonVisibility() {
    trackButton.setVisibility(sourceNeedsPrepare ? View.VISIBLE : View.GONE);
    if (player == null) {
      return;
    }

    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
    // Null until the track selector has produced track info for the prepared media.
    if (mappedTrackInfo == null) {
      return;
    }

    // Each renderer that has track groups gets a button labelled audio, video or text, tagged with
    // the renderer index and wired to onClick. Renderers of any other type are skipped by
    // continue.
    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
      if (mappedTrackInfo.getTrackGroups(i).length != 0) {
        Button button = new Button(this);
        int label;
        switch (player.getRendererType(i)) {
          case C.TRACK_TYPE_AUDIO:
            label = R.string.exo_track_selection_title_audio;
            break;
          case C.TRACK_TYPE_VIDEO:
            label = R.string.exo_track_selection_title_video;
            break;
          case C.TRACK_TYPE_TEXT:
            label = R.string.exo_track_selection_title_text;
            break;
          default:
            continue;
        }
        button.setText(label);
        button.setTag(i);
        button.setOnClickListener(this);
      }
    }

  }

  // Player.EventListener implementation

  @Override
  public void onLoadingChanged(boolean isLoading) {
    // Do nothing.
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Every change in play state or playback state refreshes the button, picking up track info
    // once the selector has produced it.
    updateButtonVisibility();
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    // Only decoder initialization failures get a message. A null codecInfo means no usable decoder
    // was found: the decoder query failed, a secure decoder was required, or none exists for the
    // MIME type. A non-null codecInfo names a decoder that was found but could not be
    // instantiated.
    String errorString = null;
    if (e.type == ExoPlaybackException.TYPE_RENDERER) {
      Exception cause = e.getRendererException();
      if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
        // Special case for decoder initialization failures.
        MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
        if (decoderInitializationException.codecInfo == null) {
          if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
            errorString = getString(R.string.error_querying_decoders);
          } else if (decoderInitializationException.secureDecoderRequired) {
            errorString = getString(R.string.error_no_secure_decoder,
                decoderInitializationException.mimeType);
          } else {
            errorString = getString(R.string.error_no_decoder,
                decoderInitializationException.mimeType);
          }
        } else {
          errorString = getString(R.string.error_instantiating_decoder,
              decoderInitializationException.codecInfo.name);
        }
      }
    }
    if (errorString != null) {
      Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
    }
    // Every error, whether or not it showed a toast, marks the source for re-preparing and reveals
    // the track button as a retry.
    sourceNeedsPrepare = true;
    updateButtonVisibility();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // An empty result array counts as a denial and closes the activity. A grant re-runs
    // initializePlayer, whose source block still runs because sourceNeedsPrepare was never
    // cleared.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initializePlayer();
    } else {
      showToast(getString(R.string.storage_permission_denied));
      finish();
    }
  }

}
