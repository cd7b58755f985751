/*
 * Stores affinity scores for collections, one row per uid holding a score and a timestamp in
 * collection_affinity. queryResultSet returns uids ordered by score or timestamp and optionally
 * capped by a row limit. hydrate fills the private fields from one row, and saveOrDelete writes
 * them back or deletes the row.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

internal class CollectionAffinity : DataObject, IAffinity, PersonalizationProfilePayload {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override val tableName: String
        get() = "collection_affinity"

    override fun create(context: ModelContext?, uid: String, fetchSource: DataObjectSource?): DataObject {
        return CollectionAffinity(context, uid, fetchSource)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val result = db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid)
        return (result != null)
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val whereParams = mutableListOf<Any?>()
        val from = "SELECT DISTINCT ca.uid FROM main.${tableName} AS ca"

        var conditionsAndSort = ""
        
        sort?.let {
            val dir = it.direction.name
            when (it.name) {
                DataObjectSort.SortName.SaveDate ->  {
                    // Only one sort is applied, so conditionsAndSort is still empty here and "
                    // ORDER BY" is always chosen.
                    val order = if (conditionsAndSort.count() == 0) " ORDER BY" else ","
                    conditionsAndSort += "$order ca.timestamp $dir"
                }
                DataObjectSort.SortName.Popularity -> {
                    val order = if (conditionsAndSort.count() == 0) " ORDER BY" else ","
                    // Popularity sorts by score alone with no tie-breaker, so rows with equal
                    // scores come back in no set order.
                    conditionsAndSort += "$order ca.score $dir"
                }
                else -> {
                    TextUtils2.logSortError(sort, " is not supported for com.veldevan.shop.model.CollectionAffinity")
                }
            }
        }

        // The filter's journeyStep value is used as the row limit.
        val limit = filter?.journeyStep
        if (limit != null) {
            // LIMIT must follow ORDER BY in SQL; with journeyStep 5 and a descending Popularity
            // sort, the query ends " ORDER BY ca.score DESC LIMIT ?" with 5 bound as its only
            // parameter.
            conditionsAndSort += " LIMIT ?"
            addArgument(whereParams, limit)
        }

        return db.query("$from$conditionsAndSort", whereParams)
    }

    private var score: Double? = null
    private var timestamp: Date? = null

    private val semaph = Semaphore(1)

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val sql = "SELECT score, timestamp FROM main.${tableName} WHERE uid = ?"
        val rs = db.query(sql, uid)
        // If no row exists, the fields keep their values and true is still returned.
        if (rs.next()) {
            score = rs.getDouble(0)
            timestamp = rs.getDate(1)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        } else {
            // Hydration runs only on the save path, so score and timestamp are loaded before
            // REPLACE overwrites the row; deletion skips it.
            ensureHydrated()
            timestamp ?: run { timestamp = Date() }

            db.execute("""REPLACE INTO main.${tableName} (uid, score, timestamp) VALUES (?, ?, ?)""",
                this.uid,
                this.score,
                this.timestamp,
            )
        }
    }
}
