/*
 * RegionLanguage is a static, app-scoped data object whose uid is a language code, and its queries
 * and exists read that code from main.region. queryResultSet lists the distinct language codes of
 * regions that match the filter and the shared app-version condition. getDisplayName2 names each
 * language in that language. hydrate loads no fields, so the display name is the only per-object
 * state.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Locale

class RegionLanguage : DataObject {

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)

    private var displayName: String? = null

    override val scope: DataObjectScope get() {
        return DataObjectScope.App
    }

    override val sources: MutableList<DataObjectSource> get() {
        return mutableListOf(DataObjectSource.Static)
    }

    /**
     * True when any region row uses this language code.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
                "SELECT language_code FROM main.region WHERE language_code = ? LIMIT 1",
                uid) != null
    }

    /**
     * Loads nothing, since no field here comes from a database row.
     */
    override fun hydrate(): Boolean {
        return false
    }

    override val tableName: String get() {
        return "region_country_language"
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return RegionLanguage(context, uid, source)
    }

    /**
     * colorCode matches the region uid, token the country code and itemNumber the language code.
     * They are ANDed in that order, so the arguments line up with the placeholders before
     * addVersionFilter prepends the app name. Without a database for this object it returns an
     * empty SqliteResultSet. Only the uid sort is supported, and it orders by language code.
     */
    override fun queryResultSet(filter: DataObjectFilter?,
                                sort: DataObjectSort?): SqliteResultSet {
        val localDB = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val names = mutableListOf<Any>()
        val joins = StringBuilder()
        val filters = StringBuilder()
        filter?.colorCode?.let { itemNumber ->
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" r.uid = ?")
            addToList(names, itemNumber)
        }
        filter?.token?.let { itemNumber ->
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" r.country_code = ?")
            addToList(names, itemNumber)
        }
        filter?.itemNumber?.let { itemNumber ->
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" r.language_code = ?")
            addToList(names, itemNumber)
        }
        Region.addVersionFilter(localDB, joins, filters, names)
        val orders = StringBuilder()
        sort?.let {
            val order = it.direction.toSql()
            when (it.name) {
                DataObjectSort.SortName.Uid -> orders.append(" ORDER BY r.language_code $order")
                else -> Logger.error("$sort is not supported")
            }
        }
        return localDB.query(
                "SELECT DISTINCT r.language_code FROM main.region AS r$joins$filters$orders", names)
    }

    /**
     * Computed once and cached: the language's name in that language itself; for example, "fr"
     * gives "français" and "en" gives "English".
     */
    fun getDisplayName2(): String? {
        if (displayName == null) {
            val locale = Locale(uid)
            displayName = locale.getDisplayName(locale)
        }
        return displayName
    }
}
