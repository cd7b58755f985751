/*
 * Persists experience entries that tie a tile and a group to a screen route, with a display order
 * and a column, in region-scoped tile_experience tables. Rows are read from both the static and
 * the local databases but written and deleted only in the local one. hydrate fills the private
 * fields from the row with this uid, and saveOrDelete calls ensureHydrated before writing back the
 * whole row. queryResultSet unions matching uids from each available source database, attaching
 * the non-main ones, and createTable creates the schema on demand.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

/**
 * An experience entry. This links a tile to a screen.
 */
class TileExperience: DataObject {

    private var experienceUid: String? = null
    private var screenRoutePath: String? = null
    private var tileUid: String? = null
    private var groupUid: String? = null
    private var displayOrder: Int? = null
    /**
     * column is the only field whose getter triggers hydration; the other fields are read as
     * stored.
     */
    private var column: Int? = null
        get() {
            // Reading the column makes sure the object is loaded first
            ensureHydrated()
            return field
        }

    override val scope: DataObjectScope get() { return DataObjectScope.Region }
    override val sources: List<DataObjectSource> get() { return listOf(DataObjectSource.Static, DataObjectSource.Local) }
    override val tableName: String get() { return "tile_experience" }

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    public override fun create2(modelContext: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return TileExperience(modelContext, uid, source)
    }

    override fun deleteAll() {
        // deleteAll clears only the local region database and leaves rows in the static database
        // in place; WHERE 1 matches every row.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.${this.tableName} WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        // If no row matches the uid, the fields keep their current values and hydrate still
        // returns true; it returns false only when no database is available.
        val rs = db.rawQuery("SELECT experience_uid, screen_route_path, tile_uid, group_uid, display_order, column FROM main.${tableName} WHERE uid = ?", uid)
        if (rs.next()) {
            experienceUid = rs.getString(0)
            screenRoutePath = rs.getString(1)
            tileUid = rs.getString(2)
            groupUid = rs.getString(3)
            displayOrder = rs.getInt(4)
            column = rs.getInt(5)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(shouldDelete: Boolean) {
        // ensureHydrated runs first so the fields hold loaded values before the row is rewritten.
        ensureHydrated()
        val db = this.context?.localDB
        val sqlite = db?.db ?: return
        if (shouldDelete) {
            sqlite.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        }
        else {
            // REPLACE INTO removes any existing row with the same primary-key uid and inserts the
            // full row.
            sqlite.execute("REPLACE INTO main.${tableName} (uid, experience_uid, screen_route_path, tile_uid, group_uid, display_order, column) VALUES (?, ?, ?, ?, ?, ?, ?)", uid, experienceUid, screenRoutePath, tileUid, groupUid, displayOrder, column)
        }
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        // The first source, Static, is queried as main; every other source is reached by attaching
        // its database under that database's own name.
        val main = sources.first()
        val db =  context?.getDatabase(main, scope)?: return SqliteResultSet()
        val args = mutableListOf<Any>() // query params
        // Sort
        var prefix1 = ""
        var prefix2 = ""
        if (sort != null) {
            val direction = sort.direction.toSql()
            when (sort.name) {
                DataObjectSort.SortName.Name -> {
                    prefix1 = ", te.display_order $direction, te.uid"
                    // ORDER BY 2 and 3 refer by position to the extra columns that prefix1 adds to
                    // each SELECT, because the ordering applies to the whole UNION.
                    prefix2 = " ORDER BY 2 $direction, 3"
                }
                else -> {
                    Logger.e(this, "$sort is not supported")
                }
            }
        }
        // Compute table name and database name
        var query = ""
        for (source in sources) {
            var sourceName = "main"
            if (main != source) {
                // A source whose database is missing or fails to attach is skipped, so the query
                // may cover only the main database.
                val otherDb = context?.getDatabase(source, scope) ?: continue
                if (db.attach(otherDb) != true) { continue }
                sourceName = otherDb.name
            }
            val sql = "SELECT te.uid${prefix1} FROM ${sourceName}.${tableName} AS te"
            // Filter
            var where = ""
            // Filters are rebuilt for every source, and their values are appended to args each
            // time, so args holds one copy per SELECT in placeholder order; with only filter.id
            // set to t1 and both sources, args is [t1, t1].
            val tileFilter = filter?.id
            if (tileFilter != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " te.tile_uid = ?"
                args.add(tileFilter)
            }
            val groupFilter = filter?.validationId
            if (groupFilter != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " te.group_uid = ?"
                args.add(groupFilter)
            }
            val experienceFilter = filter?.collectionIds
            if (experienceFilter != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " te.experience_uid = ?"
                args.add(experienceFilter)
            }
            val routeFilter = filter?.productId
            if (routeFilter != null) {
                where += (if (where.isNotEmpty()) " AND" else " WHERE") + " te.screen_route_path = ?"
                args.add(routeFilter)
            }
            // Add the SQL to the query so far
            if (query.isNotEmpty()) {
                // UNION removes duplicate rows, so a uid present in both databases with identical
                // selected columns is returned once.
                query += " UNION "
            }
            query += sql + where
        }
        // Execute
        return db.rawQuery(query + prefix2, args)
    }

    fun createTable(db: SqliteDB) {
        if (db.tableExists(tableName) != true) {
            // An existing table is left untouched, so changing this schema does not alter tables
            // that were already created.
            db.execute("CREATE TABLE $tableName (uid TEXT PRIMARY KEY, experience_uid TEXT NOT NULL, screen_route_path TEXT NOT NULL, tile_uid TEXT NOT NULL, group_uid TEXT NOT NULL, display_order INTEGER NOT NULL, column INTEGER DEFAULT 0)")
        }
    }
}
