/*
 * Binds a video tile model to a layout with an optional poster image and a player view, creating a
 * playback manager on each bind and releasing it on unbind. With a poster URL, the poster shows
 * first and the hidden player is stretched over it. Without one, the player shows directly at its
 * content height. A player listener swaps the two views: on ready the player replaces the poster,
 * and when playback ends in Once mode the poster returns. Each bindModel must be followed by
 * unbindModel before the holder is reused.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.updateLayoutParams
import com.google.android.exoplayer2.Player
import com.veldevan.shop.R
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.databinding.TileVideoBinding
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.util.ImageConfig
import com.veldevan.shop.util.clearImage
import com.veldevan.shop.util.createPlaceholderDrawable
import com.veldevan.shop.util.loadImage
import com.veldevan.shop.util.makeInvisible
import com.veldevan.shop.util.show

class VideoViewHolder(
    context: Context,
    parent: ViewGroup
) : ModelViewHolder<ModelHolder>(context, parent, com.veldevan.shop.R.layout.tile_video) {

    companion object {
        private val profiler: PerformanceProfiler?

        init {
            PerformanceProfiler.forClass(javaClass)
            profiler = null
        }
    }

    /**
     * Binds to the itemView that the superclass inflates from tile_video.
     */
    private val binding = TileVideoBinding.bind(itemView)

    private val imageConfig = ImageConfig(
        createPlaceholderDrawable(),
        false,
        true
    )

    /**
     * Null while unbound; each bind replaces it with a new manager.
     */
    private var playbackManager: VideoPlaybackManager? = null

    override fun bindModel(newModel: ModelHolder) {
        // Throws ClassCastException for any other ModelHolder type; after it, newModel is
        // smart-cast for the rest of the method.
        newModel as VideoModelHolder
        profiler?.start()
        super.bindModel(newModel)

        AppHelpers.setStartPosition(this, newModel.startPosition)

        if (newModel.posterUrl != null) {
            binding.image.show()
            binding.image.loadImage(newModel.posterUrl, imageConfig)
            binding.player.makeInvisible()

            // Stretch the player over the poster image
            binding.player.updateLayoutParams<RelativeLayout.LayoutParams> {
                addRule(RelativeLayout.ALIGN_TOP, R.id.image)
                addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image)
                height = RelativeLayout.LayoutParams.MATCH_PARENT
            }
        } else {
            binding.image.makeInvisible()
            binding.player.show()

            // Holders are recycled, so rules left by an earlier poster bind must be cleared, or
            // the player would stay pinned to the hidden image.
            binding.player.updateLayoutParams<RelativeLayout.LayoutParams> {
                removeRule(RelativeLayout.ALIGN_TOP)
                removeRule(RelativeLayout.ALIGN_BOTTOM)
                height = RelativeLayout.LayoutParams.WRAP_CONTENT
            }
        }

        playbackManager = VideoPlaybackManager.create(
            newModel.videoUrl,
            binding.player,
            newModel.playBackMode,
            object : Player.EventListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Any other playback state leaves visibility unchanged.
                    when (playbackState) {
                        Player.STATE_READY -> {
                            binding.image.makeInvisible()
                            binding.player.show()
                        }

                        Player.STATE_ENDED -> {
                            if (newModel.playBackMode == VideoPlaybackManager.PlayBackMode.Once) {
                                binding.image.show()
                                binding.player.makeInvisible()
                            }
                        }
                    }
                }
            }
        )
        playbackManager?.attachPlayer()
        playbackManager?.play()
        profiler?.end(null)
    }

    override fun unbindModel() {
        // Nulling the field keeps a repeated unbind from releasing the same manager twice.
        playbackManager?.release()
        playbackManager = null
        binding.image.clearImage()
        super.unbindModel()
    }
}
