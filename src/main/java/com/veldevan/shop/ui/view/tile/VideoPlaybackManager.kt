/*
 * Wraps a SimpleExoPlayer that plays one URI, muted and without on-screen controls, inside a given
 * PlayerView. create returns null for a null URI; otherwise the constructor builds the player with
 * a small-buffer load control and registers the event listener. attachPlayer only links the player
 * to the view, while play links it, builds an HTTP-capable media source, sets the repeat mode from
 * the playback mode and starts playback. release detaches the listener and frees the player, so it
 * must come last. The user agent is cached in the companion and shared by all instances.
 */
package com.veldevan.shop.ui.view.tile

import android.net.Uri
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.mobileapi.MobileAPIAuthority
import com.veldevan.shop.ui.activity.BaseActivity

class VideoPlaybackManager private constructor(private val uriString: String, private val playerView: PlayerView, private val playBackMode: PlayBackMode, private val eventListener: Player.EventListener) {
    companion object {
        /**
         * Filled in by the first play call and kept for every later manager, so a later route
         * change does not update it.
         */
        var userAgent: String? = null

        /**
         * A null URI yields no manager and no player.
         */
        fun create(uriString: String?, playerView: PlayerView, playBackMode: PlayBackMode, eventListener: Player.EventListener): VideoPlaybackManager? {
            return uriString?.let{ VideoPlaybackManager(it, playerView, playBackMode, eventListener) }
        }
    }

    private var player: SimpleExoPlayer



    init {
        // A load control buffers media to ensure smooth playback despite varying bandwidth, and manages allocations.
        val bandwidthMeter: BandwidthMeter = DefaultBandwidthMeter()
        // The meter is not handed to the factory: exoplayer 2.14's factory takes none.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        // Adaptive selection lets the player switch between track variants when more than one is
        // offered.
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        // The allocator trims on reset and allocates in 16-byte pieces; the buffer keeps at least
        // 3000 ms and at most 5000 ms, starting playback after 1500 ms and resuming after a
        // rebuffer at 3000 ms, with these time limits taking precedence over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, 16))
            .setBufferDurationsMs(3000, 5000, 1500, 3000)
            .setTargetBufferBytes(DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // The player exists from construction on and holds its resources until release is called.
        player = ExoPlayerFactory.newSimpleInstance(playerView.context, trackSelector, loadControl)

        // Playback starts muted, and the view's transport controls are hidden.
        player.volume = 0f
        player.addListener(eventListener)
        playerView.useController = false
    }

    /**
     * This links the view to the player without preparing any media, so nothing plays until play
     * is called.
     */
    fun attachPlayer() {
        this.playerView.player = player
        this.playerView.requestFocus()
    }

    var isPlaying: Boolean = false
        private set

    fun play() {
        // isPlaying is set before the null-context return below.
        isPlaying = true
        val context = this.playerView.context ?: return
        this.playerView.requestFocus()
        this.playerView.player = player

        // The authority comes from the hosting BaseActivity's route; if the context isn't one, the
        // route or authority is null, or no authority is found, a new MobileAPIAuthority supplies
        // the agent.
        if (userAgent == null) {
            // Use the user agent of the current route's authority, falling back to the mobile API authority.
            userAgent = (((playerView.context as? BaseActivity)?.route?.authority?.let {
                Network.instance.findAuthority(it)
            } ?: MobileAPIAuthority()).userAgent)
        }

        // Default connect and read timeouts apply, no transfer listener is given, and the final
        // true allows redirects between HTTP and HTTPS.
        val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true)
        // Wrapping the HTTP factory lets local URIs such as files or assets load as well as
        // network ones.
        val factory = DefaultDataSourceFactory(context, null, dataSourceFactory as DefaultHttpDataSourceFactory)

        // Each play call builds a fresh source and prepares it again, so playback restarts from
        // the beginning.
        val videoSource = ExtractorMediaSource.Factory(factory).createMediaSource(Uri.parse(uriString))

        // Repeat according to the playback mode.
        player.repeatMode = playBackMode.playerRepeatMode

        // Prepare the player with the source.
        player.prepare(videoSource)

        // Play immediately.
        player.playWhenReady = true
    }

    /**
     * The listener is removed before release so no further events reach it; after this the player
     * must not be used.
     */
    fun release() {
        player.removeListener(eventListener)
        player.release()

    }

    /**
     * Loop repeats the whole media forever, while Once stops at the end.
     */
    enum class PlayBackMode(val playerRepeatMode: Int) {
        Loop(Player.REPEAT_MODE_ALL),
        Once(Player.REPEAT_MODE_OFF)
    }

}
