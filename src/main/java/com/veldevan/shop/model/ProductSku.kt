/*
 * Maps rows of the product_sku SQLite table, keyed by a product uid and sku uid pair, to model
 * objects that link a product to its color, size, style, style color, inseam and url. An object's
 * uid is the two keys joined with ":::"; loadSku and findSku set the two key fields, hydrate reads
 * every other field from the table, and each getter calls ensureHydrated before returning a field.
 * queryResultSet builds one SELECT per source database, attaching non-primary ones to the Static
 * database, unions them, and hands the rows to queryList or queryMap, which turn each row into an
 * instance through loadSku. Writes go only to the Local database, as a REPLACE or a keyed DELETE.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.util.joinToString
import com.veldevan.shop.util.splitBy
import java.util.concurrent.Semaphore

class ProductSku : DataObject {
    /**
     * Set only by loadSku or findSku, never by hydrate, so getProduct and the insert in
     * saveOrDelete depend on the instance having come through one of those two methods.
     */
    private var productUid: String? = null
    private var skuUid: String? = null
    /**
     * This field and the four after it, plus url, are filled by hydrate from the row matching the
     * uid pair; they stay null if no row matched.
     */
    private var colorUid: String? = null
    private var inseamUid: String? = null
    private var sizeUid: String? = null
    private var styleUid: String? = null
    private var styleColorUid: String? = null
    private var url: String? = null
    /**
     * One permit per instance, so the key-field writes in loadSku and findSku on the same instance
     * are serialized when model update semaphores are enabled.
     */
    private val lock = Semaphore(1)

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(
        context,
        uid,
        source
    )

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String
        get() = "product_sku"

    override val scope: com.veldevan.shop.model.DataObjectScope
        get() = DataObjectScope.Region

    /**
     * Checks only the database passed in, not every source. A uid that splitBy does not break into
     * exactly two parts returns false, and it is logged unless it is empty.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        val parts = uid.splitBy(":::")
        val productUid = parts.firstOrNull()
        val skuUid = parts.lastOrNull()
        val size = parts.size
        if (size == 2 && productUid != null && skuUid != null) {
            val existsString = db.queryString(
                "SELECT sku_uid FROM main." + tableName + " WHERE product_uid = ? AND sku_uid = ?",
                productUid,
                skuUid
            )
            return existsString != null
        } else if (uid.isNotEmpty()) {
            Logger.error("Unexpected UID: $uid")
        }
        return false
    }

    override fun hydrate(): Boolean {
        // Without a context there is no database to read from, so hydration reports failure.
        val db = context?.getDatabaseFor(this) ?: return false

        val parts = uid.splitBy(":::")
        val productUid = parts.firstOrNull()
        val skuUid = parts.lastOrNull()
        val size = parts.size
        if (size == 2 && productUid != null && skuUid != null) {
            // Selects a literal NULL when the table lacks product_inseam_uid, so the result still
            // has six columns and index 5 always lines up with inseamUid.
            val productInseamUidColumn =
                if (db.hasColumn("product_inseam_uid", tableName)) "product_inseam_uid" else "NULL"
            val rs = db.query(
                "SELECT product_color_uid, product_size_uid, product_style_uid, product_style_color_uid, url, " +
                        productInseamUidColumn +
                        " FROM main." +
                        tableName +
                        " WHERE product_uid = ? AND sku_uid = ?",
                productUid,
                skuUid
            )
            // Only the first row is read; the primary key (product_uid, sku_uid) allows at most
            // one.
            if (rs.next()) {
                this.colorUid = rs.getString(0)
                this.sizeUid = rs.getString(1)
                this.styleUid = rs.getString(2)
                this.styleColorUid = rs.getString(3)
                this.url = rs.getString(4)
                this.inseamUid = rs.getString(5)
            }
            rs.close()
            // Returns true whenever the uid is well formed, even if no row matched, in which case
            // the fields keep their previous values.
            return true
        } else if (uid.isNotEmpty()) {
            Logger.error("Unexpected UID: $uid")
        }

        return false
    }

    override fun saveOrDelete(isDelete: Boolean) {
        // Hydrating first means a REPLACE writes back the stored column values instead of nulls
        // for fields that were never loaded.
        ensureHydrated()

        // Writes always target the Local source, whichever source the object was read from.
        val db = context?.getDatabase(
            DataObjectSource.Local,
            scope
        ) ?: return

        if (isDelete) {
            val parts = uid.splitBy(":::")
            val productUid = parts.firstOrNull()
            val skuUid = parts.lastOrNull()
            if (parts.size == 2 && productUid != null && skuUid != null) {
                db.execute(
                    "DELETE FROM main." + tableName + " WHERE product_uid = ? AND sku_uid = ?",
                    productUid,
                    skuUid
                )
            } else if (uid.isNotEmpty()) {
                Logger.error("Unexpected UID: $uid")
            }
        } else {
            // REPLACE inserts the row or overwrites the one with the same (product_uid, sku_uid)
            // primary key. The values are added in the same order as the column list, so changing
            // one list means changing the other.
            db.execute(
                "REPLACE INTO main." + tableName + " (product_uid" +
                        ", product_color_uid" +
                        ", product_size_uid" +
                        ", product_style_uid" +
                        ", product_style_color_uid" +
                        ", sku_uid" +
                        ", url" +
                        ", product_inseam_uid" +
                        ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                java.util.ArrayList<Any?>().apply {
                    addToList(this, this@ProductSku.productUid)
                    addToList(this, this@ProductSku.colorUid)
                    addToList(this, this@ProductSku.sizeUid)
                    addToList(this, this@ProductSku.styleUid)
                    addToList(this, this@ProductSku.styleColorUid)
                    addToList(this, this@ProductSku.skuUid)
                    addToList(this, this@ProductSku.url)
                    addToList(this, this@ProductSku.inseamUid)
                }
            )
        }
    }

    /**
     * The order matters: queryResultSet treats the first entry, Static, as the primary database
     * and attaches Local to it.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static, DataObjectSource.Local)

    /**
     * Factory used by the shared lookup helpers to build an instance for a given uid and source.
     */
    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductSku(context, uid, source)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : DataObject> queryList(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): ArrayList<T> {
        val rs = queryResultSet(filter, sort)
        val list = ArrayList<T>()
        try {
            while (rs.next()) {
                // With more than one source the rows carry a _source column; with a single source
                // this stays -1 and each item gets a null source.
                val sourceColumn = if (sources.size > 1) rs.getColumnIndex("_source") else -1
                val productUid = rs.getString(0)
                val skuUid = rs.getString(1)
                // Rows with a null product uid or sku uid are skipped, since no uid can be built
                // from them.
                if (productUid != null && skuUid != null) {
                    val source =
                        if (sourceColumn == -1) null else DataObjectSource.fromValue(rs.getString(sourceColumn))
                    // UNION only merges identical rows, and the _source value differs per
                    // database, so a pair present in both Static and Local yields two rows here
                    // and two entries in the list.
                    addToList(list, loadSku(productUid, skuUid, source) as T)
                }
            }
        } finally {
            rs.close()
        }
        return list
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : DataObject> queryMap(filter: DataObjectFilter?): HashMap<String, T> {
        val rs = queryResultSet(filter, null)
        val map = HashMap<String, T>()
        try {
            val sourceColumn = if (sources.size > 1) rs.getColumnIndex("_source") else -1
            while (rs.next()) {
                val productUid = rs.getString(0)
                val skuUid = rs.getString(1)
                if (productUid != null && skuUid != null) {
                    val source =
                        if (sourceColumn == -1) null else DataObjectSource.fromValue(rs.getString(sourceColumn))
                    val item = loadSku(productUid, skuUid, source)
                    // Keyed by the joined uid, so when a pair comes back from both sources the row
                    // read last wins.
                    map[item.uid] = item as T
                }
            }
        } finally {
            rs.close()
        }
        return map
    }

    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        // Forced to Region regardless of the instance's scope override, so every source database
        // is opened at region scope.
        val scope = DataObjectScope.Region
        val primarySource = sources.firstOrNull()
            ?: return SqliteResultSet()
        // With no primary database the caller gets an empty result set rather than an error.
        val primaryDB = context?.getDatabase(primarySource, scope) ?: return SqliteResultSet()
        val params: MutableList<Any?> = ArrayList()

        if (sort != null && sort.name != DataObjectSort.SortName.Default) {
            // other sort orders are ignored
            "$sort is not supported"
        }
        val queries: MutableList<String> = ArrayList()

        // Each source contributes one SELECT and appends its own parameters in placeholder order,
        // so the single flat params list lines up with the joined UNION query.
        for (source in sources) {
            val db: String
            // Sources other than the primary one are queried through their attach alias; a source
            // that cannot be attached is dropped from the union.
            if (primarySource !== source) {
                val attachDB = context?.getDatabase(source, scope)
                if (attachDB != null && primaryDB.attach(attachDB)) {
                    db = attachDB.alias
                } else {
                    continue  // can't attach and use this database
                }
            } else {
                db = "main"
            }
            val query =
                "SELECT DISTINCT ps.product_uid," +
                        " ps.sku_uid, " +
                        " ? as _source" +
                        " FROM " +
                        db +
                        "." +
                        tableName +
                        " AS ps"

            // The first placeholder of every subquery is the "? as _source" column, so the source
            // value is added before any filter value.
            addToList(params, source.value)
            val where = StringBuilder("")
            val join = StringBuilder("")
            // Each filter value that is present adds one equality test on a product_sku column and
            // one parameter; for example, regionCode "p1" and imageKey "c2" give " WHERE
            // ps.product_uid = ? AND ps.product_color_uid = ?" with params [source, "p1", "c2"].
            val productUidFilter = filter?.regionCode
            if (productUidFilter != null) {
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" ps.product_uid = ?")
                addToList(params, productUidFilter)
            }
            val colorUidFilter = filter?.imageKey
            if (colorUidFilter != null) {
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" ps.product_color_uid = ?")
                addToList(params, colorUidFilter)
            }
            val inseamUidFilter = filter?.jobStatus
            if (inseamUidFilter != null) {
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" ps.product_inseam_uid = ?")
                addToList(params, inseamUidFilter)
            }
            val sizeUidFilter = filter?.memberId
            if (sizeUidFilter != null) {
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" ps.product_size_uid = ?")
                addToList(params, sizeUidFilter)
            }
            val styleUidFilter = filter?.pageSize
            if (styleUidFilter != null) {
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" ps.product_style_uid = ?")
                addToList(params, styleUidFilter)
            }
            val styleColorUidFilter = filter?.networkName
            if (styleColorUidFilter != null) {
                where.append(if (where.length == 0) " WHERE" else " AND")
                where.append(" ps.product_style_color_uid = ?")
                addToList(params, styleColorUidFilter)
            }
            val storeInventoryMode = filter?.inventoryMode
            if (storeInventoryMode != null) {
                // modes are grouped by their position in StoreInventoryMode
                when (storeInventoryMode.ordinal) {
                    0, 4, 5 -> {
                        val inventoryTable =
                            if (Config.instance.isEisStoreInventoryEnabled) "sku_store_inventory"
                            else "store_sku_inventory"

                        val inventoryTableColumn =
                            if (Config.instance.isEisStoreInventoryEnabled) "uid" else "sku_uid"

                        // When the inventory table cannot be resolved the whole query returns an
                        // empty result set, not just this subquery.
                        val storeInventoryTable =
                            primaryDB.attachedColumn(inventoryTable, context?.storeDB)
                                ?: return SqliteResultSet()

                        // This join adds no parameter, so the params order set by the where clause
                        // is unaffected.
                        join.append(" JOIN ")
                            .append(storeInventoryTable)
                            .append(" AS ssi ON ssi.")
                            .append(inventoryTableColumn)
                            .append(" = ps.sku_uid")

                        where.append(if (where.length > 0) " AND" else " WHERE")
                        where.append(" ssi.quantity > 0")
                    }

                    1 -> {
                        if (Config.instance.isSfccEnabled) {
                            // The sku table is joined from the same database as this subquery's
                            // product_sku table.
                            join.append(" JOIN ")
                                .append(db)
                                .append(".sku AS sku")
                                .append(" ON ps.sku_uid = sku.uid")
                            where.append(if (where.length > 0) " AND " else " WHERE ")
                            where.append(" sku.is_out_of_stock_online = 0")
                        } else {
                            val eisEcommBopisInventoryEnabled = Config.instance.isEisEcommBopisInventoryEnabled
                            val inventoryTable = if (eisEcommBopisInventoryEnabled)
                                SkuOnlineInventory.getQualifiedTableName(primaryDB, this.context)
                            else
                                primaryDB.attachedColumn(
                                    "sku_online_inventory",
                                    context?.regionDB
                                )

                            val reservedStoreInventoryTable = primaryDB.attachedColumn(
                                if (eisEcommBopisInventoryEnabled)
                                    "bopis_sku_store_inventory"
                                else
                                    "sku_store_inventory",
                                context?.localRegionDB
                            )
                            val selectedStoreId = SelectedStoreService.getInstance().storeId
                            // The online filter is applied only when both inventory tables resolve
                            // and a store is selected; otherwise this subquery keeps every row
                            // that passed the other filters.
                            if (inventoryTable != null && reservedStoreInventoryTable != null && selectedStoreId != null) {
                                where.append(if (where.length > 0) " AND " else " WHERE ")
                                where.append(
                                    "\n                                             (\n                                                 ps.sku_uid IN (\n                                                      SELECT DISTINCT(ps.sku_uid) FROM "
                                            + db
                                            + ".product_sku AS ps\n                                                      JOIN "
                                            + reservedStoreInventoryTable
                                            + " AS bssi ON bssi.sku_uid = ps.sku_uid\n                                                      WHERE bssi.quantity > 0\n                                                      AND bssi.store_uid != ?\n                                                 ) OR ps.sku_uid IN (\n                                                      SELECT DISTINCT(ps.sku_uid) FROM "
                                            + db
                                            + ".product_sku AS ps\n                                                      INNER JOIN "
                                            + inventoryTable
                                            + " AS soi ON soi.uid = ps.sku_uid\n                                                      WHERE soi.quantity > 0\n                                                 )\n                                             )\n                                "
                                )
                                // The only placeholder in the block above is the store_uid
                                // comparison, and it comes after every filter placeholder, so
                                // appending the store id last keeps the order.
                                addToList(params, selectedStoreId)
                            }
                        }
                    }

                    else -> {}
                }
            }
            // The join text goes between FROM and WHERE, so a subquery reads SELECT ... FROM
            // db.product_sku AS ps JOIN ... WHERE ....
            addToList(queries, query + join.toString() + where)
        }
        // The outer SELECT keeps the uid pair in columns 0 and 1, followed by _source.
        return primaryDB.query(
            "SELECT product_uid, sku_uid, _source FROM (" + queries.joinToString(" UNION ") + ")",
            params
        )
    }

    /**
     * Builds the joined uid, so loadSku("p1", "s1") looks up or creates the instance with uid
     * "p1:::s1" and then stores the two keys on it.
     */
    fun loadSku(productUid: String, skuUid: String, source: DataObjectSource?): ProductSku {
        val sku: ProductSku = getOrCreate(this, productUid + ":::" + skuUid, source)

        // The flag is read once so acquire and release always come in pairs.
        val semaphore = Config.instance.isModelUpdateSemaphoresEnabled

        if (semaphore) {
            sku.lock.acquire()
        }

        sku.productUid = productUid
        sku.skuUid = skuUid

        if (semaphore) {
            sku.lock.release()
        }

        return sku
    }

    /**
     * Like loadSku, but it creates nothing, returning null when no instance is found for the
     * joined uid.
     */
    fun findSku(productUid: String, skuUid: String): ProductSku? {
        val item: ProductSku = findByUid(this, productUid + ":::" + skuUid)
            ?: return null

        val semaphore = Config.instance.isModelUpdateSemaphoresEnabled
        if (semaphore) {
            item.lock.acquire()
        }

        item.productUid = productUid
        item.skuUid = skuUid

        if (semaphore) {
            item.lock.release()
        }

        return item
    }

    fun getColorUid(): String? {
        ensureHydrated()
        return colorUid
    }

    fun getSizeUid(): String? {
        ensureHydrated()
        return sizeUid
    }

    fun getStyleColorUid(): String? {
        ensureHydrated()
        return styleColorUid
    }

    fun getProduct(): Product? {
        // The blank Product only carries this object's context into findByUid; ensureHydrated is
        // called before reading the uid field, as in the other related-object getters.
        val ret = Product(this)
        ensureHydrated()
        // productUid is not read by hydrate, so this lookup depends on the key having been set by
        // loadSku or findSku.
        return findByUid(ret, productUid)
    }

    fun getColor(): ProductColor? {
        val ret = ProductColor(this)
        ensureHydrated()
        return findByUid(ret, colorUid)
    }

    fun getSize(): ProductSize? {
        val ret = ProductSize(this)
        ensureHydrated()
        return findByUid(ret, sizeUid)
    }

    fun getStyle(): ProductStyle? {
        val ret = ProductStyle(this)
        ensureHydrated()
        return findByUid(ret, styleUid)
    }

    fun getSku(): Sku? {
        val ret = Sku(this)
        ensureHydrated()
        // Like getProduct, this depends on skuUid having been set by loadSku or findSku rather
        // than by hydrate.
        return findByUid(ret, skuUid)
    }

    fun getUrl(): String? {
        ensureHydrated()
        return url
    }

    /**
     * IF NOT EXISTS lets this run against a database that already has the table. Every column but
     * product_inseam_uid is NOT NULL, so a REPLACE from saveOrDelete with a null color, size,
     * style, style color, sku or url fails the constraint.
     */
    fun createTable(db: SqliteDB) {
        db.execute(
            "\n" +
                    "        CREATE TABLE IF NOT EXISTS " + "product_sku" + " (\n" +
                    "            product_uid TEXT NOT NULL REFERENCES product(uid),\n" + "            product_color_uid TEXT NOT NULL REFERENCES product_color(uid),\n" + "            product_size_uid TEXT NOT NULL REFERENCES product_size(uid),\n" + "            product_style_uid TEXT NOT NULL REFERENCES product_style(uid),\n" + "            product_style_color_uid TEXT NOT NULL REFERENCES product_style_color(uid),\n" +
                    "            sku_uid TEXT NOT NULL REFERENCES sku(uid),\n" +
                    "            url TEXT NOT NULL,\n" +
                    "            product_inseam_uid TEXT DEFAULT NULL,\n" +
                    "            PRIMARY KEY(product_uid,sku_uid)\n" +
                    "        )\n" +
                    "        "
        )
        // Each index covers one foreign key column that queryResultSet can filter on;
        // product_inseam_uid has no index.
        for (index in listOf(
            "CREATE INDEX IF NOT EXISTS product_sku_color ON " + "product_sku" + "(product_color_uid)",
            "CREATE INDEX IF NOT EXISTS product_sku_size ON " + "product_sku" + "(product_size_uid)",
            "CREATE INDEX IF NOT EXISTS product_sku_style ON " + "product_sku" + "(product_style_uid)",
            "CREATE INDEX IF NOT EXISTS product_sku_style_color ON " + "product_sku" + "(product_style_color_uid)"
        )) {
            db.execute(index)
        }
    }
}
