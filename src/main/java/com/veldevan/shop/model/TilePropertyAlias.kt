/*
 * Stores pairs of tile property keys, a new key and an old key, in tile_property_alias. Rows are
 * read only from the Static source, yet deletes and saves target the Local database. Getters load
 * the row lazily through ensureHydrated. queryResultSet filters by either key, skips a database
 * that lacks the table and returns uids from the first source with matches. createTable builds the
 * table with unique indexes, so each key appears in at most one row.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class TilePropertyAlias : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    /**
     * TABLE_NAME is shared with createTable, so both refer to the same table.
     */
    override val tableName get() = TABLE_NAME

    override val scope get() = DataObjectScope.Region

    /**
     * With only Static listed, queryResultSet searches a single database.
     */
    override val sources get() = listOf(DataObjectSource.Static)

    private var newTilePropertyKey: String? = null

    private var oldTilePropertyKey: String? = null

    fun getNewTilePropertyKey(): String? {
        ensureHydrated()
        return newTilePropertyKey
    }

    fun getOldTilePropertyKey(): String? {
        ensureHydrated()
        return oldTilePropertyKey
    }

    /**
     * Targets the Local database, although sources lists only Static.
     */
    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val query = "SELECT uid FROM main.$tableName WHERE uid = ?"

        return db.queryString(query, uid) != null
    }

    /**
     * Returns false only without a context; when no row matches, both keys keep their current
     * values.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val result = db.rawQuery(
            "SELECT new_tile_property_key, old_tile_property_key FROM main.$tableName WHERE uid = ?",
            uid
        )
        if (result.next()) {
            newTilePropertyKey = result.getString(0)
            oldTilePropertyKey = result.getString(1)
        }
        result.close()
        return true
    }

    /**
     * Hydrates even before a delete; both key columns are NOT NULL, so a save needs both keys set.
     */
    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            db.execute(
                "REPLACE INTO main.$tableName (uid, new_tile_property_key, old_tile_property_key) VALUES (?, ?, ?)", uid,
                newTilePropertyKey,
                oldTilePropertyKey
            )
        }
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return TilePropertyAlias(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val sources = sources
        for (source in sources) {
            if (filter?.source != null && filter.source != source) {
                continue
            }
            // A missing database returns an empty result at once.
            val db = context?.getDatabase(source, DataObjectScope.Region) ?: return SqliteResultSet()
            // createTable may not have run on this database, and querying a missing table would
            // raise an SQLite error.
            if (!db.tableExists(tableName)) {
                continue
            }

            val bindings = mutableListOf<Any>()
            var whereClause: String = ""
            // userId matches new_tile_property_key and variantCode matches old_tile_property_key.
            // When both are present, the query gets " WHERE tpa.new_tile_property_key = ? AND
            // tpa.old_tile_property_key = ?" with bindings in that order.
            if (filter?.userId != null) {
                whereClause = whereClause + (if (whereClause.length == 0) " WHERE" else " AND") + " tpa.new_tile_property_key = ?"
                bindings.add(filter.userId!!)
            }
            if (filter?.variantCode != null) {
                whereClause = whereClause + (if (whereClause.length == 0) " WHERE" else " AND") + " tpa.old_tile_property_key = ?"
                bindings.add(filter.variantCode!!)
            }

            var orderByClause = ""
            if (sort != null) {
                val direction = sort.direction.rawValue
                // Only Slug sorts, and it sorts by uid; every other name is logged and left
                // unsorted.
                when (sort.name) {
                    DataObjectSort.SortName.Slug -> orderByClause = "$orderByClause ORDER BY tpa.uid $direction"

                    DataObjectSort.SortName.CreatedAt,
                    DataObjectSort.SortName.PublishedAt,
                    DataObjectSort.SortName.UpdatedAt,
                    DataObjectSort.SortName.DbId,
                    DataObjectSort.SortName.Order,
                    DataObjectSort.SortName.Id,
                    DataObjectSort.SortName.Value -> Logger.e(this, "$sort is not supported")
                    else -> Logger.e(this, "$sort is not supported")
                }
            }

            val query = "SELECT tpa.uid FROM main.$tableName AS tpa$whereClause$orderByClause"
            // Probe for a match, close it, and return a fresh run of the same query.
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
     * Indexes are made only together with a new table, so a table that already exists gets none
     * added here.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(TABLE_NAME)) {
            db.execute(
                """
                CREATE TABLE $TABLE_NAME (
                    uid TEXT PRIMARY KEY,
                    new_tile_property_key TEXT NOT NULL,
                    old_tile_property_key TEXT NOT NULL
                );
            """
            )
            // The single-column unique indexes let each new key and each old key appear in at most
            // one row; the composite index adds no further limit beyond them.
            listOf(
                "CREATE UNIQUE INDEX ${TABLE_NAME}_unique ON $TABLE_NAME(new_tile_property_key, old_tile_property_key)",
                "CREATE UNIQUE INDEX ${TABLE_NAME}_new_unique ON $TABLE_NAME(new_tile_property_key)",
                "CREATE UNIQUE INDEX ${TABLE_NAME}_old_unique ON $TABLE_NAME(old_tile_property_key)",
            ).forEach {
                db.execute(it)
            }
        }
    }

    companion object {
        const val TABLE_NAME = "tile_property_alias"
    }
}
