/*
 * Shows a product tile that is bound to a TileModelHolder. Binding fills the name, price and image
 * by key, each with a lambda that reads the matching product getter, and unbinding clears the
 * image and drops the model. A click on the inner card passes this holder and the stored model to
 * the model's callback. The companion holds class-wide profilers shared by every instance, a tile
 * action that opens the product route, and a factory for a given view type.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.databinding.TileProductCardBinding
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.ImageConfig
import com.veldevan.shop.util.clearImage
import com.veldevan.shop.util.createPlaceholderDrawable
import com.veldevan.shop.util.loadImage

class ProductCardViewHolder(context: Context, parent: ViewGroup) :
    ModelViewHolder<TileModelHolder>(context, parent, R.layout.tile_product_card), View.OnClickListener {
    private var tileModel: TileModelHolder? = null

    /**
     * Built once per holder and reused on every bind.
     */
    private val imageConfig = ImageConfig(createPlaceholderDrawable(), false, true)
    private val bind = TileProductCardBinding.bind(itemView)

    init {
        // Only the inner card is clickable, not the whole item view.
        bind.innerCard.setOnClickListener(this)
    }

    override fun bindModel(newModel: TileModelHolder) {
        // Profiling starts and the profiler is pushed before super.bindModel, so the base binding
        // is measured too; end and pop follow at the end in reverse order.
        performanceProfiler?.start()
        profiler?.let { AppHelpers.pushProfiler(it) }
        super.bindModel(newModel)

        // Kept so onClick can reach the bound model and unbindModel can release it.
        tileModel = newModel
        bind.nameText.text = newModel.getValue("name") { product?.getName() }
        bind.priceText.text = newModel.getValue("price") { product?.getFormattedPrice() }

        bind.image.loadImage(newModel.getValue("image") { product?.getImageUrl() }, imageConfig)

        performanceProfiler?.end(newModel)
        profiler?.let { AppHelpers.popProfiler(it) }
    }

    override fun unbindModel() {
        // Cleared before the model is dropped, so a recycled view does not keep this product's
        // image.
        bind.image.clearImage()
        tileModel = null
        super.unbindModel()
    }

    override fun onClick(v: View?) {
        // Does nothing when no model is bound or the model has no callback.
        tileModel?.callback?.invoke(this, tileModel!!)
    }

    companion object {
        /**
         * Looked up once per class; when either profiler is null, bindModel skips that profiling
         * call.
         */
        private val performanceProfiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)

        val tileAction = fun(viewHolder: ModelViewHolder<TileModelHolder>, model: TileModelHolder, context: TileActionContext) {
            // A model without an id opens nothing; otherwise the product route is opened from the
            // item view with that id.
            model.id?.let { productId -> AppHelpers.openRoute("/product", viewHolder.itemView) { it.setProduct(productId) } }
        }

        /**
         * Each call returns a new factory that reports viewType and builds a fresh holder on every
         * createViewHolder call.
         */
        fun createViewHolderFactory(viewType: Int): ViewHolderFactory<ProductCardViewHolder> = object : ViewHolderFactory<ProductCardViewHolder> {
            override val type: Int = viewType

            override fun createViewHolder(context: Context, parent: ViewGroup) = ProductCardViewHolder(context, parent)
        }
    }

}
