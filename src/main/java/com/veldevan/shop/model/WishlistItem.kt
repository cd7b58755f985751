package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.model.DataObjectSort.SortName
import java.util.Date

private val TAG = getKotlinClassName(WishlistItem::class.java)

/**
 * One product choice saved to a wishlist, stored in the local wishlist_item table.
 */
class WishlistItem : DataObject, IWishlistItem {

    companion object

    private var wishlistUid: String? = null
    private var skuUid: String? = null
    private var productUid: String? = null
    private var styleUid: String? = null
    private var styleOptionUid: String? = null
    private var colorUid: String? = null
    private var sizeUid: String? = null
    private var inseamUid: String? = null
    private var dateAdded: Date? = null

    private var removed: Boolean = false
    private var timestamp: Date? = null
    private var synced: Boolean = false

    constructor(contextBearer: DataObject?) : super(contextBearer)
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)

    override val productId: String? get() {
        ensureHydrated()
        return sizeUid
    }

    override val sku: String? get() {
        ensureHydrated()
        return productUid
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Local)
    }

    // Empties the item table for every wishlist, not just one.
    protected override fun deleteAll() {
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.wishlist_item WHERE 1")
    }

    protected override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.wishlist_item WHERE uid = ?", uid) != null
    }

    // Returns false only when there is no database. A missing row still returns true with fields
    // unchanged. Reads must follow the SELECT column order.
    protected override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        db.query("SELECT wishlist_uid, sku_uid, product_uid, style_uid, style_option_uid, color_uid," +
                " size_uid, inseam_uid, date_added, removed, timestamp, synced" +
                " FROM main.wishlist_item WHERE uid = ?",
                uid).apply {
            if (next()) {
                var column = 0
                wishlistUid = getString(column++)
                skuUid = getString(column++)
                productUid = getString(column++)
                styleUid = getString(column++)
                styleOptionUid = getString(column++)
                colorUid = getString(column++)
                sizeUid = getString(column++)
                inseamUid = getString(column++)
                dateAdded = getDate(column++)
                removed = getBoolean(column++)
                timestamp = getDate(column++)
                synced = getBoolean(column++)
            }
            close()
        }
        return true
    }

    // Hydrating first matters because REPLACE rewrites every column from the fields held here.
    protected override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.wishlist_item WHERE uid = ?", uid)
        } else {
            // The timestamp column is NOT NULL, so the first save stamps the current time.
            if (timestamp == null) timestamp = Date()
            // With the unique index on (wishlist_uid, sku_uid), REPLACE also drops any other row
            // holding the same wishlist and sku, so a sku appears at most once per wishlist. Null
            // wishlist_uid, sku_uid or product_uid breaks the NOT NULL columns and the row is not
            // written.
            db.execute("REPLACE INTO main.wishlist_item (uid, wishlist_uid, sku_uid, product_uid, style_uid, style_option_uid, color_uid," +
                    " size_uid, inseam_uid, date_added, removed, timestamp, synced)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?," +
                    " ?, ?, ?, ?, ?, ?)",
                    uid, wishlistUid, skuUid, productUid, styleUid, styleOptionUid, colorUid,
                    sizeUid, inseamUid, dateAdded, removed, timestamp, synced)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return WishlistItem(context, uid, source)
    }

    // Returns item uids. Each set filter field adds a WHERE/AND clause, and its value goes into
    // params in placeholder order.
    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val PRODUCT_TABLE = db.attachedColumn("product", context?.regionDB)
        val SKU_TABLE = db.attachedColumn("sku", context?.regionDB)
        val from = "FROM main.wishlist_item AS wi"
        var join = ""
        // Each join is added only when attachedColumn returns a name. The INNER JOIN drops items
        // whose product row is absent. The LEFT JOIN keeps items with no matching sku row, leaving
        // the sku columns NULL.
        if (PRODUCT_TABLE != null) join += " INNER JOIN $PRODUCT_TABLE AS p ON wi.product_uid = p.uid"
        if (SKU_TABLE != null) join += " LEFT JOIN $SKU_TABLE AS sku ON wi.sku_uid = sku.uid"
        val whereClause = StringBuilder()
        var orderby = ""
        val params = ArrayList<Any?>()

        if (filter != null) {
            filter.isKidsOnly?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.wishlist_uid = ?")
                params.add(it)
            }

            filter.mediaUrl?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.sku_uid = ?")
                params.add(it)
            }

            filter.regionCode?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.product_uid = ?")
                params.add(it)
            }

            filter.pageSize?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.style_uid = ?")
                params.add(it)
            }

            filter.offerCode?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.style_option_uid = ?")
                params.add(it)
            }

            filter.imageKey?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.color_uid = ?")
                params.add(it)
            }

            filter.memberId?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.size_uid = ?")
                params.add(it)
            }

            filter.jobStatus?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.inseam_uid = ?")
                params.add(it)
            }

            filter.isGiftCard?.let {
                val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
                whereClause.append("$wherePrefix wi.synced = ?")
                params.add(it)
            }
        }

        // Removed items are hidden unless the filter sets isTaxable.
        if (filter == null || !filter.isTaxable) {
            val wherePrefix = if (whereClause.isEmpty()) " WHERE" else " AND"
            whereClause.append("$wherePrefix wi.removed = ?")
            params.add(false)
        }

        var direction = ""
        if (sort != null) {
            direction = sort.direction.value

            when (sort.name) {

                // Both date sorts order by the item's own date_added, with wi.uid breaking ties.
                SortName.DateAdded, SortName.DateLastAdded -> orderby = " ORDER BY wi.date_added $direction, wi.uid"
                SortName.Name -> orderby = " ORDER BY p.name_nocase $direction, wi.uid"
                // Price falls back from sku sale, to sku list, to product sale, to product list.
                // For example, sku sale NULL and sku list 58 sorts at 58 whatever the product
                // prices are. Equal prices then order by name and product uid.
                SortName.PriceLower -> orderby = " ORDER BY COALESCE(sku.sale_price, sku.list_price, p.sale_price, p.list_price) $direction, p.name_nocase, p.uid"
                else -> {
                    // Unsupported sorts are only logged, and results come back without ORDER BY.
                    Logger.e(TAG, "$sort is not supported")
                }
            }
        }

        return db.query("SELECT DISTINCT wi.uid $from$join$whereClause$orderby", params)
    }

    fun createTable(db: SqliteDB) {
        if (!db.tableExists("wishlist_item")) {
            db.execute("CREATE TABLE wishlist_item (" +
                    "uid TEXT PRIMARY KEY, " +
                    "wishlist_uid TEXT NOT NULL, " +
                    "sku_uid TEXT NOT NULL, " +
                    "product_uid TEXT NOT NULL, " +
                    "style_uid TEXT, " +
                    "style_option_uid TEXT, " +
                    "color_uid TEXT, " +
                    "size_uid TEXT, " +
                    "inseam_uid TEXT, " +
                    "date_added DATETIME DEFAULT NULL, " +
                    "removed BOOLEAN DEFAULT 0, " +
                    "timestamp TIME NOT NULL, " +
                    "synced BOOLEAN DEFAULT 0 )")
            // The unique index is created only together with the table, so an existing table is
            // left without it.
            db.execute("CREATE UNIQUE INDEX wishlist_item_unique ON wishlist_item(wishlist_uid, sku_uid);")
        }
    }
}
