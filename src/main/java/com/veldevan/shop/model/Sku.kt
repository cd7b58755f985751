/*
 * Models a stock-keeping unit whose prices and stock flags are read from the sku table of the
 * region-scoped database and written back to the local one. The getters call hydrateIfNeeded
 * before reading a field, so hydrate runs before values are used. saveOrDelete also calls it
 * first, so the REPLACE row is built from loaded fields. queryResultSet builds one SELECT per
 * source, attaches the later databases to the first, and unions them into distinct sku uids,
 * optionally ordered by effective price. The product helpers look up the ProductSku row that links
 * a product to this sku.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Currency
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString
import java.util.Date
import java.util.concurrent.Semaphore

class Sku : DataObject {
    /**
     * Null until hydrate reads a matching row.
     */
    private var listPrice: Currency? = null
    private var salePrice: Currency? = null
    private var onSale: Boolean? = null
    /**
     * Holds the negation of the is_out_of_stock_online column; saveOrDelete negates it back when
     * writing.
     */
    private var inStockOnline: Boolean? = null
    private var hazmat: Boolean? = null
    /**
     * Assigned only by hydrate when isEisEcommBopisInventoryEnabled is on; in that mode
     * hasBopisInventory reads it instead of inStockOnline.
     */
    private var hasOnlineInventory: Boolean? = null

    init {
        Semaphore(1)
    }

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(
        modelContext,
        uid,
        source
    )

    constructor(contextBearer: DataObject?) : super(contextBearer)

    public override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    /**
     * Order matters: queryResultSet runs its query on the first source's database, addresses that
     * database's tables as main, and attaches the later sources to it.
     */
    public override val sources: List<DataObjectSource> get() {
        return listOf(
            DataObjectSource.Static,
            DataObjectSource.Local
        )
    }

    public override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return Sku(context, uid, source)
    }

    override val tableName get() = "sku"

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.sku WHERE uid = ?", uid) != null
    }

    /**
     * Returns false only when no database is available; with no matching row the fields keep their
     * previous values and it still returns true.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        // Older sku tables may lack hazmat or orphan, so literal NULL is selected in their place,
        // which keeps column positions 4 and 5 fixed for the reads below.
        val hazmatColumn = if (db.hasColumn("hazmat", "sku")) "hazmat" else "NULL"
        val orphanColumn = if (db.hasColumn("orphan", "sku")) "orphan" else "NULL"
        val rs = db.query(
            "SELECT list_price, sale_price, on_sale, is_out_of_stock_online, $hazmatColumn, $orphanColumn FROM main.sku WHERE uid = ?",
            uid
        )
        if (rs.next()) {
            listPrice = rs.getCurrency(0)
            salePrice = rs.getCurrency(1)
            onSale = rs.getBoolean(2)
            // The column stores out-of-stock, so it is inverted here: a stored 1 gives
            // inStockOnline = false.
            inStockOnline = !rs.getBoolean(3)
            hazmat = rs.getBoolean(4)
            rs.getBoolean(5)
        }
        rs.close()

        if (Config.instance.isEisEcommBopisInventoryEnabled) {
            // Cleared first, so a missing regionDB leaves it null, which hasBopisInventory reports
            // as false.
            hasOnlineInventory = null

            context?.regionDB?.apply {
                // Any quantity above zero counts as inventory: 3 gives true and 0 gives false.
                hasOnlineInventory = queryInt("SELECT quantity FROM main.sku_online_inventory WHERE uid = ?", uid) > 0
            }
        }

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // The REPLACE below overwrites all six columns of the row, so fields are loaded before it
        // runs.
        hydrateIfNeeded()

        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return
        if (delete) {
            db.execute("DELETE FROM main.sku WHERE uid = ?", uid)
        } else {
            val args = mutableListOf<Any?>()
            args += uid
            args += listPrice
            args += salePrice
            args += onSale
            // Converts back to the out-of-stock column: true is written as false, while both false
            // and an unloaded null are written as true.
            args += inStockOnline != true
            args += hazmat
            db.execute(
                "REPLACE INTO main.sku (uid, list_price, sale_price, on_sale, is_out_of_stock_online, hazmat) VALUES (?, ?, ?, ?, ?, ?)",
                args
            )
        }
    }

    /**
     * Params must follow the order of the ? placeholders in the final SQL. Each union adds its
     * _source value first, then its WHERE values in clause order, and the unions are joined in
     * source order.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val scope = DataObjectScope.Region
        val firstSource = sources.firstOrNull() ?: return SqliteResultSet()
        val firstDb = context?.getDatabase(firstSource, scope) ?: return SqliteResultSet()
        val params = mutableListOf<Any?>()
        val tail = StringBuilder("")
        // Sort names outside the listed ones order by COALESCE(sale_price, list_price). A sku with
        // a NULL sale_price and a list_price of 1999 sorts at 1999, and equal prices are then
        // ordered by uid.
        val orderBy = if (sort != null) {
            val sortDir = sort.direction.value
            when (sort.name) {
                DataObjectSort.SortName.Brand,
                DataObjectSort.SortName.CreateDate,
                DataObjectSort.SortName.Default,
                DataObjectSort.SortName.Name,
                DataObjectSort.SortName.Rating -> {
                    // Only price ordering is supported; other sorts are ignored
                    "$sort is not supported"
                    Pair("", "")
                }
                else -> Pair(", COALESCE(sku.sale_price, sku.list_price) AS price, sku.uid AS uid",
                    " ORDER BY price $sortDir, uid")
            }
        } else Pair("", "")
        // The price and uid columns go into every union so the outer ORDER BY in tail can refer to
        // them.
        val unionSelect = orderBy.first
        tail.append(orderBy.second)
        val unions = mutableListOf<String?>()

        dbs@ for (source in sources) {
            val db = when {
                // The first source's tables are addressed as main because the final query runs on
                // firstDb.
                firstSource == source -> {
                    "main"
                }
                else -> {
                    val d = context?.getDatabase(source, scope) ?: continue@dbs
                    // A source whose database is missing or cannot be attached is skipped, so the
                    // result may come from fewer sources.
                    if (firstDb.attach(d) == false) continue@dbs

                    d.alias
                }
            }
            // Each union tags its rows with its source value through a bound parameter.
            var select = "SELECT DISTINCT sku.uid AS sku_uid, ? AS _source$unionSelect FROM $db.sku"
            params += source.value
            val join = StringBuilder("")
            val where = StringBuilder("")
            var isJoinProductSku = false

            // A regionCode filter switches the base table to product_sku so that the product,
            // color, size and style conditions below can use its columns. The sku join keeps sku
            // columns reachable for the price ordering and later filters.
            if (filter?.regionCode != null) {
                select = "SELECT DISTINCT ps.sku_uid, ? AS _source$unionSelect FROM $db.product_sku AS ps"

                join.append(" JOIN $db.sku AS sku ON ps.sku_uid = sku.uid")

                where.append(if (where.isEmpty()) " WHERE" else " AND")
                    .append(" ps.product_uid = ?")
                params += filter.regionCode

                filter.imageKey?.let {
                    where.append(if (where.isEmpty()) " WHERE" else " AND")
                        .append(" ps.product_color_uid = ?")
                    params += it
                }


                // Lowercased to compare against name_nocase.
                filter.handleContains?.lowercase()?.let { colorName ->
                    ProductColor(this)
                    join.append(" JOIN $db.product_color AS pcolor ON ps.product_color_uid = pcolor.uid")
                    where.append(if (where.isEmpty()) " WHERE" else " AND")
                        .append(" pcolor.name_nocase = ?")
                    params += colorName
                }

                filter.memberId?.let {
                    where.append(if (where.isEmpty()) " WHERE" else " AND")
                        .append(" ps.product_size_uid = ?")
                    params += it
                }

                filter.locale?.lowercase()?.let { sizeName ->
                    ProductSize(this)
                    join.append(" JOIN $db.product_size AS psize ON ps.product_size_uid = psize.uid")
                    where.append(if (where.isEmpty()) " WHERE" else " AND")
                        .append(" psize.name_nocase = ?")
                    params += sizeName
                }
                filter.pageSize?.let { styleUid ->
                    where.append(if (where.isEmpty()) " WHERE" else " AND")
                        .append(" ps.product_style_uid = ?")
                    params += styleUid
                }

                isJoinProductSku = true
            }
            // The WHERE/AND prefix is written before the branch, so each branch appends exactly
            // one condition.
            filter?.isEnabled?.let { isEnabled ->
                where.append(if (where.isEmpty()) " WHERE" else " AND")
                // With the flag on, the condition comes from sku_online_inventory in main, joined
                // by sku uid, and product_sku is joined in if it is not already. isEnabled true
                // keeps quantity 0 and false keeps quantity above 0. With the flag off, isEnabled
                // is matched against is_out_of_stock_online.
                if (Config.instance.isEisEcommBopisInventoryEnabled) {
                    if (!isJoinProductSku) {
                        select = "SELECT DISTINCT ps.sku_uid, ? AS _source$unionSelect FROM $db.product_sku AS ps"

                        join.append(" JOIN $db.sku AS sku ON ps.sku_uid = sku.uid")
                        isJoinProductSku = true
                    }
                    join.append(" JOIN main.sku_online_inventory AS soi ON soi.uid = sku.uid")
                    where.append(if (isEnabled) " soi.quantity = 0" else " soi.quantity > 0")
                } else {
                    where.append(" is_out_of_stock_online = ?")
                    params += isEnabled
                }
            }
            // Joins product_sku only if no earlier block did, tracked by isJoinProductSku, so the
            // ps alias is not joined twice.
            filter?.productType?.let { productType ->
                if (isJoinProductSku == false) {
                    select = "SELECT DISTINCT ps.sku_uid, ? AS _source$unionSelect FROM $db.product_sku AS ps"

                    join.append(" JOIN $db.sku AS sku ON ps.sku_uid = sku.uid")
                    isJoinProductSku = true
                }

                join.append(" JOIN $db.product AS p ON ps.product_uid = p.uid")
                where.append(if (where.isEmpty()) " WHERE" else " AND")
                // NORMAL also matches products whose type is NULL.
                if (productType == ProductType.NORMAL) {
                    where.append(" (p.product_type IS NULL OR p.product_type = ?)")
                } else {
                    where.append(" p.product_type = ?")
                }
                params += productType.value
            }
            // Wishlist items without a sku are dropped before the OR terms are built.
            filter?.wishlistItems?.let { wishlistItems ->
                val pairs: MutableList<Pair<String, String?>> = mutableListOf()

                wishlistItems.forEach { item ->
                    val sku = item.sku ?: return@forEach
                    val pid = item.productId

                    pairs += sku to pid
                }

                if (isJoinProductSku == false) {
                    select = "SELECT DISTINCT ps.sku_uid, ? AS _source$unionSelect FROM $db.product_sku AS ps"

                    join.append(" JOIN $db.sku AS sku ON ps.sku_uid = sku.uid")
                }

                ProductSize(this)
                join.append(" JOIN $db.product_size AS psize ON ps.product_size_uid = psize.uid")

                where.append(if (where.isEmpty()) " WHERE" else " AND")

                var buffer = ""
                pairs.forEach { pair ->
                    val sku = pair.first
                    val pid = pair.second

                    // An item with a productId adds a two-value term, and one without adds a
                    // single-value term. Items (A, "m") and (B, null) give (ps.product_uid = ? AND
                    // psize.name_nocase = ?) OR (ps.product_uid = ?) with params A, m, B.
                    if (pid != null) {
                        buffer += "${if (buffer.isEmpty()) " " else " OR "}(ps.product_uid = ? AND psize.name_nocase = ?)"
                        params += sku
                        params += pid
                        return@forEach
                    }
                    buffer += "${if (buffer.isEmpty()) " " else " OR "}(ps.product_uid = ?)"
                    params += sku
                }

                // An empty list matches no rows; the OR'd terms are grouped so other conditions
                // still apply to each of them.
                where.append(if (buffer.isEmpty()) " 0" else " ($buffer)")
            }

            select += join.toString() + where.toString()
            unions += select
        }

        // UNION together with DISTINCT collapses uids found in more than one source; tail appends
        // the price ORDER BY when a price sort applied.
        return firstDb.query(
            "SELECT DISTINCT sku_uid FROM (${unions.joinToString(" UNION ")})$tail",
            params
        )
    }

    /**
     * Prices are stored as INTEGER, and the flag columns default to 0 when an insert omits them.
     */
    fun createTable(db: SqliteDB) {
        db.execute(
            "\n        CREATE TABLE IF NOT EXISTS sku (" +
                "\n            uid TEXT PRIMARY KEY NOT NULL," +
                "\n            currency_symbol TEXT," +
                "\n            currency_code TEXT," +
                "\n            list_price INTEGER," +
                "\n            sale_price INTEGER," +
                "\n            on_sale BOOLEAN DEFAULT 0," +
                "\n            is_out_of_stock_online BOOLEAN DEFAULT 0," +
                "\n            hazmat BOOLEAN DEFAULT 0" +
                "\n        )\n        "
        )
    }

    fun getSkuUidForProduct(product: Product): String? {
        return ProductSku(this).findSku(product.uid, uid)?.getColorUid()
    }

    fun getColorUidForProduct(product: Product): String? {
        return ProductSku(this).findSku(product.uid, uid)?.getStyleColorUid()
    }

    fun getSizeUidForProduct(product: Product): String? {
        return ProductSku(this).findSku(product.uid, uid)?.getSizeUid()
    }

    fun getStyleForProduct(product: Product?): ProductStyle? {
        product ?: return null
        // Returns null when product is null or no ProductSku links it to this sku.
        val sku = ProductSku(this).findSku(product.uid, uid) ?: return null
        return sku.getStyle()
    }

    /**
     * Builds a filter whose networkName is the result of getColorUidForProduct, and returns every
     * ProductCare that matches it.
     */
    fun getCareList(product: Product): List<ProductCare> {
        val filter = DataObjectFilter().also {
            it.networkName = getColorUidForProduct(product)
        }
        return ProductCare(this).findAll<ProductCare>(filter)
    }

    fun getListPrice(): Currency? {
        hydrateIfNeeded()
        return listPrice
    }

    /**
     * The sale price is used only when onSale is exactly true. False or an unloaded null falls
     * back to the list price, even when a sale price is set.
     */
    fun getEffectivePrice(): Currency? {
        return if (isOnSale() == true) getSalePrice() else getListPrice()
    }

    fun getSalePrice(): Currency? {
        hydrateIfNeeded()
        return salePrice
    }

    /**
     * Returns the newest timestamp among this sku's store inventory rows in the local region
     * database; it stays null when no database is available.
     */
    fun getLatestInventoryTimestamp(): Date? {
        var latest: Date? = null
        context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region)?.let { db ->
            val rs = db.query("SELECT MAX(timestamp) FROM main.sku_store_inventory WHERE sku_uid = ?", uid)
            if (rs.next()) {
                latest = rs.getDate(0)
            }
            rs.close()
        }
        return latest
    }

    fun isHazmat(): Boolean {
        hydrateIfNeeded()
        // A null hazmat counts as false.
        return hazmat ?: false
    }

    fun isAvailableOnline(): Boolean {
        hydrateIfNeeded()
        // An online inventory record's in-stock value wins; only when there is no record, or its
        // value is null, does this fall back to hasBopisInventory.
        return SkuOnlineInventory(this).findByUid(uid)?.getInStock() ?: hasBopisInventory()
    }

    fun hasBopisInventory(): Boolean {
        hydrateIfNeeded()

        // The config flag picks which field is read, and a null from either counts as false.
        return if(Config.instance.isEisEcommBopisInventoryEnabled) {
            hasOnlineInventory
        } else {
            inStockOnline
        } ?: false
    }

    fun isOnSale(): Boolean? {
        hydrateIfNeeded()
        return onSale
    }

}
