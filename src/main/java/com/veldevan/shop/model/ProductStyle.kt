/*
 * Represents one product style row, loading its four text columns lazily and writing them back to
 * the local regional database. queryResultSet unions one SELECT per source, querying Static as
 * main and Local through an attached alias, and gathers placeholder arguments in subquery order.
 * hydrate fills the private fields, the getters read them after ensureHydrated, and saveOrDelete
 * writes those same fields. Feature and fabric lists are fetched once and kept.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.joinToString
import java.util.concurrent.Semaphore

class ProductStyle : DataObject {
    private var wwmt: String? = null
    private var wwmtImageUrl: String? = null
    private var fabricPillText: String? = null
    private var productTier: String? = null
    private var cachedFeatures: List<ProductFeature>? = null
    private var cachedFabrics: List<ProductFabric>? = null

    private val semaphore = Semaphore(1)

    /**
     * Queried on first access with this style's uid placed in the filter's pageSize; later reads
     * return the same list, which nothing in this class clears.
     */
    val features: List<ProductFeature>
        get() {
            if (cachedFeatures == null) {
                val filter = DataObjectFilter()
                filter.pageSize = uid
                cachedFeatures = ProductFeature(this).findAll<ProductFeature>(filter)
            }
            return cachedFeatures!!
        }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    override fun create(
        context: ModelContext?,
        uid: String,
        source: DataObjectSource?,
    ): DataObject {
        return ProductStyle(context, uid, source)
    }

    override val tableName: String
        get() = "product_style"

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    /**
     * queryResultSet treats the first entry as the main database and attaches the rest, so the
     * order matters.
     */
    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Static, DataObjectSource.Local)

    /**
     * True for any non-null stored tier, even an empty string.
     */
    val hasProductTier: Boolean
        get() {
            ensureHydrated()
            return productTier != null
        }

    constructor(contextBearer: DataObject?) : super(contextBearer)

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
        // If the Static database is unavailable the result is empty, because Local is never
        // queried on its own.
        val source = sources.firstOrNull()
        val db = context?.getDatabase(source, scope)
        if (source != null && db != null) {
            val args = mutableListOf<Any?>()
            val sortDir: String
            var orderBy = ""
            var cols2 = ""
            if (sort != null) {
                sortDir = sort.direction.value
                when (sort.name) {
                    // ps.uid becomes column 2 and the whole UNION is ordered by that position, so
                    // CreatedAt sorts by uid.
                    DataObjectSort.SortName.CreatedAt -> {
                        cols2 = ", ps.uid"
                        orderBy += " ORDER BY 2 $sortDir"
                    }
                    // unsupported sort: the message is built but not logged
                    else -> "$sort is not supported"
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
                    // A source that cannot be found or attached is skipped, which leaves fewer
                    // branches in the UNION.
                    if (attachDB == null || !db.attach(attachDB)) {
                        return@forEach
                    }
                    schema = attachDB.alias
                }
                val q = "SELECT uid$cols2 FROM $schema.$tableName AS ps"
                // Inner join: styles without a product_sku row are never returned.
                val join = " JOIN $schema.product_sku AS psku ON ps.uid = psku.product_style_uid"
                var cond = ""

                // Arguments are added for each branch. With both sources, regionCode P1 and
                // mediaUrl S1, args is [P1, S1, P1, S1], which matches the placeholders left to
                // right.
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
                queries += q + join + cond
            }
            val sql = queries.joinToString(" UNION ") + orderBy
            return db.query(sql, args)
        }
        return SqliteResultSet()
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        // Columns missing from an older table are read as NULL literals. This keeps four columns,
        // so indexes 0 to 3 below stay valid.
        val colWwmtImageUrl =
            if (db.hasColumn("wwmt_image_url", tableName)) "wwmt_image_url" else "NULL"
        val colFabricPillText =
            if (db.hasColumn("fabric_pill_text", tableName)) "fabric_pill_text" else "NULL"
        val colProductTier =
            if (db.hasColumn("product_tier", tableName)) "product_tier" else "NULL"

        val rs = db.query(
            "SELECT wwmt, " +
                colWwmtImageUrl + ", " +
                colFabricPillText + ", " +
                colProductTier + " FROM main." + tableName + " WHERE uid = ?", uid
        )

        // With no matching row the fields keep their values and true is still returned; false
        // means no database was found.
        if (rs.next()) {
            wwmt = rs.getString(0)
            wwmtImageUrl = rs.getString(1)
            fabricPillText = rs.getString(2)
            productTier = rs.getString(3)
        }
        rs.close()
        return true
    }

    fun getWwmt(): String? {
        ensureHydrated()
        return wwmt
    }

    fun getWwmtImageUrl(): String? {
        ensureHydrated()
        return wwmtImageUrl
    }

    fun isTier4(): Boolean {
        ensureHydrated()
        return productTier == "tier4"
    }

    fun createTable(db: SqliteDB) {
        // IF NOT EXISTS leaves an existing table as it is, so that table may lack the optional
        // columns that hydrate checks for.
        db.execute("""
        CREATE TABLE IF NOT EXISTS $tableName (
            uid TEXT PRIMARY KEY NOT NULL,
            wwmt TEXT,
            wwmt_image_url TEXT DEFAULT NULL,
            fabric_pill_text TEXT DEFAULT NULL,
            product_tier TEXT DEFAULT NULL
        )
        """)
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = context?.getDatabase(DataObjectSource.Local, DataObjectScope.Region) ?: return

        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", this.uid)
        } else {
            // REPLACE overwrites the whole row keyed by uid with the current fields, bound in
            // column order; only the Local regional database is written.
            var sql = "REPLACE INTO main.$tableName (uid, wwmt, wwmt_image_url, fabric_pill_text, product_tier) VALUES (" +
                "?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ", ?" +
                ")"
            val col = mutableListOf<Any?>()
            col.addToList(uid)
            col.addToList(wwmt)
            col.addToList(wwmtImageUrl)
            col.addToList(fabricPillText)
            col.addToList(productTier)
            db.execute(sql, col)
        }
    }

    /**
     * Cached like features, with the uid again passed in pageSize.
     */
    fun getFabrics(): List<ProductFabric> {
        if (cachedFabrics == null) {
            val filter = DataObjectFilter()
            filter.pageSize = uid
            cachedFabrics = ProductFabric(this).findAll<ProductFabric>(filter)
        }
        return cachedFabrics!!
    }
}
