/*
 * Binds a carousel tile model to its view. populate works out the title, subtitle and
 * accessibility text and stores them on the model under "displayValues". bindModel reads these
 * back, sizes the image from the screen width measured once at construction, loads the image and
 * keeps a route. The image URL and route are also computed through the model's getValue, under
 * "image" and "route". A click passes the held route to Controller, and unbindModel clears the
 * route and image so a recycled holder keeps neither.
 */
package com.veldevan.shop.ui.view.tile

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.Currency
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.TileCarouselItemBinding
import com.veldevan.shop.model.ITile
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ImageService
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.ImageConfig
import com.veldevan.shop.util.clearImage
import com.veldevan.shop.util.createErrorDrawable
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.loadImage
import com.veldevan.shop.util.show

class CarouselItemViewHolder(context: Context, parent: ViewGroup) : ModelViewHolder<ModelHolder>(context, parent, R.layout.tile_carousel_item),
    View.OnClickListener {
    companion object {
        private val performanceProfiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)
        /**
         * Read from resources on first access only, then shared by every holder.
         */
        internal val padding: Int by lazy {
            Controller.getInstance().resources.getDimensionPixelSize(R.dimen.small_padding)
        }

        /**
         * The model must be a CarouselItemModelHolder or the cast throws. bindModel reads
         * "displayValues" with get right after calling this, so this call is what puts the value
         * there.
         */
        fun populate(model: ModelHolder) {
            val carouselItemModelHolder = model as CarouselItemModelHolder
            model.getValue<CarouselItemModelHolder.DisplayValues>("displayValues") {
                val cardConfiguration = carouselItemModelHolder.cardConfiguration
                val product = this.product
                val title: String?
                val subtitle: String?
                val subtitleAccessibility: String?

                if (product == null) {
                    title = this.description
                    // With captions on, an alt text of "1999" parses to 1999 and is shown through
                    // Currency(1999), while "Sale" does not parse and is shown as it is.
                    if (cardConfiguration.showCaption) {
                        // A numeric alt text is an amount to be shown as currency
                        subtitle = this.altText?.toIntOrNull()?.let({ pennies ->
                            FormattingUtils.formatCurrencyRange(Currency(pennies), null, null, null)
                        }) ?: this.altText
                    } else {
                        subtitle = null
                    }
                    // Without a product, screen readers get the same text that is shown.
                    subtitleAccessibility = subtitle
                } else {
                    title = product.getName()
                    if (cardConfiguration.showCaption) {
                        subtitle = product.getFormattedPrice()
                        // With a product, the spoken text is the price description rather than the
                        // formatted price shown.
                        subtitleAccessibility = product.getPriceDescription()
                    } else {
                        subtitle = null
                        subtitleAccessibility = null
                    }
                }

                CarouselItemModelHolder.DisplayValues(product, title, subtitle, subtitleAccessibility)
            }
        }
    }

    private val binding = TileCarouselItemBinding.bind(itemView)
    private val imageConfig = ImageConfig(createErrorDrawable(), true, false)

    private val screenWidth: Int

    /**
     * The item view's context must be an Activity for this cast to succeed; the width is in
     * pixels.
     */
    init {
        val displayMetrics = DisplayMetrics()
        (itemView.context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
    }

    private var route: Route? = null

    override fun bindModel(newModel: ModelHolder) {
        val carouselItemModelHolder = newModel as CarouselItemModelHolder
        // Started here and ended at the close of the let block below, bracketing the whole bind.
        CarouselItemViewHolder.performanceProfiler?.start()
        AppHelpers.pushProfiler(CarouselItemViewHolder.profiler)
        super.bindModel(carouselItemModelHolder)

        CarouselItemViewHolder.populate(carouselItemModelHolder)
        carouselItemModelHolder.get<CarouselItemModelHolder.DisplayValues>("displayValues")?.let { displayValues ->

            val cardConfiguration = carouselItemModelHolder.cardConfiguration
            // Without a product, the URL is built from the model's subtitle, sized to the card
            // width and height for the screen width. With a product, the product's own image URL
            // is used.
            val imageUrl = carouselItemModelHolder.getValue<String?>("image") {
                if (displayValues.product == null) {
                    ImageService.getInstance().buildImageUrl(
                        this.subtitle, Size(
                            cardConfiguration.widthForContainer(screenWidth),
                            cardConfiguration.heightForWidth(screenWidth).toInt()
                    ), true, 80)
                } else {
                    displayValues.product.getImageUrl()
                }
            }
            // A model with no url gets a null route, so clicking that item does nothing.
            val route = carouselItemModelHolder.getValue<Route?>("route") {
                this.url?.let {
                    Route.parse(it, CallingContext(itemView))?.apply {
                        if (displayValues.product != null) {
                            // this@getValue is the model, so the route is tied to the tile's id,
                            // not the product's.
                            setProduct(this@getValue.id)
                        }

                    }
                }
            }
            this.route = route

            route?.enableModal()

            binding.apply {
                titleText.setTextAppearance(cardConfiguration.styleRes)
                titleText.text = displayValues.title
                if (cardConfiguration.showCaption) {
                    subtitle.show()
                    subtitle.text = displayValues.subtitle
                    subtitle.contentDescription = displayValues.subtitleAccessibility
                } else {
                    subtitle.hide()
                }
                image.apply {
                    val params = layoutParams
                    // Layout params are reassigned only when the size differs, because setting
                    // them requests a new layout pass.
                    if (params.width != cardConfiguration.widthForContainer(screenWidth) || params.height != cardConfiguration.heightForWidth(screenWidth).toInt()) {
                        params.width = cardConfiguration.widthForContainer(screenWidth)
                        params.height = cardConfiguration.heightForWidth(screenWidth).toInt()
                        layoutParams = params
                    }
                    loadImage(imageUrl, imageConfig)
                }
                itemView.setOnClickListener(this@CarouselItemViewHolder)
            }
            CarouselItemViewHolder.performanceProfiler?.end(carouselItemModelHolder)
            AppHelpers.popProfiler(CarouselItemViewHolder.profiler)
        }
    }

    /**
     * Clearing the route makes a click on a recycled, unbound view do nothing.
     */
    override fun unbindModel() {
        route = null
        binding.apply {
            image.clearImage()
        }
        super.unbindModel()
    }

    override fun onClick(view: View?) {
        route?.let { route ->
            Controller.getInstance().handleRoute(route)
        }
    }
}
