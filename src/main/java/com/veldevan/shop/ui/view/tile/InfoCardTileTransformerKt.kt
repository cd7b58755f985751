/*
 * Builds the rows for an info card tile: a leading spacer when the list already has rows, then a
 * debug tile, a video or image, a title and a body. prevNotNull records whether any earlier part
 * was added, so a spacer goes in only between two parts that are present.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.R
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.ui.AspectRatio
import com.veldevan.shop.ui.adapter.ModelHolder

/**
 * This ratio is used for the image row below.
 */
val aspectRatio: AspectRatio = AspectRatio(375, 255)

val InfoCardTileTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = { context, tile, targetList ->
    if (targetList.isNotEmpty()) {
        targetList.add(InterTileSpacerModelHolder())
    }
    context.addDebugTile(targetList, tile)

    val media = tile.subtitle
    val cta = tile.badge
    var prevNotNull = false

    if (!cta.isNullOrBlank()) {
        // toBoolean is true only for "true", ignoring case, so a missing or other value means
        // Loop.
        val playOnce = tile.getAttribute(TileProperty.Key.VideoPlayOnce.rawValue)?.toBoolean() ?:false
        val playbackMode = if (playOnce) VideoPlaybackManager.PlayBackMode.Once else VideoPlaybackManager.PlayBackMode.Loop
        targetList.add(VideoModelHolder(media, cta, playbackMode))
        prevNotNull = true
    } else if (!media.isNullOrEmpty()) {
        // The image is used only when the badge is blank, and a placeholderResId of 0 gives it no
        // side margin.
        targetList.add(ImageModelHolder(media, aspectRatio = aspectRatio, placeholderResId = 0))
        prevNotNull = true
    }

    tile.categoryId?.takeIf { !it.isNullOrBlank() }?.let { title ->
        if (prevNotNull) {
            // For example, an image with a title and a footer gives: image, title spacer, title,
            // body spacer, body.
            targetList.add(SpacerModelHolder(R.dimen.info_card_title_spacer))
        }
        targetList.add(TitleModelHolder(title, R.style.TextStyle_ProductDetail_Price))
        prevNotNull = true
    }

    if (!tile.footer.isNullOrBlank()) {
        if (prevNotNull) {
            targetList.add(SpacerModelHolder(R.dimen.info_card_body_spacer))
        }
        targetList.add(BodyModelHolder(tile, context.interpolator, true))
    }
}
