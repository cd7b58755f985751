/*
 * Stores one tag per row for a tile in the tile_tag SQLite table, keyed by uid together with the
 * tile's uid. The tag getter and setTag call ensureHydrated, which loads the row through hydrate.
 * Changes go through persist to saveOrDelete, which writes to the Local region database. create
 * builds the composite uid and sets only the tile uid. queryResultSet searches Local and then
 * Static by tile uid, and returns the first source that has matching rows.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext

/**
 * TileTag object contains a tag for a Tile object.
 */
class TileTag : DataObject {
    /**
     * UID of parent Tile object
     */
    private var tileUid: String? = null

    /**
     * Tag Value
     */
    var tag: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    override val tableName: String
        get() = "tile_tag"

    /**
     * Creates the table only when it is missing. Both tile_uid and tag are NOT NULL, so a tag must
     * be set before a row can be saved.
     */
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute(
                "CREATE TABLE $tableName (" +
                        "uid TEXT PRIMARY KEY, " +
                        "tile_uid TEXT NOT NULL, " +
                        "tag TEXT NOT NULL" +
                        ")"
            )
        }
    }

    /**
     * Hydrates first, then returns true only when the tag changes, and only in that case persists
     * and notifies.
     */
    fun setTag(tag: String, context: CallingContext?): Boolean {
        ensureHydrated()
        return (this.tag != tag).also { modified ->
            if (modified) {
                this.tag = tag
                persist()
                DataObjectStatus.notifyStatus(this, context)
            }
        }
    }

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local, DataObjectSource.Static)

    /**
     * Clears only the Local table.
     */
    override fun deleteAll() {
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    /**
     * LIMIT 1 stops the lookup at the first matching row.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean = db.queryString(
        "SELECT uid FROM main.$tableName WHERE uid = ? LIMIT 1",
        uid
    ) != null

    /**
     * The database is picked by getDatabaseFor(this). This returns false only when there is no
     * database; a missing row still returns true and leaves tileUid and tag unset.
     */
    override fun hydrate(): Boolean {
        context?.getDatabaseFor(this)?.let { db ->
            val rs = db.rawQuery(
                "select tile_uid, tag from main.$tableName WHERE uid = ?", uid
            )
            if (rs.next()) {
                tileUid = rs.getString(0)
                tag = rs.getString(1)
            }
            rs.close()
        } ?: run {
            return false
        }
        return true
    }

    /**
     * Hydrates before the REPLACE so unloaded fields are not written as nulls. It always writes to
     * Local.
     */
    override fun saveOrDelete(doDelete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (doDelete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            db.execute(
                "REPLACE INTO main.$tableName (uid, tile_uid, tag) VALUES (?, ?, ?)",
                uid,
                tileUid,
                tag
            )
        }
    }

    override fun create2(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?
    ): DataObject {
        return TileTag(context, uid, source)
    }

    override fun queryResultSet(
        filter: DataObjectFilter?, sort: DataObjectSort?
    ): SqliteResultSet {
        // Tries Local and then Static. A missing database ends the loop and the result is empty.
        for (testSource in sources) {
            if (filter != null && filter.source != null && filter.source !== testSource) {
                continue
            }
            var order = ""
            var where = ""
            val db = context?.getDatabase(testSource, DataObjectScope.Region) ?: break
            val binds: MutableList<Any?> = java.util.ArrayList()
            // The filter's externalId is matched against the tile uid.
            if (filter?.externalId != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " tt.tile_uid = ?"
                binds.add(filter.externalId)
            }
            // The Attribute sort orders by tag text only, with no tie-break. Any other sort is
            // logged and the rows are left unordered.
            sort?.let { test ->
                val sortDirectionSql = test.direction.rawValue
                when (test.name) {
                    DataObjectSort.SortName.Attribute -> order += " ORDER BY tt.tag $sortDirectionSql"
                    else -> Logger.e(
                        this,
                        "$test is not supported"
                    )
                }
            }
            // With externalId t1 and a sort, this builds "SELECT tt.uid FROM main.tile_tag AS tt
            // WHERE tt.tile_uid = ? ORDER BY tt.tag <direction>" with binds [t1].
            val sql = "SELECT tt.uid FROM main.$tableName AS tt$where$order"
            // Probes for rows and closes the cursor, then runs the query again to hand back a
            // fresh cursor.
            val rs = db.rawQuery(sql, binds)
            val hasRows = rs.next()
            rs.close()
            if (hasRows) {
                return db.rawQuery(sql, binds)
            }
        }
        return SqliteResultSet()
    }

    /**
     * Builds the uid as "$uid:::$tileUid", so sale and t1 give "sale:::t1". The tag is left for
     * setTag, and nothing here writes to the database.
     */
    fun create(
        uid: String,
        tileUid: String,
        source: DataObjectSource?
    ): TileTag {
        val test = getOrCreate(
            this,
            "$uid:::$tileUid",
            source
        )
        test.tileUid = tileUid
        return test
    }
}
