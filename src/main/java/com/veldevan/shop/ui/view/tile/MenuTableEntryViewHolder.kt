/*
 * Binds a menu-row tile to a text row, and builds those rows from a parent tile. tileTransformer
 * turns each child of a tile into a MenuTableEntryViewModel tagged with a spacing type, and may
 * append a gift-card row. bindModel later reads that tag to set the row's margins, title and click
 * handler. Binding runs between a profiler push and a profiler pop.
 */
package com.veldevan.shop.ui.view.tile

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.SurrogateTile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder

internal class MenuTableEntryViewHolder(context: Context, parent: ViewGroup, @LayoutRes layoutId: Int) :
    ModelViewHolder<TileModelHolder>(context, parent, layoutId) {
    private val titleView: TextView = itemView.findViewById(R.id.text_title)

    /**
     * The model must be a MenuTableEntryViewModel, or the cast below throws. Every step overwrites
     * state that a recycled holder kept from its previous row.
     */
    override fun bindModel(newModel: TileModelHolder) {
        performanceProfiler?.start()
        AppHelpers.pushProfiler(profiler)

        super.bindModel(newModel)

        val viewModel = newModel as MenuTableEntryViewModel

        // The lambda picks categoryId, then altText, then an empty string. The same title also
        // becomes the content description.
        val title = viewModel.getValue("normalized_title") {
            categoryId ?: altText ?: ""
        }

        titleView.text = title

        itemView.contentDescription = title

        // A new listener is set on every bind, so a recycled row never fires the previous model's
        // callback. A null callback makes the click do nothing.
        itemView.setOnClickListener { viewModel.callback?.invoke(this, newModel) }

        // The parent must supply margin-capable layout params, or this cast throws.
        val params = itemView.layoutParams as ViewGroup.MarginLayoutParams

        // The non-matching case is set to zero so that a recycled row drops its earlier spacing.
        // NONE gets zero on both sides.
        params.topMargin =
            if (viewModel.extraSpacingType == ExtraSpacingType.TOP)
                itemView.resources.getDimensionPixelOffset(R.dimen.category_menu_margin_top)
            else
                0

        params.bottomMargin =
            if (viewModel.extraSpacingType == ExtraSpacingType.BOTTOM)
                itemView.resources.getDimensionPixelOffset(R.dimen.category_menu_margin_bottom)
            else
                0
        // Assigning the params back makes the view lay out again with the new margins.
        itemView.layoutParams = params

        performanceProfiler?.end(newModel)
        AppHelpers.popProfiler(profiler)
    }

    companion object {
        private val profiler: Profiler? = ProfilerService.instance.findProfiler(javaClass)
        private val performanceProfiler: PerformanceProfiler? = PerformanceProfiler.forClass(javaClass)

        /**
         * Opens the category visual navigation route modally, with the tile's uid as the product
         * category.
         */
        val tileAction: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit = { viewHolder, model, context ->
            AppHelpers.openRoute("/category_visual_navigation", viewHolder.itemView) { route: Route ->
                route.setProductCategory(model.uid)
                route.enableModal()
            }
        }

        val tileTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = { context, tile, modelList ->
            val childTiles = tile.children
            val useSecondTileFlow = Config.instance.isEGiftCardEnabled || Config.instance.isClassicGiftCardEnabled
            val showGiftCard = useSecondTileFlow || childTiles.isNotEmpty()

            if (context.isDebugEnabled && showGiftCard) {
                // The debug tile is placed ahead of the rows, and only when there is a child or a
                // gift-card row.
                context.addDebugTile(modelList, tile)
            }

            if (childTiles.isNotEmpty())
                for ((i, child) in childTiles.withIndex()) {
                    // The first child gets TOP. The last gets BOTTOM only when no gift-card row
                    // follows, because that row carries BOTTOM itself. Three children give TOP,
                    // NONE, BOTTOM, or TOP, NONE, NONE plus the gift-card row. A single child is
                    // always TOP.
                    val extraSpacingType = when {
                        i == 0 -> ExtraSpacingType.TOP
                        i == childTiles.lastIndex && !useSecondTileFlow -> ExtraSpacingType.BOTTOM
                        else -> ExtraSpacingType.NONE
                    }

                    modelList += MenuTableEntryViewModel(extraSpacingType, child, context.tileCallback)
                }

            // generate a gift card tile manually
            if (useSecondTileFlow)
                modelList +=
                        MenuTableEntryViewModel(
                            ExtraSpacingType.BOTTOM,
                            object : SurrogateTile("giftcard") {
                                // The altText of this synthetic menu row is the localized
                                // gift-card label, which the title fallback in bindModel can use.
                                override val type2: TileType
                                    get() = TileType.MenuItemRow

                                override val altText: String
                                    get() = context.resources.getString(R.string.gift_cards)
                            }
                        ) { viewHolder, _ ->
                            AppHelpers.openRoute(
                                "/gift_card_product_list",
                                viewHolder.itemView,
                                null,
                                2
                            )
                        }
        }
    }
}
