package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.ui.adapter.ModelHolder

// This internal video type is bound to "VideoViewHolder".
open class VideoModelHolder(
    val posterUrl: String?,
    val videoUrl: String,
    val playBackMode: VideoPlaybackManager.PlayBackMode,
    val startPosition: Int = 0

) : ModelHolder {
    /**
     * Every instance, subclasses included, reports internalVideoType.
     */
    override val type: Int = getInternalVideoType()
}
