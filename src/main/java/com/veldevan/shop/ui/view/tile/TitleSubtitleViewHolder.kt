/*
 * Binds a title-and-subtitle model into an inflated tile layout and supplies a factory that builds
 * these holders. The factory inflates the layout, the constructor attaches a generated binding to
 * it once, and each bindModel call pushes this class's profiler, lets the base class bind the
 * model, applies margins and text, then pops that same profiler.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.databinding.TileTitleSubtitleBinding
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

/**
 * View Holder for TileTitleSubtitle AdapterModel.
 */
class TitleSubtitleViewHolder(itemView: View) : ModelViewHolder<TitleSubtitleModelHolder>(itemView) {
    private val binding: TileTitleSubtitleBinding

    init {
        // The binding is created once per holder from the already inflated view, so every later
        // bind reuses the same child views.
        binding = TileTitleSubtitleBinding.bind(itemView)
    }

    override fun bindModel(newModel: TitleSubtitleModelHolder) {
        // AppHelpers.pushProfiler and AppHelpers.popProfiler take the same profiler and enclose the whole bind. Keep new steps
        // between them.
        AppHelpers.pushProfiler(profiler)
        super.bindModel(newModel)
        // The margin comes from the model's dimension resource id, so changing that id per model
        // changes the spacing per row.
        AppHelpers.setHorizontalMargins(this, newModel.horizontalMarginResourceId)
        // Title and subtitle go through the same helper with the same extra arguments, so each
        // text view is handled on its own without affecting the other.
        AppHelpers.showTextOrHide(binding.title, newModel.title, null, 2)
        AppHelpers.showTextOrHide(binding.subtitle, newModel.subtitle, null, 2)
        AppHelpers.popProfiler(profiler)
    }

    companion object {
        /**
         * Looked up once and shared by every instance; it may be null, and it is handed as it is
         * to both the push and the pop calls.
         */
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)

        /**
         * View Holder Factory for TileTitleSubtitle AdapterModel.
         */
        fun createViewHolderFactory(): ViewHolderFactory<TitleSubtitleViewHolder> = object : ViewHolderFactory<TitleSubtitleViewHolder> {
            // The getter returns the constant 0 on every read.
            override val type: Int
                get() = 0

            // The holder's view is inflated from tile_title_subtitle into the given parent, and
            // the init block then binds to that view.
            override fun createViewHolder(context: Context, parent: ViewGroup): TitleSubtitleViewHolder  = TitleSubtitleViewHolder(
                ModelViewHolder.inflateView(
                    context,
                    parent,
                    R.layout.tile_title_subtitle
                )
            )
        }
    }

}
