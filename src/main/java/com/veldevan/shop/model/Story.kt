/*
 * Maps region-scoped rows of the story table, read only from the static source, to DataObject
 * instances. create2 builds new instances for the base class, and exists checks for a uid in a
 * given database. queryResultSet builds a uid query from optional filter and sort values. Both
 * hydrate and queryResultSet get their database through the model context, and they return false
 * or an empty result set when that database or the table is missing.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

class Story(modelContext: ModelContext?, uid: String, source: DataObjectSource?)
    : DataObject(modelContext, uid, source) {

    override val scope: DataObjectScope get() { return DataObjectScope.Region }
    override val sources: List<DataObjectSource> get() { return mutableListOf(DataObjectSource.Static) }
    override val tableName: String get() { return "story" }

    override fun create2(modelContext: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return Story(modelContext, uid, source)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // A non-null result from queryString means a row with this uid was found.
        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        // hydrate reports true whenever the table exists, even if no row matches the uid; it fails
        // only when no database is available or the table is missing.
        if (db.tableExists(tableName) == true) {
            val rs = db.rawQuery("SELECT page_title FROM main.${tableName} WHERE uid = ?", uid)
            if (rs.next()) {
                rs.getString(0)
            }
            rs.close()
        } else {
            return false
        }
        return true
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        if (db.tableExists(tableName) == true) {
            val sql = StringBuilder() // SQL to filter main table
            val sql2 = StringBuilder() // SQL to sort
            val args = mutableListOf<Any>() // query params
            // Main table filters
            val uidFilter = filter?.group
            // Conditions are chained with WHERE for the first and AND after that, and each
            // placeholder's value goes into args in the same order; for example, group "a" and
            // zone "b" produce WHERE tpd.uid = ? AND tpd.parent_uid = ? with args [a, b].
            if (uidFilter != null) {
                sql.append(if (sql.isNotEmpty()) " AND" else " WHERE")
                sql.append(" tpd.uid = ?")
                args.add(uidFilter)
            }
            // The parent filter applies only when the table has a parent_uid column; without it
            // filter.zone is ignored.
            if (db.hasColumn("parent_uid", tableName)) {
                val parentFilter = filter?.zone
                if (parentFilter != null) {
                    sql.append(if (sql.isNotEmpty()) " AND" else " WHERE")
                    sql.append(" tpd.parent_uid = ?")
                    args.add(parentFilter)
                }
            }
            // Sorting
            if (sort != null) {
                when (sort.name) {
                    DataObjectSort.SortName.Name -> {
                        // Sorting by Name uses display_order when that column exists; without it
                        // the query has no ORDER BY and row order is unspecified.
                        if (db.hasColumn("display_order", tableName)) {
                            sql2.append(" ORDER BY tpd.display_order")
                        }
                    }
                    DataObjectSort.SortName.Count,
                    DataObjectSort.SortName.IsRegional,
                    DataObjectSort.SortName.LastChange,
                    DataObjectSort.SortName.Latitude,
                    DataObjectSort.SortName.Longitude,
                    DataObjectSort.SortName.Title -> {
                        Logger.d(this, "$sort is not supported")
                    }
                    else -> Logger.d(this, "$sort is not supported")
                }
            }
            // Result
            return db.rawQuery("SELECT tpd.uid FROM main.$tableName AS tpd$sql$sql2", args)
        }
        // Without the story table the caller gets an empty result set rather than an error.
        return SqliteResultSet()
    }
}
