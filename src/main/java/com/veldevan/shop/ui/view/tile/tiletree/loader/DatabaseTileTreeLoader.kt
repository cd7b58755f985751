/*
 * Builds a TileTree for a slug from tile rows cached in region-scoped databases. loadTree uses a
 * fresh Tile's query builder and sources, calls queryTiles with a link depth of 1, and takes the
 * tree's title and creation time from a page-like tile. queryTiles tries each source in order and
 * turns cursor rows into TileTree.Tile objects. It parses the JSON tag and property columns, nests
 * rows that name a parent under that parent, and recursively loads tiles named by a model-link
 * property until the depth runs out. isActive is checked on every row, so a cancelled load yields
 * an empty list.
 */
package com.veldevan.shop.ui.view.tile.tiletree.loader

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.model.DataObjectScope
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.TileProperty
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Loads a `TileTree` from tiles cached in the database.
 */
class DatabaseTileTreeLoader : TileTreeLoader {

    /**
     * @see TileTreeLoader.loadTree
     */
    override fun loadTree(slug: String, isActive: () -> Boolean): TileTree? {
        // This Tile only carries the context, the sources and the query builders that queryTiles
        // uses; its own fields are not read here.
        val tile = Tile()

        val (query, args) = tile.buildSlugQuery(slug)

        // A depth of 1 means tiles linked from these rows are loaded, but the recursive call gets
        // depth 0, so links inside those linked tiles are left unresolved.
        val tileData = queryTiles(query, args, tile, isActive, 1)

        // An empty list means no source had top-level rows or the load was cancelled; both cases
        // give null.
        return if (tileData.isNotEmpty()) {
            // Only top-level tiles are searched. If none is a Page or SweatlifePost with a
            // non-empty title2, the tree's title and creation time are null.
            val pageTile = tileData.firstOrNull {
                (it.tileType == TileType.Page || it.tileType == TileType.SweatlifePost) &&
                    !it.title2.isNullOrEmpty()
            }
            TileTree(slug, pageTile?.title2, tileData, pageTile?.createdAt)
        } else {
            null
        }
    }

    companion object {

        /**
         * Reads the tiles returned by [sql] from the first source that yields any,
         * attaching grouped child tiles and, up to [maxNodeDepth] levels deep, linked tiles.
         */
        fun queryTiles(
                sql: String,
                arguments: List<Any?>,
                contextBearer: Tile,
                isActive: () -> Boolean,
                maxNodeDepth: Int,
        ): List<TileTree.Tile> {
            val modelLinkKey = TileProperty.Key.ModelLink

            val context = contextBearer.context
            // A source without a database is skipped. A source whose rows produce no top-level
            // tile also falls through to the next source.
            for (src in contextBearer.sources) {
                // With a null context every source is skipped and the result is an empty list.
                val db = context?.getDatabase(src, DataObjectScope.Region) ?: continue

                val cursor: SqliteResultSet = db.query(sql, arguments)

                val gson = Gson()
                val childTiles = ArrayList<TileTree.Tile>()
                // Holds child tiles, keyed by the tree path of their parent. A parent picks up its
                // children when its own row is read, so children grouped only after that row are
                // not attached to it.
                val groupedChildTiles = HashMap<String?, MutableList<TileTree.Tile>>()

                while (cursor.next()) {
                    // Cancellation returns an empty list, which callers cannot tell apart from "no
                    // data".
                    if (!isActive()) {
                        return ArrayList()
                    }
                    // Rows missing uid, tileType or tileTreePath are dropped.
                    val uid = cursor.getString(0) ?: continue
                    val tileType = cursor.getString(1) ?: continue
                    val variant = cursor.getString(2)
                    val title = cursor.getString(3)
                    val subtitle = cursor.getString(4)
                    val body = cursor.getString(5)
                    val callToAction = cursor.getString(6)
                    val invokedRoute = cursor.getString(7)
                    val backgroundImageUrl = cursor.getString(8)
                    val backgroundImageAccessibilityText = cursor.getString(9)
                    val videoUrl = cursor.getString(10)
                    val videoAccessibilityText = cursor.getString(11)
                    val icon = cursor.getString(12)
                    val showSeparator = cursor.getBoolean(13)
                    // When no accessibility identifier is stored, the tile type string is used
                    // instead.
                    val accessibilityIdentifier = cursor.getString(14) ?: tileType
                    val analyticsParameters = cursor.getString(15)
                    val createdAt = cursor.getString(16)
                    val updatedAt = cursor.getString(17)
                    val parentUid = cursor.getString(18)
                    val tileTreePath = cursor.getString(19) ?: continue
                    val tagsValue = cursor.getString(20)
                    val propertiesValue = cursor.getString(21)

                    // A parent with no children grouped under its tileTreePath so far gets an
                    // empty list.
                    val children = groupedChildTiles[tileTreePath] ?: emptyList()

                    try {
                        // "[]" skips Gson. A null column or a failed parse ends as an empty list
                        // through the trailing elvis. For example, ["a","b"] becomes the list [a,
                        // b].
                        val tags = try {
                            if (tagsValue != null) {
                                if (tagsValue == "[]") {
                                    mutableListOf<String>()
                                } else {
                                    gson.fromJson<List<String>>(tagsValue, object : TypeToken<List<String>>() {}.type)
                                }
                            } else {
                                null
                            }
                        } catch (throwable: Throwable) {
                            // On a Gson "duplicate key" error, the text is parsed untyped, written
                            // back to JSON and parsed again as a typed list. Any other error, or a
                            // second failure, gives null.
                            if (throwable is JsonSyntaxException && throwable.message?.contains("duplicate key") == true) {
                                try {
                                    gson.fromJson<List<String>>(gson.toJson(gson.fromJson<Any>(tagsValue, object : TypeToken<Any>() {}.type)), object : TypeToken<List<String>>() {}.type)
                                } catch (fallbackThrowable: Throwable) {
                                    null
                                }
                            } else {
                                null
                            }
                        } ?: listOf()

                        // Parsed the same way as the tags. The result must be a mutable map
                        // because the model-link entry is overwritten below.
                        val properties = try {
                            if (propertiesValue != null) {
                                if (propertiesValue == "{}") {
                                    HashMap<String, String>()
                                } else {
                                    gson.fromJson<MutableMap<String, String>>(propertiesValue, object : TypeToken<MutableMap<String, String>>() {}.type)
                                }
                            } else {
                                null
                            }
                        } catch (throwable: Throwable) {
                            if (throwable is JsonSyntaxException && throwable.message?.contains("duplicate key") == true) {
                                try {
                                    gson.fromJson<MutableMap<String, String>>(gson.toJson(gson.fromJson<Any>(propertiesValue, object : TypeToken<Any>() {}.type)), object : TypeToken<MutableMap<String, String>>() {}.type)
                                } catch (fallbackThrowable: Throwable) {
                                    null
                                }
                            } else {
                                null
                            }
                        } ?: HashMap()

                        // maxNodeDepth bounds the recursion: each nested call gets one less, and
                        // at 0 no link lookup happens.
                        val linkMetaTiles = if (maxNodeDepth > 0) {
                            // The link is stored as a JSON object whose "sys" object holds "id".
                            // For example, {"sys":{"id":"x1"}} yields the link id "x1".
                            val modelLinkValue = properties[modelLinkKey.rawValue]
                            val linkId = if (modelLinkValue != null) {
                                val linkMetadata = try {
                                    if (modelLinkValue == "{}") {
                                        HashMap<String, Map<String, String>>()
                                    } else {
                                        gson.fromJson<Map<String, Map<String, String>>>(
                                            modelLinkValue,
                                            object : TypeToken<Map<String, Map<String, String>>>() {}.type
                                        )
                                    }
                                } catch (throwable: Throwable) {
                                    if (throwable is JsonSyntaxException && throwable.message?.contains("duplicate key") == true) {
                                        try {
                                            gson.fromJson<Map<String, Map<String, String>>>(
                                                gson.toJson(gson.fromJson<Any>(modelLinkValue, object : TypeToken<Any>() {}.type)),
                                                object : TypeToken<Map<String, Map<String, String>>>() {}.type
                                            )
                                        } catch (fallbackThrowable: Throwable) {
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                } ?: emptyMap()
                                (linkMetadata["sys"] as? Map<*, *>)?.get("id") as? String
                            } else {
                                null
                            }
                            if (linkId != null) {
                                // The raw JSON for the link is replaced by the bare id, so the
                                // built tile carries only the id under this key.
                                properties[modelLinkKey.rawValue] = linkId
                                val metaTileQuery = contextBearer.buildUidQuery(linkId)
                                // The lookup recurses with the same sources and isActive. It
                                // yields the top-level tiles for that uid from the first source
                                // that has any, or an empty list if cancelled.
                                queryTiles(metaTileQuery.first, metaTileQuery.second, contextBearer, isActive, maxNodeDepth - 1)
                            } else {
                                emptyList()
                            }
                        } else {
                            emptyList()
                        }

                        // Any exception while parsing or building this tile skips the row through
                        // the outer catch.
                        val childTile = TileTree.Tile(
                                uid, tileType, variant, tileTreePath, title, subtitle, body, callToAction, invokedRoute,
                                backgroundImageUrl, backgroundImageAccessibilityText, videoUrl, videoAccessibilityText, icon,
                                showSeparator, accessibilityIdentifier, analyticsParameters,
                                createdAt, updatedAt, children, tags,
                                linkMetaTiles, properties)

                        // Rows with a parent uid become grouped children, not top-level
                        // tiles.
                        if (parentUid == null) {
                            childTiles.add(childTile)
                        } else {
                            // The child is stored under the parent path the built tile reports. It
                            // is found only if that path equals the tileTreePath of a parent row
                            // read later.
                            groupedChildTiles.getOrPut(childTile.parentTileTreePath) {
                                mutableListOf()
                            }.add(childTile)
                        }
                    } catch (throwable: Throwable) {
                        // Rows that cannot be read are skipped.
                    }
                }
                cursor.close() // the cursor must be closed

                // The first source that yields top-level tiles wins. Grouped children that were
                // never attached to a parent are discarded along with the map.
                if (childTiles.isNotEmpty()) {
                    return childTiles
                }
            }
            // Reached when no source produced a top-level tile.
            return ArrayList()
        }

    }
}
