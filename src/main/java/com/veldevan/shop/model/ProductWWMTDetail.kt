/*
 * Maps rows of product_wwmt_detail to lazily loaded objects with the same load, save and delete
 * flow as ProductWWMT. Listing joins each detail to its parent product_wwmt row and on through the
 * link, style and SKU tables. It builds one SELECT per source with the non-main database attached,
 * unions them, and can order them by the parent's attribute rank and then by the detail's
 * display_order.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil

class ProductWWMTDetail : DataObject {
    var description: String? = null
        get() {
            ensureHydrated()
            return field
        }
        private set
    private var productWwmtUid: String? = null
        set(value) {
            field = value
        }
    private var displayOrder: Int? = null
        set(value) {
            field = value
        }
    override fun create2(modelContext: ModelContext?, uid: String, source: DataObjectSource?): DataObject? {
        return ProductWWMTDetail(modelContext, uid, source)
    }

    constructor(contextBearer: DataObject?) : super(contextBearer)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source) {

    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Static, DataObjectSource.Local)
    }

    override val tableName: String
        get() = "product_wwmt_detail"

    /**
     * Checks only the main schema; returns true when a row with this uid exists.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        val sql = "SELECT uid FROM main." + "product_wwmt_detail" + " WHERE uid = ?"
        return db.queryString(sql, uid) != null
    }

    /**
     * Columns are read by position, 0 to 2. With no matching row the fields are left unchanged and
     * true is still returned; false means no database was available.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        val sql = "SELECT description as detailDescription, display_order as displayOrder, product_wwmt_uid as productWWMTUid FROM " +
            "product_wwmt_detail" +
            " WHERE uid = ?"
        val rs: SqliteResultSet = db.query(sql, uid)
        if (rs.next()) {
            description = rs.getString(0)
            displayOrder = rs.getInt(1)
            productWwmtUid = rs.getString(2)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        // Writes always go to the local region database.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            val sql = "DELETE FROM main.product_wwmt_detail WHERE uid = ?"
            db.execute(sql, uid)
        } else {
            // display_order is NOT NULL in the table, so displayOrder must be set for this REPLACE
            // to succeed; its only assignment is in hydrate.
            val sql = "REPLACE INTO main." +
                "product_wwmt_detail" +
                " (uid, product_wwmt_uid, description, display_order) VALUES (?, ?, ?, ?)"
            val props = ArrayList<Any?>()
            props.add(uid)
            props.add(productWwmtUid)
            val description = description
            props.add(description)
            val displayOrder = displayOrder
            props.add(displayOrder)
            db.execute(sql, props)
        }
    }

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        val source = sources.first()
        val db = context?.getDatabase(source, scope) ?: return SqliteResultSet()

        val values = ArrayList<Any?>()

        val (orderBy, orderByValues) = ProductWWMT.AttributeType.buildOrderBy("pw.type")
        val selectOrder: String
        val sortOrder: String

        if (sort != null) {
            val direction = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.DisplayOrder -> {
                    // ORDER BY 2 sorts by the parent's type rank and 3 by display order. For
                    // example, within the fabric group (rank 1), a detail with display_order 1
                    // comes before one with 5.
                    selectOrder = ", " + orderBy + ", pwd.display_order"
                    sortOrder = " ORDER BY 2 " + direction + ", 3 " + direction
                }
                else -> {
                    selectOrder = ""
                    sortOrder = ""
                    Logger.e(this, "$sort is not supported")
                }
            }
        } else {
            sortOrder = ""
            selectOrder = ""
        }
        val unions = ArrayList<String>()
        sources.forEach { otherSource ->
            val qualifiedName: String
            if (source != otherSource) {
                val attachDB = context?.getDatabase(otherSource, scope)
                // A missing or unattachable database drops that source from the union.
                if (attachDB == null || !db.attach(attachDB)) {
                    return@forEach
                }
                qualifiedName = attachDB.alias
            } else {
                qualifiedName = "main"
            }
            var sql = "SELECT pwd.uid" + selectOrder + " FROM " + qualifiedName + "." + "product_wwmt_detail" + " AS pwd"
            // the case expression of the select list binds its own arguments in every part of the union
            if (selectOrder.isNotEmpty()) {
                values.addAll(orderByValues)
            }
            sql += " JOIN " + qualifiedName + ".product_wwmt pw ON pw.uid = pwd.product_wwmt_uid"
            sql += " JOIN " + qualifiedName + ".product_style_product_wwmt_link pspwl ON pw.uid = pspwl.product_wwmt_uid"
            sql += " JOIN " + qualifiedName + ".product_style AS ps ON ps.uid = pspwl.product_style_uid"
            sql += " JOIN " + qualifiedName + ".product_sku AS psku ON ps.uid = psku.product_style_uid"

            // Bind values follow placeholder order: the CASE values first, then title, mediaUrl
            // and regionCode, each added only when present. The first filter present opens the
            // WHERE clause.
            var whereStr = ""
            var uid: String?
            uid = filter?.title
            if (uid != null) {
                val conjunction = if (whereStr.isEmpty()) " WHERE" else " AND"
                whereStr = whereStr + conjunction + " pw.uid = ?"
                values.add(uid)
            }
            uid = filter?.mediaUrl
            if (uid != null) {
                val conjunction = if (whereStr.isEmpty()) " WHERE" else " AND"
                whereStr = whereStr + conjunction + " psku.sku_uid = ?"
                values.add(uid)
            }
            uid = filter?.regionCode
            if (uid != null) {
                val conjunction = if (whereStr.isEmpty()) " WHERE" else " AND"
                whereStr = whereStr + conjunction + " psku.product_uid = ?"
                values.add(uid)
            }
            sql += whereStr
            unions.add(sql)
        }
        // The ORDER BY is appended once and sorts the whole union. With two parts, UNION also
        // drops duplicate rows that the SKU join repeats.
        val sql = StringUtil.join(unions, " UNION ") + sortOrder
        return db.query(sql, values)
    }

    /**
     * IF NOT EXISTS makes repeated calls no-ops. display_order is required, while description and
     * product_wwmt_uid default to NULL.
     */
    fun createTable(db: SqliteDB) {
        val sql = "CREATE TABLE IF NOT EXISTS product_wwmt_detail (uid TEXT PRIMARY KEY,product_wwmt_uid TEXT DEFAULT NULL,description TEXT DEFAULT NULL, display_order INTEGER NOT NULL)"

        db.execute(sql)
    }
}
