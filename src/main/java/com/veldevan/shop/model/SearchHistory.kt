/*
 * Keeps past searches in a local table, one row per uid holding a title, an optional count and a
 * timestamp. hydrate loads a row into the fields, and saveOrDelete writes them back with REPLACE
 * or deletes the row. queryResultSet ignores its filter and sort and returns the newest rows, up
 * to a configured maximum. createTable builds the table and brings older tables up to the same set
 * of columns.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

/*
    Search History:
       Stores the user's searches locally
 */
class SearchHistory : DataObject {
    private var title: String? = null
    private var count: Int? = null
    private var timestamp: Date? = null
    private val historyLock = Semaphore(1)

    constructor(
        modelContext: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String
        get() = "search_history"
    override val scope: DataObjectScope get() = DataObjectScope.Region
    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local)

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs =
            db.rawQuery(
                "SELECT title, count, timestamp FROM main.$tableName WHERE uid = ?",
                this.uid,
            )

        // When no row matches, the fields stay as they were and hydrate still returns true.
        if (rs.next()) {
            this.title = rs.getString(0)
            count = rs.getInt(1)
            this.timestamp = rs.getDate(2)
        }

        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", this.uid)
            return
        }

        // Only a missing timestamp is set to now; an existing one is written back unchanged, so a
        // row's place in the newest-first list comes from that stored value.
        if (this.timestamp == null) {
            this.timestamp = Date()
        }

        val sql = "REPLACE INTO main.$tableName(uid, title, count, timestamp) VALUES (?, ?, ?, ?)"
        val values = ArrayList<Any?>()
        values.addArg(this.uid)
        values.addArg(this.title)
        // count may be null, which the column allows because it is added with DEFAULT NULL.
        values.addArg(this.count)
        values.addArg(this.timestamp)
        db.execute(sql, values)
    }

    override fun create(
        modelContext: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ): DataObject = SearchHistory(modelContext, uid, source)

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?,
    ): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        // SELECT * returns every column, not just uid. The limit comes from Config and is inserted
        // into the SQL text, so it caps how many rows come back.
        val query = "SELECT * FROM " + this.tableName
        return db.rawQuery(
            "$query ORDER BY timestamp DESC LIMIT ${Config.instance.maximumSearchHistoryResults}",
        )
    }

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this) ?: return
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    fun createTable(db: SqliteDB) {
        // The CREATE statement has no count column; the step below adds it, so new tables and
        // tables created earlier end up with the same columns.
        if (!db.tableExists(tableName)) {
            db.execute(
                """
                      CREATE TABLE IF NOT EXISTS $tableName (
                      uid TEXT PRIMARY KEY NOT NULL,
                      title TEXT,
                      timestamp DATE NOT NULL
                    )
                    """,
            )
        }

        // Add the 'count' column if the table lacks it
        if (!db.hasColumn("count", tableName)) {
            db.execute(
                "ALTER TABLE $tableName ADD COLUMN count INTEGER DEFAULT NULL",
            )
        }
    }
}
