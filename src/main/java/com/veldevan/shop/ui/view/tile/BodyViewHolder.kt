/*
 * Binds a BodyModelHolder to a view that is itself a TextView. The model's showRichText flag
 * chooses between rich text and the plain footer, and binding runs inside optional profiling.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelViewHolder

class BodyViewHolder(context: Context, parent: ViewGroup) : ModelViewHolder<BodyModelHolder>(context, parent, R.layout.view_tile_body) {

    companion object {
        private val profiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
    }

    /**
     * The layout's root must be a TextView, or this cast throws when the holder is built.
     */
    private val bodyText = itemView as TextView

    override fun bindModel(newModel: BodyModelHolder) {
        val model = newModel

        profiler?.start()

        super.bindModel(model)

        if (model.showRichText) {
            bodyText.setRichTextBody(model)
        } else {
            bodyText.text = model.footer
        }

        profiler?.end(null)
    }
}
