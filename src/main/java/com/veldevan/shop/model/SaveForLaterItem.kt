/*
 * Stores one saved-for-later entry as a row in the local table. Each row is keyed by uid and links
 * a wishlist to a SKU and a product, plus an optional style, option, color, size and inseam.
 * hydrate copies the row's columns into the private fields, and saveOrDelete either removes the
 * row or writes every field back with REPLACE. queryResultSet builds a filtered, sorted SELECT
 * that returns only matching uids. All database access goes through context?.getDatabaseFor(this),
 * so with no context, reads report failure or return an empty result set and writes do nothing.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.getLength
import java.util.Date

class SaveForLaterItem : DataObject {
    private var wishlistUid: String? = null
    private var skuUid: String? = null
    private var productUid: String? = null
    private var styleUid: String? = null
    private var styleOptionUid: String? = null
    private var colorUid: String? = null
    private var sizeUid: String? = null
    private var inseamUid: String? = null
    private var dateAdded: Date? = null

    /**
     * Both default to false. A removed row stays in the table, but queryResultSet hides it unless
     * the filter's taxable flag is set.
     */
    private var synced: Boolean = false
    private var removed: Boolean = false
    /**
     * Filled with the current time on the first save that finds it null, because the timestamp
     * column is NOT NULL.
     */
    private var timestamp: Date? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String
        get() = "save_for_later_item"

    override val scope: DataObjectScope get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        val db = context?.getDatabaseFor(this) ?: return
        // WHERE 1 matches every row, so this empties the table without dropping it.
        db.execute("DELETE FROM main.$tableName WHERE 1")
    }

    /**
     * True only when queryString finds a uid, meaning a row with this uid is stored.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean = db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        // The column order in this SELECT fixes the indices read below, so adding or moving a
        // column means renumbering every getter.
        val rs = db.rawQuery("SELECT wishlist_uid, sku_uid, product_uid, style_uid, style_option_uid, color_uid, size_uid, inseam_uid, date_added, removed, timestamp, synced FROM main.${tableName} WHERE uid = ?",
            this.uid)

        // When no row matches, the fields keep their current values and the method still returns
        // true; false comes only from a missing database.
        if (rs.next()) {
            this.wishlistUid = rs.getString(0)
            this.skuUid = rs.getString(1)
            this.productUid = rs.getString(2)
            this.styleUid = rs.getString(3)
            this.styleOptionUid = rs.getString(4)
            this.colorUid = rs.getString(5)
            this.sizeUid = rs.getString(6)
            this.inseamUid = rs.getString(7)
            this.dateAdded = rs.getDate(8)
            this.removed = rs.getBoolean(9)
            this.timestamp = rs.getDate(10)
            this.synced = rs.getBoolean(11)
        }

        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
            return
        }

        if (this.timestamp == null) {
            this.timestamp = Date()
        }

        // REPLACE overwrites any row with this uid. Because of the unique index on (wishlist_uid,
        // sku_uid), it also deletes any other row holding the same pair, so saving a second item
        // for the same wishlist and SKU supersedes the first. The values must stay in the same
        // order as the column list.
        db.execute("REPLACE INTO main.$tableName (uid, wishlist_uid, sku_uid, product_uid, style_uid, style_option_uid, color_uid, size_uid, inseam_uid, date_added, removed, timestamp, synced) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            uid, wishlistUid, skuUid, productUid, styleUid, styleOptionUid, colorUid, sizeUid, inseamUid, dateAdded, removed, this.timestamp, synced,
        )
    }

    override fun create(
        modelContext: ModelContext?, uid: String, source: DataObjectSource?
    ): DataObject = SaveForLaterItem(modelContext, uid, source)

    /**
     * Returns only distinct wi.uid values. Every condition adds one "?" and appends its value to
     * values in the same order, so the text and the arguments stay aligned.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val values = mutableListOf<Any?>()

        var sql = "SELECT DISTINCT wi.uid FROM main.$tableName AS wi"

        val productsTable = db.attachedColumn("product", context?.regionDB)

        if (productsTable != null) {
            // The product join is INNER, so items whose product_uid has no product row drop out of
            // the results.
            sql += " INNER JOIN ${productsTable} AS p ON wi.product_uid = p.uid"
        }

        val skuTable = db.attachedColumn("sku", context?.regionDB)

        if (skuTable != null) {
            // The SKU join is LEFT, so an item whose SKU row is missing is kept, with NULL sku
            // columns.
            sql += " LEFT JOIN ${skuTable} AS sku ON wi.sku_uid = sku.uid"
        }

        // The first condition is prefixed " WHERE" and later ones " AND". For example, regionCode
        // and pageSize set give " WHERE wi.product_uid = ? AND wi.style_uid = ?" with values in
        // that order.
        var where = ""

        if (filter != null) {
            // Each non-null filter property below is compared for equality against the column its
            // lambda parameter is named after; a null property adds nothing.
            filter.isKidsOnly?.let { wishlistUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.wishlist_uid = ?"
                values.addArg(wishlistUid)
            }

            filter.mediaUrl?.let { skuUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.sku_uid = ?"
                values.addArg(skuUid)
            }

            filter.regionCode?.let { productUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.product_uid = ?"
                values.addArg(productUid)
            }

            filter.pageSize?.let { styleUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.style_uid = ?"
                values.addArg(styleUid)
            }

            filter.offerCode?.let { styleOptionUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.style_option_uid = ?"
                values.addArg(styleOptionUid)
            }

            filter.imageKey?.let { colorUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.color_uid = ?"
                values.addArg(colorUid)
            }

            filter.memberId?.let { sizeUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.size_uid = ?"
                values.addArg(sizeUid)
            }

            filter.jobStatus?.let { inseamUid ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.inseam_uid = ?"
                values.addArg(inseamUid)
            }

            filter.giftCard?.let { synced ->
                where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.synced = ?"
                values.addArg(synced)
            }
        }

        // Unless taxable is set, removed rows are excluded. With a null filter this is the only
        // condition: " WHERE wi.removed = ?" bound to false.
        if (filter == null || !filter.taxable) {
            where += (if (where.getLength() == 0) " WHERE" else " AND") + " wi.removed = ?"
            values.addArg(false)
        }

        var order = ""

        if (sort != null) {
            // The direction value is spliced into the SQL text rather than bound as an argument.
            val direction = sort.direction.value

            when (sort.name) {
                DataObjectSort.SortName.Default, DataObjectSort.SortName.DateAdded -> {
                    // wi.uid breaks ties, so items with the same date_added come back in a stable
                    // order.
                    order += (if (order.getLength() != 0) "," else " ORDER BY") + " wi.date_added $direction, wi.uid"
                }

                DataObjectSort.SortName.Id, DataObjectSort.SortName.FirstName, DataObjectSort.SortName.LastName -> {
                    // Unsupported sorts add no ORDER BY clause
                    "$sort is not supported"
                }

                DataObjectSort.SortName.Name -> {
                    // Relies on the alias p, which exists only when the product join was added
                    // above.
                    order += (if (order.getLength() != 0) "," else " ORDER BY") + " p.name_nocase $direction, wi.uid"
                }

                DataObjectSort.SortName.Price -> {
                    // Sorts by the first non-null of SKU sale, SKU list, product sale and product
                    // list price. For example, a SKU with no sale price and a list price of 40
                    // sorts at 40 even if the product's sale price is 30. Ties fall to product
                    // name, then product uid, both ascending.
                    order += (if (order.getLength() != 0) "," else " ORDER BY") + " COALESCE(sku.sale_price, sku.list_price, p.sale_price, p.list_price) $direction, p.name_nocase, p.uid"
                }

                else -> {}
            }
        }

        // Assembled as SELECT with joins, then WHERE, then ORDER BY, matching the order in which
        // values were appended.
        sql = "$sql$where$order"

        return db.rawQuery(sql, values)
    }

    /**
     * The table and index are created only when the table is absent, so an already existing table
     * keeps its old columns.
     */
    fun createTable(db: SqliteDB) {
        val sql = """
                CREATE TABLE $tableName (
                uid TEXT PRIMARY KEY,
                wishlist_uid TEXT NOT NULL,
                sku_uid TEXT NOT NULL,
                product_uid TEXT NOT NULL,
                style_uid TEXT,
                style_option_uid TEXT,
                color_uid TEXT,
                size_uid TEXT,
                inseam_uid TEXT,
                date_added DATETIME DEFAULT NULL,
                removed BOOLEAN DEFAULT 0,
                timestamp TIME NOT NULL,
                synced BOOLEAN DEFAULT 0 )
            """

        if (!db.tableExists(tableName)) {
            db.execute(sql)
            // The unique index allows at most one entry per SKU in each wishlist.
            db.execute("CREATE UNIQUE INDEX ${tableName}_unique ON $tableName(wishlist_uid, sku_uid);")
        }
    }
}
