/*
 * Represents a care entry, an icon image URL and a description, stored in the product_care table
 * and read through getters that call ensureHydrated before returning a field. Rows may live in the
 * static or the local region database; saveOrDelete writes only to the local one, while
 * queryResultSet reads from both by attaching the other database and joining one SELECT per source
 * with UNION. Care entries are tied to product style colors through the
 * product_style_color_product_care link table, which both the filter and the display-order sort
 * use.
 */
package com.veldevan.shop.model

import android.text.TextUtils
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil

/**
 * Log tag named after ProductCare, used when a sort is rejected.
 */
private val TAG: String = ProductCare::class.java.simpleName

class ProductCare : DataObject {
    var iconImageUrl: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    var description: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source) {
    }

    constructor(contextBearer: DataObject?) : super(contextBearer) {
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Static, DataObjectSource.Local)
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        val uid = db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid)
        return uid != null
    }

    /**
     * Reads through getDatabaseFor and returns true even when no row matches, leaving both fields
     * unchanged.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val rs = db.rawQuery("SELECT icon_image_url, description FROM main.${tableName} WHERE uid = ?", uid)
        if (rs.next()) {
            iconImageUrl = rs.getString(rs.getColumnIndex("icon_image_url"))
            description = rs.getString(rs.getColumnIndex("description"))
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(mustDelete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)
        db ?: return
        if (mustDelete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
            return
        }
        // REPLACE overwrites the whole row, so the bind order must stay uid, icon_image_url,
        // description.
        val query = "REPLACE INTO main.${tableName} (uid, icon_image_url, description) VALUES (?, ?, ?)"
        val bind = mutableListOf<Any?>()
        bind.add(uid)
        bind.add(iconImageUrl)
        bind.add(description)
        db.execute(query, bind)
    }

    override val tableName: String
        get() {
            return "product_care"
        }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject? {
        return ProductCare(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        val context = context
        if (context == null) return SqliteResultSet()
        // sources lists Static first, so the static database is the one queried and every other
        // source is attached to it.
        val source: DataObjectSource = sources.get(0)
        val db = context.getDatabase(source, scope)
        if (db == null) return SqliteResultSet()
        val bind = mutableListOf<Any?>()
        var orderBy = ""
        var select = ""
        if (sort != null) {
            val sortDirection = sort.direction.value
            // sorts by ordinal; these sort names cannot be applied to product care
            when (sort.name.ordinal) {
                1, 2, 3, 5, 6 -> {
                    Logger.e(TAG, sort.name.toString() + " is not supported ")
                }
                else -> {
                    // Positions refer to the select list uid, display_order, pc.uid, so this
                    // orders by display order in the requested direction and then by uid; for a
                    // rejected sort nothing is added and those columns are not selected.
                    orderBy += " ORDER BY 2 " + sortDirection + ", 3"
                    select += ", pscpc.display_order, pc.uid"
                }
            }
        }
        val queries = mutableListOf<String>()
        for (s in sources) {
            var dbName: String
            // A source that has no database or cannot be attached is skipped, so the union may
            // hold fewer subqueries than there are sources.
            if (source != s) {
                val db2 = context.getDatabase(s, scope)
                db2 ?: continue
                val attached = db.attach(db2)
                if (!attached) continue
                dbName = db2.alias
            } else {
                dbName = "main"
            }
            val query = "SELECT uid$select FROM $dbName.product_care AS pc"
            val join = " JOIN " + dbName + "." + "product_style_color_product_care AS pscpc ON pc.uid = pscpc.product_care_uid"
            // where restarts for each subquery, so the filter adds one placeholder and one bound
            // value per included source; with both databases present the bind list is [uid, uid]
            // in subquery order.
            var where = ""
            if (filter != null) {
                val productStyleColorUid = filter.productStyleColorUid
                if (productStyleColorUid != null) {
                    val conjunction: String =
                        if (TextUtils.isEmpty(where)) " WHERE" else " AND"
                    where += conjunction + " pscpc.product_style_color_uid = ?"
                    bind.add(productStyleColorUid)
                }
            }
            queries.add(query + join + where)
        }
        // UNION also drops rows found in both databases; the ORDER BY goes after the whole union,
        // so it sorts the combined result.
        val unionedQueries: String = StringUtil.join(queries, " UNION ")
        return db.rawQuery(unionedQueries + orderBy, bind)
    }
}
