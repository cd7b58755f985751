/*
 * Keeps recommendation rows (title, route, display order, origin) in a SQLite table and reads them
 * back by uid. hydrate copies one row into the fields, saveOrDelete either deletes the row by uid
 * or writes every field with REPLACE, and queryResultSet returns the uids that match an optional
 * filter and sort. Values are bound positionally, so each params list must follow the order of its
 * placeholders. Origin is stored as its rawValue text and mapped back to the enum on read.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.concurrent.Semaphore

class Recommendation : DataObject {

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    var title: String? = null

    var route: String? = null

    var displayOrder: Int? = null

    var origin: Origin? = null

    private val semaphore = Semaphore(1)

    override val tableName: String
        get() = "recommendation"

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject =
        Recommendation(context, uid, source)

    override fun deleteAll() {
        // Removes every row in the table, not only the row for this object's uid.
        context?.getDatabaseFor(this)?.execute("DELETE FROM main." + tableName)
    }

    override fun exists(db: SqliteDB, uid: String) = db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null

    override fun hydrate(): Boolean {
        // Returns false only when no database can be reached; when no row matches, it still
        // returns true and leaves the fields unchanged.
        val db = context?.getDatabaseFor(this) ?: return false
        db.query(
            "SELECT title, route, display_order, origin FROM main.$tableName WHERE uid = ?",
            uid
        ).apply {
            if (next()) {
                this@Recommendation.title = getString(0)
                this@Recommendation.route = getString(1)
                this@Recommendation.displayOrder = getInt(2)
                // A NULL origin becomes an empty string, which no rawValue equals, so origin ends
                // up null instead of the call throwing.
                val rawValue = getString(3) ?: ""
                this@Recommendation.origin = Origin.values().firstOrNull { it.rawValue == rawValue }
            }
            // Closing inside apply releases the result set whether or not a row was found.
            close()
        }
        return true
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val params = mutableListOf<Any?>()

        val sortQuery = StringBuilder("")
        val conditionsQuery = StringBuilder("")
        sort?.run {
            val directionString = direction.value
            when (name) {
                // Only DisplayOrder adds an ORDER BY clause; any other sort name leaves the query
                // unsorted.
                DataObjectSort.SortName.DisplayOrder -> sortQuery.append(" ORDER BY display_order $directionString")
                else -> "$sort is not supported"
            }
        }

        filter?.districtName?.let {
            // The first condition opens with WHERE and each later one with AND, e.g. districtName
            // "x" plus origin Affinity gives " WHERE r.route = ? AND r.origin = ?" with params
            // ["x", "affinity"].
            val li = if (conditionsQuery.length == 0) " WHERE" else " AND"
            conditionsQuery.append("$li r.route = ?")
            params.addArg(it)
        }

        filter?.recommendationOrigin?.rawValue?.let {
            val li = if (conditionsQuery.length == 0) " WHERE" else " AND"
            conditionsQuery.append("$li r.origin = ?")
            params.addArg(it)
        }

        filter?.descriptionContains?.let {
            val li = if (conditionsQuery.length == 0) " WHERE" else " AND"
            conditionsQuery.append("$li r.route LIKE ?")
            // Wraps the text in % so LIKE matches it anywhere in route, e.g. "park" becomes
            // "%park%".
            params.addArg("%$it%")
        }


        val rawQuery = "SELECT DISTINCT r.uid FROM main.$tableName AS r$conditionsQuery$sortQuery"
        return db.query(rawQuery, params)
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        // Writes go to the Local database for this object's scope, while reads resolve the
        // database through getDatabaseFor(this).
        val db = context?.getDatabase(DataObjectSource.Local, scope) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
            return
        }
        // REPLACE overwrites any existing row with the same uid, so one statement handles both
        // insert and update.
        val sql = "REPLACE INTO main.$tableName (uid, title, route, display_order, origin) VALUES (?, ?, ?, ?, ?)"
        val params = mutableListOf<Any?>()
        // The order of these addArg calls must match the column list above.
        params.addArg(uid)
        params.addArg(title)
        params.addArg(route)
        params.addArg(displayOrder)
        params.addArg(origin?.rawValue)
        db.execute(sql, params)
    }

    override val scope: DataObjectScope get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local)

    enum class Origin(val rawValue: String) {
        Affinity("affinity"),
        JustForYou("just_for_you"),
        NewForYou("new_for_you"),
        WelcomeQuiz("welcome_quiz");

        companion object
    }
}
