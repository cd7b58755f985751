package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.R
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.view.FixedRatioImageView
import com.veldevan.shop.util.ImageConfig
import com.veldevan.shop.util.clearImage
import com.veldevan.shop.util.createPlaceholderDrawable
import com.veldevan.shop.util.loadImage

class ImageViewHolder(itemView: View) : ModelViewHolder<ModelHolder>(itemView) {

    /**
     * Created once per holder and reused across every bind.
     */
    private val placeholder: Drawable = createPlaceholderDrawable()
    /**
     * The factory always builds a FixedRatioImageView as the item view, so holders created there
     * pass this cast.
     */
    private val imageView: FixedRatioImageView = itemView as FixedRatioImageView

    override fun bindModel(newModel: ModelHolder) {
        val m: ImageModelHolder = newModel as ImageModelHolder
        profiler?.start()
        super.bindModel(m)

        // Zero means no margin; any other value is read as a dimension resource and converted to
        // pixels.
        val placeholderMargin = if (m.placeholderResId == 0) 0 else itemView.resources.getDimensionPixelSize(m.placeholderResId)

        // Existing RecyclerView params are reused so their other fields survive. Margins are set
        // on every bind because recycled views keep the previous model's margins.
        itemView.layoutParams = (itemView.layoutParams as? RecyclerView.LayoutParams ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
            marginStart = placeholderMargin
            marginEnd = placeholderMargin
        }
        with(imageView) {
            aspectRatio = m.aspectRatio
            scaleType = m.scaleType
        }
        imageView.loadImage(m.imageUrl, ImageConfig(placeholder = placeholder, interpolate = m.aspectRatio != null, clear = true))
        profiler?.end(null)
    }

    override fun unbindModel() {
        super.unbindModel()
        // Clearing on release keeps a recycled view from showing the previous image while the next
        // one loads.
        imageView.clearImage()
    }

    companion object {
        init {
            PerformanceProfiler.forClass(javaClass)
        }

        private val profiler: PerformanceProfiler? = null

        fun createViewHolderFactory(): ViewHolderFactory<ImageViewHolder> = object : ViewHolderFactory<ImageViewHolder> {
            override val type: Int = viewType
            override fun createViewHolder(context: Context, parent: ViewGroup): ImageViewHolder {
                val view = FixedRatioImageView(context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    contentDescription = context.getString(R.string.category_body)
                }
                return ImageViewHolder(view)
            }
        }
    }

}
