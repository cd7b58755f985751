/*
 * Holds a region-scoped alias that maps an old tile type and variant to a new tile type and
 * variant, stored in the SQLite table tile_type_alias. Each property getter calls ensureHydrated
 * before returning, and hydrate fills all four from the row with this uid. Reads and listings use
 * the Static source, while saves and deletes always go to the Local region database.
 * queryResultSet turns filter values into conditions and returns matching uids, and createTable
 * sets up the table with its unique indexes.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class TileTypeAlias : DataObject {

    override val tableName: String
        get() = "tile_type_alias"

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    /**
     * Only hydrate assigns these four properties, because their setters are private, so reading
     * any of them can trigger the database read.
     */
    var newTileType: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var newVariant: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var oldTileType: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set
    var oldVariant: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?): super(context, uid, source)
    constructor(contextObject: DataObject? = null): super(contextObject)

    protected override fun hydrate(): Boolean {
        // Returns false only when there is no context or database; a uid with no row still returns
        // true and leaves all four properties null.
        val db = context?.getDatabaseFor(this) ?: return false
        val resultSet = db.query("SELECT new_tile_type, new_variant, old_tile_type, old_variant FROM main.$tableName WHERE uid = ?", uid)
        if (resultSet.next()) {
            newTileType = resultSet.getString(0)
            newVariant = resultSet.getString(1)
            oldTileType = resultSet.getString(2)
            oldVariant = resultSet.getString(3)
        }
        resultSet.close()
        return true
    }

    protected override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    protected override fun saveOrDelete(delete: Boolean) {
        // Hydrating first means the REPLACE writes the stored values, not nulls for properties
        // that were never read.
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        }
        else {
            // REPLACE overwrites any row with the same uid, so a save acts as an insert or an
            // update.
            db.execute("REPLACE INTO main.$tableName (uid, new_tile_type, new_variant, old_tile_type, old_variant) VALUES (?, ?, ?, ?, ?)",
                uid,
                newTileType,
                newVariant,
                oldTileType,
                oldVariant)
        }
    }

    protected override  fun deleteAll() {
        // WHERE 1 matches every row, so this clears the whole Local table.
        context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)?.execute("DELETE FROM main.$tableName WHERE 1")
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return TileTypeAlias(context, uid, source)
    }

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // Sources are tried in order, and the first whose query finds at least one row wins; with
        // only Static listed, the loop runs once.
        sources.forEach { source ->
            if (filter?.source == null || filter?.source == source) {
                // A missing database ends the whole search with an empty result instead of moving
                // on to the next source.
                val db = context?.getDatabase(source, DataObjectScope.Region) ?: return SqliteResultSet()
                if (!db.tableExists(tableName)) {
                    return@forEach
                }
                val params = mutableListOf<Any?>()
                var whereString = ""
                var sortString = ""

                // Each filter value that is present appends one condition, starting with WHERE and
                // using AND after that; for example, quoteId and sku give " WHERE
                // tta.new_tile_type = ? AND tta.old_tile_type = ?" with the params in the same
                // order.
                filter?.quoteId?.apply {
                    whereString += "${if (whereString.isEmpty()) { " WHERE" } else { " AND" }} tta.new_tile_type = ?"
                    params.addParam(this)
                }

                filter?.replyTo?.apply {
                    whereString += "${if (whereString.isEmpty()) { " WHERE" } else { " AND" }}"
                    // If replyTo is present, it matches new_variant by value; if it is empty, it
                    // matches rows where new_variant is null.
                    if (isPresent) {
                        whereString += " tta.new_variant = ?"
                        params.addParam(get())
                    }
                    else {
                        whereString += " tta.new_variant is null"
                    }
                }

                filter?.sku?.apply {
                    whereString += "${if (whereString.isEmpty()) { " WHERE" } else { " AND" }} tta.old_tile_type = ?"
                    params.addParam(this)
                }

                // Uses the same present or empty handling as replyTo, applied to old_variant.
                filter?.tag2?.apply {
                    whereString += "${if (whereString.isEmpty()) { " WHERE" } else { " AND" }}"
                    if (isPresent) {
                        whereString += " tta.old_variant = ?"
                        params.addParam(get())
                    }
                    else {
                        whereString += " tta.old_variant is null"
                    }
                }

                sort?.apply {
                    val order = direction.sqlValue
                    sortString = when (name) {
                        DataObjectSort.SortName.UUID -> "$sortString ORDER BY tta.uid $order"
                        else -> {
                            // unsupported sort names leave the query unsorted
                            sortString
                        }
                    }
                }

                val query = "SELECT tta.uid FROM main.$tableName AS tta${whereString}${sortString}"
                // The query runs once to test for rows, then runs again so the caller gets a
                // result set that has not been read.
                val probe = db.query(query, params)
                val hasRows = probe.next()
                probe.close()
                if (hasRows) {
                    return db.query(query, params)
                }
            }
        }
        // Reached when every source is skipped or finds no rows.
        return SqliteResultSet()
    }

    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute("CREATE TABLE $tableName (uid TEXT PRIMARY KEY, " +
                "new_tile_type TEXT NOT NULL, " +
                "new_variant TEXT NOT NULL, " +
                "old_tile_type TEXT NOT NULL, " +
                "old_variant TEXT NOT NULL);"
            )
            // The two pair indexes allow each new pair and each old pair to appear at most once,
            // so one old pair maps to only one new pair.
            listOf("CREATE UNIQUE INDEX ${tableName}_unique ON $tableName(new_tile_type, new_variant, old_tile_type, old_variant)",
                "CREATE UNIQUE INDEX ${tableName}_new_unique ON $tableName(new_tile_type, new_variant)",
                "CREATE UNIQUE INDEX ${tableName}_old_unique ON $tableName(old_tile_type, old_variant)").forEach { createIndexString ->
                db.execute(createIndexString)
            }
        }
    }
}
