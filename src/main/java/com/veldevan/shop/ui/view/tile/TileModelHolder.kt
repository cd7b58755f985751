package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder

/**
 * Model holder for a tile. Unless the V2 renderer is enabled, derived tile values are cached.
 */
open class TileModelHolder(
    private val tile: ITile,
    val callback: ((ModelViewHolder<TileModelHolder>, TileModelHolder) -> Unit)?,
    override val type: Int = tile.getTileTypeOrdinal()

) : ModelHolder, ITile by tile, CachingTile, ContextProvider, CacheProvider {

    /**
     * Computed once at construction from the wrapped tile, so it keeps the tile-type ordinal even
     * when a different type is passed to the constructor.
     */
    open val registryId = tile.getTileTypeOrdinal()

    val baseTile = tile

    override val formattedImageUrl: String?
        get() = if (Config.instance.isTileRendererV2Enabled()) tile.formattedImageUrl else
            getValue("formattedImageUrl") {
                // Inside the lambda, this name resolves against its ITile receiver, not this
                // holder's getter, so the cached read does not recurse.
                formattedImageUrl
            }


    override val tileType: TileType?
        get() = if (Config.instance.isTileRendererV2Enabled()) tile.tileType else getValue("tileType") {
            tileType
        }



    /**
     * The labels are printed as they stand: categoryId is printed after "title", altText after
     * "subtitle" and description after "CTA". Null fields are omitted.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append(tileType)
            append("(")
            append(tile.uid)
            append("), ")
            append("render type = ")
            append(type)
            tile.categoryId?.let {
                append(", ")
                append("title = ")
                append(it)
            }
            tile.altText?.let {
                append(", ")
                append("subtitle = ")
                append(it)
            }
            tile.description?.let {
                append(", ")
                append("CTA = ")
                append(it)
            }
        }.toString()
    }

    /**
     * A tile that already carries its own context is reused, so the holder and the tile share one
     * context map instead of keeping separate copies.
     */
    private val contextProvider: ContextProvider = if (tile is ContextProvider) tile else
        DefaultContextProvider()

    /**
     * Likewise reuses the tile's own cache when it has one, so cached values are shared with the
     * tile.
     */
    private val cacheProvider: CacheProvider = if (tile is CacheProvider) tile else
        DefaultCacheProviderV1(tile)

    override fun <T> get(key: String): T? {
        return cacheProvider.get(key)
    }

    override fun <T> getValue(key: String, getter: ITile.() -> T): T? {
        return cacheProvider.getValue(key, getter)
    }

    override val context: MutableMap<ContextProvider.ContextKey, Any?>
        get() = contextProvider.context


    override fun putContextValue(key: ContextProvider.ContextKey, value: Any?) {
        contextProvider.putContextValue(key, value)
    }

    override fun <T> getContextValue(key: ContextProvider.ContextKey): T? {
        return contextProvider.getContextValue(key)
    }

    override fun inheritContext(contextSource: ContextProvider) {
        contextProvider.inheritContext(contextSource)
    }


    override fun matches(chain: TagEvaluatorChain?): Boolean {
        return tile.matches(chain)
    }

    override fun childTiles(tagEvaluatorChain: TagEvaluatorChain): List<ITile> {
        // The key includes the chain's hash code, so each chain gets its own cache entry. Chains
        // with equal hash codes share an entry. A null cached value yields an empty list.
        return if (Config.instance.isTileRendererV2Enabled()) {tile.childTiles(tagEvaluatorChain)} else getValue("childTiles-" + tagEvaluatorChain.hashCode()) {
            childTiles(tagEvaluatorChain)
        } ?: emptyList()
    }

    override val childTiles: List<ITile>
        get() = if (Config.instance.isTileRendererV2Enabled()) {
            tile.childTiles
        } else {
            // A null from the cache becomes an empty list, so callers never see null.
            getValue("childTiles") {  childTiles } ?: emptyList()
        }

}
