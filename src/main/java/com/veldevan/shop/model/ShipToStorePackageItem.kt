/*
 * Stores one item of a ship-to-store package as a row in a local SQLite table keyed by uid.
 * hydrate reads the columns by position into the private fields, and saveOrDelete writes them back
 * or removes the row, calling ensureHydrated first. Prices go in as integer minor units, with the
 * currency code in its own column. queryResultSet returns only uids, filtered by package and
 * optionally sorted by name. createTable must have run on a database before any of the other
 * queries can find the table.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Currency
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet

private val itemClassName = className<ShipToStorePackageItem>()

class ShipToStorePackageItem : DataObject {
    private var shipToStorePackageUid: String? = null
    private var productUid: String? = null
    private var skuUid: String? = null
    private var quantity: Int = 0

    private var name: String? = null
    private var color: String? = null
    private var size: String? = null
    private var imageUrl: String? = null
    private var listPrice: Currency? = null
    private var discounted: Boolean? = null
    private var nonReturnable: Boolean? = null
    private var onSale: Boolean? = null
    private var salePrice: Currency? = null
    private var rawTotalPrice: Currency? = null
    private var amount: Currency? = null

    // Price columns hold bare minor-unit integers, so this column is the only record of which
    // currency they are in.
    private var currencyCode: String? = null

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(
        modelContext,
        uid,
        source
    )

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String get() {
        return "ship_to_store_package_item"
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Local)
    }

    override fun deleteAll() {
        context?.getDatabaseFor(this)?.apply {
            // WHERE 1 is always true, so every row goes; nothing happens when there is no context
            // or database.
            execute("DELETE FROM main.$tableName WHERE 1")
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // uid is the TEXT PRIMARY KEY, so at most one row matches, and any non-null result means
        // the row exists.
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // A missing database is the only case that returns false.
        val db = context?.getDatabaseFor(this) ?: return false

        val rs = db.query(
            "SELECT ship_to_store_package_uid, product_uid, sku_uid, quantity, name, color, size, image_url, list_price, discounted, " +
                "non_returnable, on_sale, sale_price, raw_total_price, amount, currency_code FROM main.$tableName WHERE uid = ?",
            uid
        )
        // Indices follow the SELECT list order, 0 for ship_to_store_package_uid through 15 for
        // currency_code, so changing that list means renumbering every read below.
        if (rs.next()) {
            shipToStorePackageUid = rs.getString(0)
            productUid = rs.getString(1)
            skuUid = rs.getString(2)
            quantity = rs.getInt(3)
            name = rs.getString(4)
            color = rs.getString(5)
            size = rs.getString(6)
            imageUrl = rs.getString(7)
            listPrice = rs.getCurrency(8)
            discounted = rs.getBoolean(9)
            nonReturnable = rs.getBoolean(10)
            onSale = rs.getBoolean(11)
            salePrice = rs.getCurrency(12)
            rawTotalPrice = rs.getCurrency(13)
            amount = rs.getCurrency(14)
            currencyCode = rs.getString(15)
        }
        rs.close()

        // This is true even when no row matched, and the fields then keep whatever values they
        // already had.
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        context?.getDatabaseFor(this)?.apply {
            if (delete) {
                val sql = "DELETE FROM main.$tableName WHERE uid = ?"
                execute(sql, uid)
            } else {
                // REPLACE INTO overwrites the whole row on a uid conflict, and the 17 placeholders
                // take the args in exactly the column order listed.
                val sql = "REPLACE INTO main.$tableName" +
                    "(uid, ship_to_store_package_uid, product_uid, sku_uid, quantity, name, color, size, image_url, list_price, discounted, non_returnable, on_sale, sale_price, raw_total_price, amount, currency_code)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                val args = ArrayList<Any?>()
                args.add(uid)
                args.add(shipToStorePackageUid)
                args.add(productUid)
                args.add(skuUid)
                args.add(quantity)
                args.add(name)
                args.add(color)
                args.add(size)
                args.add(imageUrl)
                // A Currency is stored as its minor units, and a null price stays NULL, matching
                // the column default.
                args.add(listPrice?.minorUnits)
                args.add(discounted)
                args.add(nonReturnable)
                args.add(onSale)
                args.add(salePrice?.minorUnits)
                args.add(rawTotalPrice?.minorUnits)
                args.add(amount?.minorUnits)
                args.add(currencyCode)
                execute(sql, args)
            }
        }
    }

    override fun create(model: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ShipToStorePackageItem(model, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // With no database the caller gets an empty result set instead of an error.
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args = ArrayList<Any?>()

        val sql = buildString {
            append("SELECT stspi.uid FROM main.")
            append(tableName)
            append(" AS stspi")

            // With a single optional condition this always becomes WHERE, but the prefix check
            // lets further filters join with AND.
            var where = ""
            filter?.instanceId?.let {
                where += (if (where.isEmpty()) " WHERE" else " AND") + " stspi.ship_to_store_package_uid = ?"
                args.add(it)
            }
            append(where)

            if (sort != null) {
                val key = sort.name
                val order = sort.direction.sqlValue
                // Only these two sort kinds are ordered by item name
                when (key.ordinal) {
                    0, 5 -> {
                        append(" ORDER BY stspi.name ")
                        append(order)
                        // uid breaks ties, so items with equal names come back in a stable order.
                        append(", stspi.uid")
                    }
                    else -> {
                        // An unsupported sort only logs, and the query still runs without any
                        // ORDER BY.
                        Logger.e(this@ShipToStorePackageItem, "$sort is not supported")
                    }
                }
            }
        }

        return db.query(sql, args)
    }

    // An existing table is left as it is, even if its columns differ from this definition.
    fun createTable(db: SqliteDB) {
        if (!db.tableExists(tableName)) {
            db.execute(
                "CREATE TABLE $tableName (uid TEXT PRIMARY KEY," +

                    "ship_to_store_package_uid TEXT NOT NULL," +
                    "product_uid TEXT NOT NULL," +
                    "sku_uid TEXT NOT NULL," +
                    "quantity INTEGER NOT NULL DEFAULT 0," +

                    "name TEXT DEFAULT NULL," +
                    "color TEXT DEFAULT NULL," +
                    "size TEXT DEFAULT NULL," +
                    "image_url TEXT DEFAULT NULL," +
                    "list_price INTEGER DEFAULT NULL," +
                    "discounted BOOLEAN DEFAULT 0," +
                    "non_returnable BOOLEAN DEFAULT 0," +
                    "on_sale BOOLEAN DEFAULT 0," +
                    "sale_price INTEGER DEFAULT NULL," +
                    "raw_total_price INTEGER DEFAULT NULL," +
                    "amount INTEGER DEFAULT NULL," +
                    "currency_code TEXT DEFAULT NULL);"
            )
        }
    }
}
