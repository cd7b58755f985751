/*
 * Shows a single title in a TextView, optionally styled with a text appearance resource, and
 * registers a factory for it under the InternalTitle view type. Each bind is wrapped by two
 * companion-level profilers: the performance profiler starts and this class's profiler is pushed
 * before the base bind, and both are closed after the text and content description are set.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.ViewGroup
import android.widget.TextView
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.model.TileType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

/**
 * The view type is the enum ordinal, so reordering TileType changes this number.
 */
internal val titleViewType: Int = TileType.InternalTitle.ordinal

class TitleViewHolder(context: Context, parent: ViewGroup)
    : ModelViewHolder<TitleModelHolder>(context, parent, R.layout.tile_title) {

    /**
     * The cast requires tile_title's root view to be a TextView, or construction throws.
     */
    private val titleView = itemView as TextView

    override fun bindModel(newModel: TitleModelHolder) {
        performanceProfiler?.start()
        AppHelpers.pushProfiler(profiler)
        super.bindModel(newModel)

        // An appearanceId of 0 means no styling, so the model's title is shown unchanged.
        val title: CharSequence? = if (newModel.appearanceId == 0) {
            newModel.title
        } else {
            // When the title already is a SpannableString it is reused rather than copied, so the
            // span is set on the model's own object.
            val styledTitle = newModel.title as? SpannableString ?: SpannableString(newModel.title)
            // The span covers the whole text, from 0 to its length, and being inclusive at both
            // ends it also covers text later inserted at either edge.
            styledTitle.setSpan(
                TextAppearanceSpan(itemView.context, newModel.appearanceId),
                0,
                styledTitle.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            styledTitle
        }
        titleView.text = title

        // accessibility for title view
        titleView.contentDescription = title.toString() + ", " + itemView.resources.getString(R.string.button)
        performanceProfiler?.end(null)
        AppHelpers.popProfiler(profiler)
    }

    companion object {
        /**
         * Both profilers are nullable; the performance one is only called through safe calls.
         */
        private val performanceProfiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)

        fun createViewHolderFactory(): ViewHolderFactory<TitleViewHolder> = object : ViewHolderFactory<TitleViewHolder> {
            override val type: Int = titleViewType

            override fun createViewHolder(context: Context, parent: ViewGroup): TitleViewHolder = TitleViewHolder(context, parent)
        }
    }
}
