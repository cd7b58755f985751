/*
 * Feeds a list of tiles to a RecyclerView, picking a layout and holder from each tile's type and
 * binding the tile to it. Video-capable holders return the player they bound, and the adapter
 * keeps it as a weak reference. Before such a holder is rebound, its previous player is found,
 * pruned from that list along with any cleared references, released and detached. Category list
 * rows are filled once with category views, taken from home tile children or from the gender
 * category's children depending on config, plus an optional gift card entry. Recycled holders that
 * are Releasable get onReleased.
 */
package com.veldevan.shop.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.HomeTile
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.view.Releasable
import com.veldevan.shop.ui.view.navigation.CategoryItem
import com.veldevan.shop.ui.view.navigation.CategoryParentView
import java.lang.ref.WeakReference

class TileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Implemented by holders that host a video player. getPlayer returns the one currently
     * attached, and onPlayerDetached is called right after releasePlayer releases it.
     */
    interface RecyclerVideoPlayerViewInterface {
        fun getPlayer(): SimpleExoPlayer?
        fun onPlayerDetached()
    }

    /**
     * Own copy of the tiles, whose contents setTiles replaces instead of keeping the caller's
     * list.
     */
    private val tiles = arrayListOf<ITile>()
    private val genderCategoryItem: CategoryItem?
    private val context: Context?
    private val playerReferences = ArrayList<WeakReference<SimpleExoPlayer>>()

    /**
     * With no context or gender category item, category list rows stay empty, because their
     * binding needs both.
     */
    constructor() : this(null, null)
    constructor(context: Context?, genderCategoryItem: CategoryItem?) {
        this.context = context
        this.genderCategoryItem = genderCategoryItem
    }

    /**
     * Releases whatever player the holder last had before it is rebound. Example: references [A,
     * cleared, B, C] and the holder reports B. A is skipped, cleared and B are collected, the loop
     * stops at B, and C is kept. If the holder has no player, nothing is pruned or released.
     */
    private fun releasePlayer(rvpvi: RecyclerVideoPlayerViewInterface) {
        val player = rvpvi.getPlayer() // This will be the last know player reference for the hosting view.
        player?.run {
            // Search the list of player references for the one assigned to this hosting parent view, and remove
            // it along with any cleared references before it.
            val recycleReferences = arrayListOf<WeakReference<SimpleExoPlayer>>()
            for (reference in playerReferences) {
                val recyclerPlayer = reference.get()
                if (recyclerPlayer == null || recyclerPlayer == this) {
                    recycleReferences.add(reference)
                    if (recyclerPlayer == this) {
                        // Stop here as we know that no other player reference later in the list
                        // will match, and so will not matter for this purpose.
                        break
                    }
                }
            }
            // Removal waits until after the loop so playerReferences is not modified while it is
            // being iterated.
            for (oldReference in recycleReferences) {
                playerReferences.remove(oldReference)
            }
            // release() is called on the player as the receiver of run, and the holder is then
            // notified that its player is gone.
            release()
            rvpvi.onPlayerDetached()
        }
    }

    /**
     * Copies the given tiles and redraws every row at once.
     */
    fun setTiles(tiles: ArrayList<ITile>) {
        this.tiles.clear()
        this.tiles.addAll(tiles)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return tiles.size
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the ordinal of the tile's type2, which onCreateViewHolder maps back
        // through TileType.values(). An empty list or a null type2 falls back to ActionCard's
        // ordinal.
        val tile = if (CollectionUtil.isNotEmpty(tiles)) tiles[position] else null
        return tile?.type2?.ordinal ?: TileType.ActionCard.ordinal
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder) {
            is StoryActionViewHolder -> {
                // Releasing first ensures the player from this holder's previous binding is
                // released before bind returns a new one to track.
                releasePlayer(viewHolder)
                val recyclerPlayer = viewHolder.bind(tiles[position])
                // A null result from bind adds nothing to the tracked references.
                recyclerPlayer?.run { playerReferences.add(WeakReference(this)) }
            }
            is StoryCampaignViewHolder -> {
                // Same release, bind and track sequence as the action holder, but through
                // bindTile.
                releasePlayer(viewHolder)
                val recyclerPlayer = viewHolder.bindTile(tiles[position])
                recyclerPlayer?.run { playerReferences.add(WeakReference(this)) }
            }
            is ProductCategoryListViewHolder -> {
                val holder = viewHolder as ProductCategoryListViewHolder
                val mContext = context
                val mGenderCategoryItem = genderCategoryItem

                val tile = tiles[position]
                val container: LinearLayout = holder.itemView.findViewById(R.id.categories_list)

                var categoryParentView: CategoryParentView

                val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                mGenderCategoryItem?.run {
                    // Filling only an empty container keeps a rebound, recycled row from getting
                    // duplicate category views; a row that already has children is left as it is.
                    if (mContext != null && container.childCount <= 0) {
                        // When home tiles drive the menu, only HomeTile children that have both a
                        // gender uid and a category id get a view, and all other children are
                        // skipped.
                        if (Config.instance.navigationMenuHomeTilesEnabled) {
                            tile.children.let { children ->
                                for (child in children) {
                                    if (child is HomeTile) {
                                        val genderUid = child.getGenderUid()
                                        val categoryId = child.categoryId
                                        if (genderUid != null && categoryId != null) {
                                            categoryParentView = CategoryParentView(mContext)
                                            categoryParentView.setCategoryItem(child)
                                            container.addView(categoryParentView, lp)
                                        }
                                    }
                                }
                            }
                        } else {
                            // Otherwise each child of the gender category item gets a view, in
                            // order.
                            val categoryItems = this.children
                            if (categoryItems.isNotEmpty() && container.childCount == 0) {
                                for (categoryItem in categoryItems) {
                                    categoryParentView = CategoryParentView(mContext)
                                    categoryParentView.setCategoryItem(categoryItem)
                                    container.addView(categoryParentView, lp)
                                }
                            }
                        }

                        // The gift card entry is appended last when either gift card kind is
                        // enabled. It is built by hand, not from a category item, and tapping it
                        // calls the list holder's companion handler.
                        if (Config.instance.isEGiftCardEnabled || Config.instance.isClassicGiftCardEnabled) {
                            categoryParentView = CategoryParentView(mContext)
                            categoryParentView.titleView.setText(R.string.main_category_gift_cards)
                            categoryParentView.arrowView.setImageResource(R.drawable.chevron_right)
                            categoryParentView.setOnClickListener(ProductCategoryListViewHolder.Companion::onCategoryClicked)
                            container.addView(categoryParentView, lp)
                        }
                    }
                }
            }
            is ITileViewHolder -> (viewHolder as ITileViewHolder).bind(tiles[position])
        }
    }

    /**
     * viewType is a TileType ordinal from getItemViewType, and several types share one layout and
     * holder class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (TileType.values()[viewType]) {
            TileType.Carousel, TileType.CarouselPortraitCardSmall,
            TileType.CarouselPortraitCardMedium, TileType.CarouselPortraitCardLarge -> {
                val view = inflater.inflate(R.layout.basic_carousel_card, parent, false)
                BasicCarouselViewHolder(view)
            }
            TileType.Campaign, TileType.CampaignCompact,
            TileType.CampaignLarge, TileType.CampaignLargest,
            TileType.LandscapeHeroInfoCard -> {
                val view = inflater.inflate(R.layout.view_tile_hero, parent, false)
                StoryCampaignViewHolder(view)
            }
            TileType.ControllableVideoCard, TileType.ActionCard,
            TileType.InfoCard, TileType.InfoCardCompact,
            TileType.InfoCardFull, TileType.InfoCardLandscape,
            TileType.FullPageCarousel -> {
                val view = inflater.inflate(R.layout.view_tile_hero_action, parent, false)
                StoryActionViewHolder(view)
            }
            TileType.PortraitHeroInfoCard, TileType.PortraitHeroCard -> {
                val view = inflater.inflate(R.layout.view_tile_hero_action_windowed, parent, false)
                StoryWindowedViewHolder(view)
            }
            TileType.PortraitCarouselCard -> {
                val view = inflater.inflate(R.layout.view_tile_carousel_portrait, parent, false)
                PortraitCarouselViewHolder(view)
            }
            TileType.ProductCarousel -> {
                val view = inflater.inflate(R.layout.view_tile_product_carousel, parent, false)
                ProductCarouselViewHolder(view)
            }
            TileType.ProductCategoryCard -> {
                val view = inflater.inflate(R.layout.product_category_home_card, parent, false)
                ProductCategoryHomeCardViewHolder(view)
            }
            TileType.ProductCategoryList -> {
                val view = inflater.inflate(R.layout.category_list, parent, false)
                ProductCategoryListViewHolder(view)
            }
            else -> {
                Logger.e(TAG, "View Type not supported")
                val placeHolderView = inflater.inflate(R.layout.view_tile_hero_action, parent, false)
                StoryActionViewHolder(placeHolderView)
            }
        }
    }

    /**
     * Holders that implement Releasable get onReleased once their view is recycled.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? Releasable)?.onReleased()
    }
}
