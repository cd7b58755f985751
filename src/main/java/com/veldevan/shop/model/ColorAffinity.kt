package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

internal class ColorAffinity : DataObject, Affinity {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override val tableName: String
        get() = "color_affinity"

    override fun create(context: ModelContext?, uid: String, fetchSource: DataObjectSource?): DataObject {
        return ColorAffinity(context, uid, fetchSource)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val result = db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid)
        return (result != null)
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    /**
     * The filter is ignored and nothing is bound, so every row is returned. It is ordered only
     * when sorting by Popularity.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val whereParams = mutableListOf<Any?>()
        val from = "SELECT DISTINCT ca.uid FROM main.${tableName} AS ca"

        var conditionsAndSort = ""

        sort?.let {
            val dir = it.direction.name
            // Only Popularity (score) is supported. Every other sort name is listed explicitly and
            // only logs, so those rows stay unsorted.
            when (it.name) {
                DataObjectSort.SortName.Popularity -> {
                    val order = if (conditionsAndSort.count() == 0) " ORDER BY" else ","
                    conditionsAndSort += "$order ca.score $dir"
                }

                DataObjectSort.SortName.Category,
                DataObjectSort.SortName.HexColor,
                DataObjectSort.SortName.Uid,
                DataObjectSort.SortName.Name,
                DataObjectSort.SortName.SaveDate,
                DataObjectSort.SortName.Price ->  {
                    logSortError(sort, " is not supported for ColorAffinity")
                }
                else -> logSortError(sort, " is not supported for ColorAffinity")

            }
        }

        return db.query("$from$conditionsAndSort", whereParams)
    }

    private var score: Double? = null
    private var timestamp: Date? = null

    private val semaph = Semaphore(1)

    /**
     * Returns true even when no row matches, leaving score and timestamp null.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val sql = "SELECT score, timestamp FROM main.${tableName} WHERE uid = ?"
        val rs = db.query(sql, this.uid)
        if (rs.next()) {
            score = rs.getDouble(0)
            timestamp = rs.getDate(1)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Runs before the database lookup, so a delete also loads the row first.
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
        } else {
            // Given once on the first save; REPLACE then writes back the stored timestamp.
            timestamp ?: run { timestamp = Date() }

            db.execute("""REPLACE INTO main.${tableName} (uid, score, timestamp) VALUES (?, ?, ?)""",
                this.uid,
                this.score,
                this.timestamp,
            )
        }
    }
}
