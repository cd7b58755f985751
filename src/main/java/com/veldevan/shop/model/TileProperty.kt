/*
 * Stores key/value pairs attached to a tile in tile_property, one row per uid, read from Local or
 * Static and written only to Local. findOrCreate derives the uid from the tile uid and key and
 * sets both on the object it gets back. setValue then hydrates, compares and persists only on a
 * change, notifying DataObjectStatus afterwards. queryResultSet finds properties by tile uid and
 * returns the first source with matches. The nested Key enum holds the raw strings used as keys.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext

class TileProperty : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    override val tableName get() = "tile_property"

    override val scope get() = DataObjectScope.Region

    /**
     * Order matters: Local matches are returned before Static is consulted.
     */
    override val sources get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    // Property members
    private var tileUid: String? = null

    private var key: String? = null

    private var value: String? = null

    fun getKey(): String? {
        ensureHydrated()
        return key
    }

    /**
     * Only creates the table when it is absent; it adds no index and makes no later column
     * changes.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute("CREATE TABLE $tableName (uid TEXT PRIMARY KEY, tile_uid TEXT NOT NULL, key TEXT NOT NULL, value TEXT DEFAULT NULL)")
        }
    }

    /**
     * Update values. This method will do a database insertion if necessary. Returns true or false
     * based on whether or not values were updated.
     */
    fun setValue(value: String, context: CallingContext?): Boolean {
        // Loads the stored value first, so the comparison below is against the row rather than an
        // unloaded null.
        ensureHydrated()

        var shouldPersist = false
        // An equal value returns false with no write. For example, stored "3" with new "3" skips
        // persist, while new "4" persists and notifies.
        if (value != this.value) {
            this.value = value
            shouldPersist = true
        }

        if (shouldPersist) {
            persist()
            DataObjectStatus.notifyStatus(this, context)
        }
        return shouldPersist
    }

    /**
     * Returns null when no row exists and no value has been set.
     */
    fun getValue(): String? {
        ensureHydrated()
        return value
    }

    /**
     * Clears only the Local region table and does nothing without a context.
     */
    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    /**
     * Leaves fields untouched when no row matches, so tileUid and key set by findOrCreate survive
     * a later ensureHydrated. Returns false only when there is no context.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val result = db.rawQuery("SELECT tile_uid, key, value FROM main.$tableName WHERE uid = ?", uid)
        if (result.next()) {
            tileUid = result.getString(0)
            key = result.getString(1)
            value = result.getString(2)
        }
        result.close()
        return true
    }

    /**
     * Hydrates even before a delete, then writes only to Local. tile_uid and key are NOT NULL, so
     * both must be set, as findOrCreate does, before a save.
     */
    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            db.execute("REPLACE INTO main.$tableName (uid, tile_uid, key, value) VALUES (?, ?, ?, ?)", uid, tileUid, key, value)
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return TileProperty(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val sources = sources
        for (source in sources) {
            if (filter?.source != null && filter.source != source) {
                continue
            }
            // A source with no database ends the search with an empty result instead of trying the
            // next source.
            val db = context?.getDatabase(source, DataObjectScope.Region) ?: return SqliteResultSet()

            val bindings = mutableListOf<Any>()
            var whereClause: String = ""
            if (filter?.externalId != null) {
                // externalId filters on tile_uid, not on uid, so the query returns every property
                // of one tile.
                whereClause = whereClause + (if (whereClause.length > 0) " AND" else " WHERE") + " tp.tile_uid = ?"
                bindings.add(filter.externalId!!)
            }

            var orderByClause = ""
            if (sort != null) {
                val direction = sort.direction.rawValue
                // Slug sorts by tile_uid, and Order sorts by key and then value in the same
                // direction. Every other name is logged and left unsorted.
                when (sort.name) {
                    DataObjectSort.SortName.Slug -> orderByClause = "$orderByClause ORDER BY tp.tile_uid $direction"

                    DataObjectSort.SortName.Order -> orderByClause = "$orderByClause ORDER BY tp.key $direction, tp.value $direction"

                    DataObjectSort.SortName.CreatedAt,
                    DataObjectSort.SortName.Value,
                    DataObjectSort.SortName.PublishedAt,
                    DataObjectSort.SortName.UpdatedAt,
                    DataObjectSort.SortName.Id,
                    DataObjectSort.SortName.DbId -> Logger.e(this, "$sort is not supported")
                    else -> Logger.e(this, "$sort is not supported")

                }
            }

            val query = "SELECT tp.uid FROM main.$tableName AS tp$whereClause$orderByClause"
            // Probe for at least one row, then run the query again so the caller gets a fresh
            // result set.
            val result = db.rawQuery(query, bindings)
            val hasResults = result.next()
            result.close()
            if (hasResults) {
                return db.rawQuery(query, bindings)
            }
        }

        return SqliteResultSet()
    }

    /**
     * The uid is deterministic: tile "t1" with key "title" gives "t1:::title", so repeated calls
     * for the same pair reach the same row. tileUid and key are set in memory only; nothing is
     * written until persist runs, for example through setValue.
     */
    fun findOrCreate(tileUid: String, key: String, source: DataObjectSource?): TileProperty {
        val tileProperty = getOrCreate(this, "$tileUid:::$key", source) as TileProperty
        tileProperty.tileUid = tileUid
        tileProperty.key = key
        return tileProperty
    }

    /**
     * rawValue is the string stored in the key column. It does not always match the name; for
     * example, ModelLink stores "model", and some values are snake_case.
     */
    enum class Key(val rawValue: String) {
        AcquisitionSource("acquisitionSource"),
        BackgroundColor("backgroundColor"),
        CacheDuration("cacheDuration"),
        CachePolicy("cachePolicy"),
        ColorId("colorId"),
        ColumnsSpanned("columnsSpanned"),
        ContentTypeId("content_type_id"),
        CreatedAt("created_at"),
        Date("date"),
        GenderUid("gender_uid"),
        GradientColor("gradientColor"),
        ImageCollectionBaseUrl("imageCollectionBaseUrl"),
        ImageCollectionCount("imageCollectionCount"),
        ModelLink("model"),
        ModelId("modelId"),
        InsertAtIndex("insertAtIndex"),
        IsInjected("is_injected"),
        ProductCategoryId("productCategoryId"),
        ProductId("productId"),
        ScreenRoutePath("screen_route_path"),
        Slug("slug"),
        ShowsColors("showsColors"),
        Title("title"),
        VideoPlayOnce("videoPlayOnce")
    }
}
