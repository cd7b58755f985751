/*
 * Shows a tile as a horizontally scrolling list of child cards and turns the tile's children into
 * card model holders. bindModel first calls precache, which builds one CarouselItemModelHolder per
 * kept child under the "childrenAsModelHolders" key. It then reads that key and hands the list to
 * the inner ModelAdapter. CardConfiguration maps the tile type to a card style, aspect ratio,
 * caption style and card width, and one instance is shared by every card of a carousel.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import androidx.annotation.StyleRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.ui.view.SpacerItemDecoration
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.TileCarouselBinding
import com.veldevan.shop.model.TileType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.AspectRatio
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.util.CallingContext

class CarouselViewHolder(context: Context, parent: ViewGroup) :
    ModelViewHolder<TileModelHolder>(context, parent, R.layout.tile_carousel) {

    private val binding: TileCarouselBinding = TileCarouselBinding.bind(itemView)

    /**
     * The inner adapter lives as long as this holder and is refilled on every bind and emptied on
     * unbind.
     */
    private val adapter: ModelAdapter = ModelAdapter(itemView.context)
    private var snapHelper: LinearSnapHelper? = null

    init {
        // The decoration gets the same layout manager so its spacing follows the horizontal
        // orientation.
        val linearLayoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        binding.carouselList.addItemDecoration(SpacerItemDecoration(itemView.context, linearLayoutManager, R.dimen.spacing_0))
        binding.carouselList.layoutManager = linearLayoutManager
        binding.carouselList.setHasFixedSize(true)

        // Registers the card factory so the child model holders handed over in bindModel can be
        // turned into card views.
        adapter.registerViewHolderFactory(CarouselItemViewHolderFactory())
        binding.carouselList.adapter = adapter
    }

    override fun bindModel(newModel: TileModelHolder) {
        // Both profilers bracket the whole bind, so the push here and the pop at the end must stay
        // paired.
        performanceProfiler?.start()
        AppHelpers.pushProfiler(profiler)

        super.bindModel(newModel)

        val binding = this.binding

        // This must run before the read below, because it builds the list that the read expects
        // under the same key; a missing value falls back to an empty list.
        precache(newModel)
        val children = newModel.get<List<ModelHolder>>("childrenAsModelHolders") ?: ArrayList()

        adapter.replaceItems(children)

        // Only these two tile types make cards snap into place while scrolling.
        val isLargeCard = when (newModel.tileType) {
            TileType.CarouselPortraitCardLarge,
            TileType.CarouselPortraitCardLarger -> true
            else -> false
        }
        if (isLargeCard) {
            // The snap helper is created once, on the first large bind, and reused afterwards.
            if (snapHelper == null) {
                snapHelper = LinearSnapHelper()
            }
            snapHelper?.attachToRecyclerView(binding.carouselList)
        } else {
            // The holder is recycled, so a bind to a non-large tile must detach a helper attached
            // by an earlier large bind.
            snapHelper?.attachToRecyclerView(null)
        }

        // The listener is replaced on each bind so a click reports the model currently bound, not
        // an earlier one.
        itemView.setOnClickListener { newModel.callback?.invoke(this, newModel) }

        performanceProfiler?.end(newModel)
        AppHelpers.popProfiler(profiler)
    }

    override fun unbindModel() {
        // The inner list is emptied before the base unbind so no stale cards remain on a recycled
        // holder.
        adapter.replaceItems(ArrayList())
        super.unbindModel()
    }

    enum class CardStyle {
        PortraitSmall,
        PortraitSmallTall,
        PortraitSmallTypeAhead,
        PortraitSmallCommunityShopThisStory,
        PortraitMedium,
        PortraitLarge,
        LandscapeLarge
    }
    /**
     * Derives card layout values from a tile type once, at construction; all fields are fixed
     * afterwards.
     */
    class CardConfiguration(private val tileType: TileType?) {
        private val cardStyle: CardStyle
        private val aspectRatio: AspectRatio
        val showCaption: Boolean
        @StyleRes
        val styleRes: Int

        init {
            // Any type not listed, including null and CarouselPortraitCardLarger, falls back to
            // PortraitSmall.
            cardStyle = when (tileType) {
                TileType.CarouselPortraitCardMedium -> CardStyle.PortraitMedium
                TileType.CarouselPortraitCardLarge -> CardStyle.PortraitLarge
                TileType.CarouselPortraitCardLargeShort -> CardStyle.PortraitLarge
                TileType.CarouselLandscapeCardLarge -> CardStyle.LandscapeLarge
                TileType.CarouselPortraitCardSmallTall -> CardStyle.PortraitSmallTall
                else -> CardStyle.PortraitSmall
            }
            aspectRatio = when (cardStyle) {
                CardStyle.PortraitSmall,
                CardStyle.PortraitSmallTall,
                CardStyle.PortraitSmallTypeAhead,
                CardStyle.PortraitSmallCommunityShopThisStory -> AspectRatio.CarouselCard.ratio162
                CardStyle.PortraitMedium -> AspectRatio.CarouselCard.ratio268
                CardStyle.PortraitLarge -> AspectRatio.CarouselCard.ratio335
                CardStyle.LandscapeLarge -> AspectRatio.CarouselCard.campaignRatio
            }
            styleRes = when (cardStyle) {
                CardStyle.PortraitSmall,
                CardStyle.PortraitSmallTall -> R.style.AppTextAppearance_TileCaption_Optional_Small
                CardStyle.PortraitSmallTypeAhead -> R.style.AppTextAppearance_TileCaption_LSDSTypeAhead
                CardStyle.PortraitSmallCommunityShopThisStory -> R.style.AppTextAppearance_TileCaption_CommunityShopThisStory
                CardStyle.PortraitMedium -> R.style.AppTextAppearance_TileCaption_Optional_Medium
                CardStyle.PortraitLarge,
                CardStyle.LandscapeLarge -> R.style.AppTextAppearance_TileCaption_Optional
            }
            // Captions are hidden for small cards, but PortraitSmallTall still shows them.
            showCaption = when (cardStyle) {
                CardStyle.PortraitSmall,
                CardStyle.PortraitSmallTypeAhead,
                CardStyle.PortraitSmallCommunityShopThisStory -> false
                else -> true
            }
        }

        /**
         * Height is derived from the card width, not the container width. For a 1000-wide Medium
         * container with a padding of 20, the width is 768, and the height is 768 divided by the
         * PortraitMedium ratio.
         */
        fun heightForWidth(width: Int): Int = (widthForContainer(width) / aspectRatio.ratio).toInt()

        /**
         * With a padding of 20 and a 1000-wide container, Medium and SmallTall cards get 0.8 * 960
         * = 768, the large types get 960, and all others get 960 / 2 = 480.
         */
        fun widthForContainer(containerWidth: Int) = when (tileType) {
            TileType.CarouselPortraitCardMedium,
            TileType.CarouselPortraitCardSmallTall -> (0.8 * (containerWidth - CarouselItemViewHolder.padding * 2)).toInt()
            TileType.CarouselPortraitCardLarge,
            TileType.CarouselPortraitCardLargeShort,
            TileType.CarouselPortraitCardLarger,
            TileType.CarouselLandscapeCardLarge -> (containerWidth - CarouselItemViewHolder.padding * 2)
            else -> (containerWidth - CarouselItemViewHolder.padding * 2) / 2
        }
    }


    companion object {

        fun createViewHolderFactory(tileType: TileType): ViewHolderFactory<ModelViewHolder<TileModelHolder>> {
            // The enum ordinal serves as the view type, so each tile type gets its own type id and
            // the ids shift if the enum order changes.
            val ordinal = tileType.ordinal
            return object : ViewHolderFactory<ModelViewHolder<TileModelHolder>> {

                override fun createViewHolder(
                    context: Context,
                    parent: ViewGroup
                ): ModelViewHolder<TileModelHolder> = CarouselViewHolder(context, parent)

                override val type: Int = ordinal
            }
        }

        /**
         * [tileAction] is triggered for a user click of a tile and opens the tile's route.
         */
        val tileAction: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit =
            { viewHolder, modelHolder, context ->
                val route = Route.parse(modelHolder.url, CallingContext(viewHolder.itemView))
                route?.apply {
                    // If Route.parse returns null, nothing is opened. Otherwise the route is
                    // tagged with the tile uid, made modal, titled with the categoryId and then
                    // dispatched.
                    homeTile = modelHolder.uid
                    enableModal()
                    screenTitle = modelHolder.categoryId
                    Controller.instance.handleRoute(this)
                }
            }

        fun precache(model: ModelHolder) {
            // Holders that are not tiles are skipped; a TileModelHolder is treated as a
            // CachingTile.
            if (model !is TileModelHolder) return
            precacheByCachingTile(model as CachingTile)
        }

        /**
         * The tile precache registry (renderer V2) hands the tile itself rather than its holder.
         */
        fun precacheByCachingTile(cachingTile: CachingTile) {
            // The block passed here builds the card list from the children, using one shared
            // configuration for the parent's type2.
            cachingTile.getValue("childrenAsModelHolders") {
                val configuration = CardConfiguration(cachingTile.type2)
                cachingTile.children.mapNotNull { childTile ->
                    if (childTile.id?.let { !it.isNullOrEmpty() } == true) {
                        let {
                            childTile.product ?: return@let null
                            childTile
                        }
                    } else {
                        // A child without an id is kept when any of these text fields, or its own
                        // children, are non-empty; otherwise it is dropped.
                        if (!childTile.categoryId.isNullOrEmpty() ||
                            !childTile.altText.isNullOrEmpty() ||
                            !childTile.footer.isNullOrEmpty() ||
                            !childTile.children.isEmpty() ||
                            !childTile.subtitle.isNullOrEmpty() ||
                            !childTile.badge.isNullOrEmpty()
                        ) {
                            childTile
                        } else null
                    }
                }.mapIndexed { index, iTile ->
                    CarouselItemModelHolder(configuration, iTile).also {
                        // Only the first kept card is populated here.
                        if (index == 0) CarouselItemViewHolder.populate(it)
                    }
                }
            }
        }

        /**
         * Both profilers live in the companion object, so every carousel holder shares them, and
         * either one may be null.
         */
        private val performanceProfiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)

    }
}
