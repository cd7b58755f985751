/*
 * Binds a product category tile to a card with a title, a subtitle, a banner and three image
 * views. On bind it first runs both precachers through the tile's getValue, then reads the
 * "images" and "cta" values back from the model to fill the views, and routes item clicks to the
 * model's callback. Bind work sits between a performance profiler start and end and a profiler
 * push and pop. Unbind clears every image so a recycled holder shows nothing stale. The companion
 * supplies the tile action, which opens the tile URL as a modal route, and the adapter factory.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.TileProductCategoryCardBinding
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.ImageConfig
import com.veldevan.shop.util.clearImage
import com.veldevan.shop.util.createErrorDrawable
import com.veldevan.shop.util.loadImage

class ProductCategoryViewHolder(
    context: Context,
    parent: ViewGroup
) : ModelViewHolder<TileModelHolder>(
    context,
    parent,
    R.layout.tile_product_category_card
) {

    private val binding = TileProductCategoryCardBinding.bind(itemView)
    private val imageViews: List<ImageView> = listOf(
        binding.itemOne, binding.itemTwo, binding.itemThree
    )
    private val imageConfigs: List<ImageConfig> = imageViews.map {
        ImageConfig(createErrorDrawable(), false, false)
    }
    private val bannerConfig = ImageConfig(createErrorDrawable(), false, false)

    override fun bindModel(newModel: TileModelHolder) {
        performanceProfiler?.start()
        AppHelpers.pushProfiler(profiler)
        super.bindModel(newModel)
        val bnd = binding
        // Must run before the get calls below, which read values under the same "images" and "cta"
        // keys.
        precacheByCachingTile(newModel)
        val subtitle = bnd.subtitle
        AppHelpers.showTextOrHide(subtitle, newModel.altText, null, 2)
        val title = bnd.categoryTitle
        title.text = newModel.get<CharSequence>("cta")
        // The position of each URL picks its image view, so the list may hold at most three
        // entries, as the images precacher ensures.
        newModel.get<Pair<List<String>?, String?>>("images")?.let { pair ->
            pair.first?.forEachIndexed { i, it ->
                imageViews[i].loadImage(it, imageConfigs[i])
            }
            pair.second?.let { bnd.banner.loadImage(it, bannerConfig) }
        }
        itemView.setOnClickListener { newModel.callback?.invoke(this, newModel) }
        performanceProfiler?.end(newModel)
        AppHelpers.popProfiler(profiler)
    }

    override fun unbindModel() {
        binding.banner.clearImage()
        imageViews.forEach { it.clearImage() }
        super.unbindModel()
    }

    companion object {
        private val performanceProfiler: PerformanceProfiler? =
            PerformanceProfiler.forClass(javaClass)
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)

        @JvmStatic
        val tileAction: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit =
            { viewHolder, modelHolder, _ ->
                val route = Route.parse(modelHolder.url, CallingContext(viewHolder.itemView))
                if (route != null) {
                    route.enableModal()
                    // The category id becomes the screen title of the opened route.
                    route.setScreenTitle(modelHolder.categoryId)
                    Controller.instance.handleRoute(route)
                }
            }

        /**
         * Both results are discarded, so these calls matter only through what getValue keeps on
         * the tile.
         */
        fun precacheByCachingTile(cachingTile: CachingTile) {
            cachingTile.getValue("images", ProductCategoryImagesPrecacher) ?: arrayListOf<String>()
            cachingTile.getValue("cta", ProductCategoryCtaPrecacher)
        }

        fun createViewHolderFactory(type: Int): ViewHolderFactory<ProductCategoryViewHolder> = object : ViewHolderFactory<ProductCategoryViewHolder> {
            override val type: Int = type

            override fun createViewHolder(context: Context, parent: ViewGroup): ProductCategoryViewHolder {
                return ProductCategoryViewHolder(context, parent)
            }
        }
    }
}
