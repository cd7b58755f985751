/*
 * Represents one fabric content entry stored in product_style_color_fabric_content: a display
 * order, a details text and the owning style-color uid. queryResultSet finds entry uids through
 * the SKUs of their style color, with one joined SELECT per source combined by UNION. hydrate
 * loads the three fields, getDetails returns details after ensureHydrated, and saveOrDelete writes
 * them to the local regional database.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.kernel.StringUtil

class ProductStyleColorFabricContent : DataObject {

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    override fun create(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ): DataObject {
        return ProductStyleColorFabricContent(context, uid, source)
    }

    override val tableName: String
        get() = "product_style_color_fabric_content"

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    /**
     * A new list is built on every read; Static is first, so it becomes the main database below.
     */
    override val sources: List<DataObjectSource>
        get() = mutableListOf(DataObjectSource.Static, DataObjectSource.Local)

    /**
     * The default null allows construction with no arguments.
     */
    constructor(contextBearer: DataObject? = null) : super(contextBearer)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(
        modelContext,
        uid,
        source,
    )

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?,
    ): SqliteResultSet {
        val scope = DataObjectScope.Region
        val source = sources.first()
        // Without a context or a Static database the result is empty; Local is never queried on
        // its own.
        val db = context?.getDatabase(source, scope) ?: return SqliteResultSet()
        val args = mutableListOf<Any?>()
        var colsSort = ""
        var orderBy = ""
        val sortDir: String
        if (sort != null) {
            sortDir = sort.direction.value
            when (sort.name) {
                // Adds display_order and details as columns 2 and 3 and orders by both in the same
                // direction. In ascending order, display_order 1 comes before 2, and ties are
                // broken by the details text.
                DataObjectSort.SortName.CreatedAt -> {
                    colsSort += ", pscfc.display_order, pscfc.details"
                    orderBy += " ORDER BY 2 $sortDir, 3 $sortDir"
                }
                else -> Logger.e(this, "$sort is not supported")
            }
        } else {
            sortDir = ""
        }

        val queries = mutableListOf<String>()
        sources.forEach { src ->
            val schema: String
            if (source == src) {
                schema = "main"
            } else {
                val attachDB = context?.getDatabase(src, scope)
                if (attachDB == null || !db.attach(attachDB)) {
                    return@forEach
                }
                schema = attachDB.alias
            }
            // DISTINCT is needed because the join matches every SKU of the entry's style color.
            var q = "SELECT DISTINCT pscfc.uid$colsSort FROM $schema.$tableName AS pscfc"
            var cond = ""
            // Inner join: entries whose style color has no SKU are never returned, even when no
            // filter is set.
            q += " JOIN $schema.product_sku" +
                " psku on psku.product_style_color_uid = pscfc.product_style_color_uid"
            // regionCode filters on product_uid and mediaUrl filters on sku_uid. Arguments are
            // appended per branch, so they line up with the placeholders across the UNION.
            val productUid = filter?.regionCode
            if (productUid != null) {
                cond += (if (cond.isNotEmpty()) " AND" else " WHERE") + " psku.product_uid = ?"
                args.add(productUid)
            }
            val skuUid = filter?.mediaUrl
            if (skuUid != null) {
                cond += (if (cond.isNotEmpty()) " AND" else " WHERE") + " psku.sku_uid = ?"
                args.add(skuUid)
            }
            q += cond
            queries.add(q)
        }
        val q = StringUtil.join(queries, " UNION ") + orderBy
        return db.query(q, args)
    }

    fun getDetails(): String? {
        ensureHydrated()
        return details
    }

    private var displayOrder: Int? = null
    private var details: String? = null
    private var productStyleColorUid: String? = null

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val rs = db.query(
            "SELECT display_order, details, product_style_color_uid FROM " + tableName + " WHERE uid = ?",
            uid,
        )
        // With no matching row the fields keep their values and true is still returned.
        if (rs.next()) {
            displayOrder = rs.getInt(0)
            details = rs.getString(1)
            productStyleColorUid = rs.getString(2)
        }
        rs.close()
        return true
    }

    fun createTable(db: SqliteDB) {
        // display_order is the only column declared NOT NULL; the other optional columns default
        // to NULL.
        db.execute("CREATE TABLE IF NOT EXISTS $tableName (uid TEXT PRIMARY KEY,product_style_color_uid TEXT DEFAULT NULL,details TEXT DEFAULT NULL,display_order INTEGER NOT NULL)")
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        // Only the Local regional database is written; without it the call returns silently.
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            // REPLACE overwrites the whole row keyed by uid with the in-memory fields, listed in
            // column order.
            val sql = "REPLACE INTO main.$tableName (uid, product_style_color_uid, details, display_order) VALUES (?, ?, ?, ?)"
            val col = mutableListOf<Any?>(uid, productStyleColorUid, details, displayOrder)
            db.execute(sql, col)
        }
    }
}
