/*
 * Holds a named tree of tiles and works out the newest update date across it, walking each tile's
 * childTileList recursively. Each Tile keeps its loaded texts, media links, dates and a property
 * map, and exposes them through the ITile members, often under differently named members. Dates
 * and the plain-text footer are derived on first read and then reused. Per-key values such as
 * product, image URL and filtered children go through the tile's cacheProvider, and tag matching
 * is handed to AppHelpers.
 */
package com.veldevan.shop.ui.view.tile.tiletree

import android.util.Size

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.DateUtil
import com.veldevan.kernel.DeduplicatedTypeToken
import com.veldevan.shop.model.ContentfulRichText
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductCategory
import com.veldevan.shop.model.TagEvaluatorChain
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.ui.view.tile.CachingTile
import com.veldevan.shop.ui.view.tile.ContextProvider
import com.veldevan.shop.ui.view.tile.DefaultCacheProvider
import com.veldevan.shop.ui.view.tile.DefaultContextProvider
import com.veldevan.shop.util.joinToString

import java.util.Date

class TileTree(
    val slug: String,
    val label: String?,
    val tiles: List<Tile>,
    val updatedAt: Date?,
    contextProvider: ContextProvider? = null
) {

  // The provider passed to the constructor is not kept.
  val contextProvider: ContextProvider? = null

  /**
   * Starts from updatedAt, or the epoch when it is null, and folds each top-level tile through
   * latestUpdateOf. Yields null only when the result equals updatedAt: with updatedAt at 5, a tile
   * dated 9 gives 9, while tiles dated 3 or 5 give null. It is computed once, so later changes to
   * the tiles are not seen.
   */
  val mostRecentUpdateDate by lazy {
    var mostRecent = updatedAt ?: Date(0)
    tiles.forEach {
      mostRecent = latestUpdateOf(it, mostRecent)
    }
    if (mostRecent == updatedAt) null else mostRecent
  }

  /**
   * Returns the later of mostRecentSoFar and the dates in this subtree, but prunes. An undated
   * tile, or one dated before mostRecentSoFar, returns at once without visiting its children, so
   * with a running value of 10, a child dated 20 under a tile dated 5 is not reached.
   */
  private fun latestUpdateOf(tile: Tile, mostRecentSoFar: Date): Date {
    var mostRecent = tile.updatedAt ?: return mostRecentSoFar
    if (mostRecent.before(mostRecentSoFar)) {
      return mostRecentSoFar
    }
    // Children start from this tile's own date, which here is at least the running value.
    tile.childTileList.forEach { mostRecent = latestUpdateOf(it, mostRecent) }
    return mostRecent
  }

  /**
   * Data-class equals and hashCode cover the constructor values, including mutable ones such as
   * titleValue and properties, so changing those alters both. Each instance gets its own
   * DefaultContextProvider behind the delegated ContextProvider members.
   */
  data class Tile(
      override val uid: String,
      val rawTileType: String,
      val variant: String? = null,
      private val _tileTreePath: String? = null,
      var titleValue: String? = null,
      var subtitleValue: String? = null,
      var body: String? = null,
      var callToAction: String? = null,
      var invokedRoute: String? = null,
      private val backgroundImageUrl: String? = null,
      private val backgroundImageAccessibilityText: String? = null,
      val videoUrl: String? = null,
      private val videoAccessibilityText: String? = null,
      private val icon: String? = null,
      private val showSeparator: Boolean = false,
      private val accessibilityIdentifier: String? = null,
      private val analyticsParametersData: String? = null,
      private var _createdAtString: String? = null,
      private var _updatedAtString: String? = null,
      var childTileList: List<Tile> = ArrayList(),
      override val tags: List<String> = ArrayList(),
      private val modelTiles: List<Tile> = ArrayList(),
      var properties: MutableMap<String, String> = HashMap()
  ) : CachingTile, ContextProvider by DefaultContextProvider() {

    /**
     * Filled on the first read of footer and not refreshed if body is reassigned later.
     */
    private var plainBody: CharSequence? = null

    /**
     * The texts as loaded. Interpolation reads these and rewrites titleValue, subtitleValue and
     * callToAction from them.
     */
    val title2: String? = titleValue
    /**
     * Like title2, these copy the constructor values once, so they keep the loaded text after
     * subtitleValue, callToAction or body change.
     */
    val subtitle2: String? = subtitleValue
    val ctaText: String? = callToAction
    val bodyText: String? = body

    /**
     * The children of a story get container-aware identifiers when interpolated.
     */
    val isStoryTile: Boolean
      get() = tileType == TileType.CmsStory

    private val cacheProvider = DefaultCacheProvider(this)

    /**
     * Derived from rawTileType and variant at construction; reassigning it leaves rawTileType
     * alone, and isStoryTile, hasHeaderType and type2 read the current value.
     */
    var tileType: TileType? = TileType.fromRawType(rawTileType, variant)

    /**
     * Drops the last dot-separated segment (paths run from the root), so "a.b.c" gives "a.b", and
     * a path with no dot gives "".
     */
    val parentTileTreePath: String by lazy {
      tileTreePath.split(".").dropLast(1).joinToString(".")
    }

    val createdAt: Date? by lazy {
      parseDate(_createdAtString)
    }

    /**
     * Both dates are parsed on first read and kept; TileTree's update-date walk reads updatedAt.
     */
    val updatedAt: Date? by lazy {
      parseDate(_updatedAtString)
    }

    private val showsSeparator by lazy {
      getAttribute("showSeparator")?.toBoolean() ?: false
    }

    private val hasHeader by lazy {
      hasHeaderType && (
          !titleValue.isNullOrEmpty() ||
              !subtitleValue.isNullOrEmpty() ||
              !body.isNullOrEmpty() ||
              !getBackgroundImage().isNullOrEmpty() ||
              !videoUrl.isNullOrEmpty()
          )
    }

    private val analyticsParameters: Map<String, String>? by lazy {
      val json = analyticsParametersData ?: return@lazy null
      val gson = Gson()
      try {
        if (json == "{}") {
          HashMap<String, String>()
        } else {
          gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
        }
      } catch (e: Throwable) {
        // Retry with the duplicate keys removed
        if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
          try {
            gson.fromJson<Map<String, String>>(
                gson.toJson(gson.fromJson<Any>(json, DeduplicatedTypeToken().type)),
                object : TypeToken<Map<String, String>>() {}.type
            )
          } catch (e1: Throwable) {
            null
          }
        } else {
          null
        }
      }
    }

    /**
     * Falls back to uid when no path was loaded, so such a tile has a single-segment path and an
     * empty parent path.
     */
    val tileTreePath: String
      get() = _tileTreePath ?: uid

    override fun matches(chain: TagEvaluatorChain?): Boolean {
      return AppHelpers.matchesTags(this, chain);
    }

    /**
     * Tries DateUtil.parseDate first and DateUtil.parseIsoDate only when that gives null; null
     * input or two failed parses give null.
     */
    private fun parseDate(dateString: String?): Date? {
      if (dateString != null) {
        var parsedDate = DateUtil.parseDate(dateString)
        if (parsedDate != null) {
          return parsedDate
        }
        parsedDate = DateUtil.parseIsoDate(dateString)
        if (parsedDate != null) {
          return parsedDate
        }
      }
      return null
    }

    /**
     * False when tileType is null.
     */
    val hasHeaderType: Boolean
      get() = tileType?.canHaveHeaderText == true

    /**
     * These ITile members map to other fields: title gives icon, subtitle the background image
     * URL, categoryId the title text, description the call to action, badge the video URL and
     * altText the subtitle text.
     */
    override val title: String? get() = icon

    override val subtitle: String? get() = backgroundImageUrl

    /**
     * Goes through cacheProvider under the key "product", with AppHelpers.findProduct as the
     * getter.
     */
    override val product: Product? get() = getValue("product") { AppHelpers.findProduct(this@Tile) }

    override val imageUrl: String? get() = getValue("formattedImageUrl") { this@Tile.getBackgroundImage() }

    override val type2: TileType? get() = tileType

    /**
     * The key holds the chain's hashCode, so chains with equal hash codes share one entry; a null
     * result becomes an empty list.
     */
    override fun filterChildren(tagEvaluatorChain: TagEvaluatorChain): List<ITile> =
        getValue<List<ITile>>("childTiles-${tagEvaluatorChain.hashCode()}") {
          super.filterChildren(tagEvaluatorChain)
        } ?: emptyList()

    override fun getAttribute(key: String): String? = properties[key]

    override val footer: CharSequence?
      get() {
        // A null parse result leaves plainBody null, so parsing is tried again on the next read.
        if (plainBody == null) {
          plainBody = ContentfulRichText.parsePlainText(body)
        }
        return plainBody
      }

    /**
     * Read from the property map; category below looks up a ProductCategory by this value.
     */
    override val link: String? get() = properties[TileProperty.Key.ProductCategoryId.rawValue]

    override val children: List<ITile> get() = childTileList

    override fun body() = body

    override val categoryId: String? get() = titleValue

    override val url: String? get() = invokedRoute

    override val id: String? get() = properties[TileProperty.Key.ProductId.rawValue]

    override val category: ProductCategory? get() = findByUid(ProductCategory(), link)

    /**
     * Always 0 by 0.
     */
    override val size: Size get() = Size(0, 0)

    override val description: String? get() = callToAction

    override fun route() = invokedRoute

    override val badge: String? get() = videoUrl

    override val altText: String? get() = subtitleValue

    /**
     * Tag matching with no chain, handed to AppHelpers.matchesTags.
     */
    override val isVisible: Boolean get() = matches(null)

    override fun <T> getValue(key: String, getter: ITile.() -> T): T? = cacheProvider.getValue(key, getter)

    override fun <T> get(key: String): T? = cacheProvider.get(key)

    /**
     * Always shows uid and tileType, then only the non-null texts in a fixed order, for example
     * "Tile(a): tileType=X, title = Hi, route = /r".
     */
    override fun toString(): String {
      val builder = StringBuilder("Tile(${uid}): tileType=${tileType}")

      if (titleValue != null) {
        builder.append(", title = $titleValue")
      }
      if (subtitleValue != null) {
        builder.append(", subtitle = $subtitleValue")
      }
      if (body != null) {
        builder.append(", body = $body")
      }
      if (callToAction != null) {
        builder.append(", CTA = $callToAction")
      }
      if (invokedRoute != null) {
        builder.append(", route = $invokedRoute")
      }

      return builder.toString()
    }

    /**
     * The raw analytics string as stored, not parsed.
     */
    fun getAnalyticsParametersData() = analyticsParametersData

    /**
     * The same value that subtitle returns.
     */
    fun getBackgroundImage() = backgroundImageUrl
  }
}
