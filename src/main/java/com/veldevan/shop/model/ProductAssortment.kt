/*
 * Persists a product assortment row whose uid is a composite of fusion id, cid and unfiltered uid,
 * reading it lazily through ensureHydrated and writing only to the Local database. Reads span the
 * Local and Static sources: queryResultSet attaches non-first source databases and unions one
 * SELECT per source. Columns a table may lack are read as NULL so the row layout stays fixed.
 * getOrCreate and updateFields change fields under a per-object semaphore, and needsRefresh
 * combines expiry, age and pagination settings from Config.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.DateUtil
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import java.util.Date
import java.util.concurrent.Semaphore

class ProductAssortment : DataObject {

    private var fusionUid: String? = null
    private var cid: String? = null
    private var unfilteredUid: String? = null
    private var name: String? = null
    private var timestamp: Date? = null
    private var itemCount: Int? = null
    private var origin: Origin? = null
    private var nextPageUrl: String? = null
    private var expirationDate: Date? = null
    private var productCategoryUnifiedId: String? = null

    /**
     * One-permit semaphore used as a lock around field changes in getOrCreate and updateFields.
     */
    private val mutex = Semaphore(1)

    override val scope: DataObjectScope get() = DataObjectScope.Region

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Local, DataObjectSource.Static)
    }

    override val tableName: String get() = "product_assortment"

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?): super(context, uid, source)
    constructor(contextBearer: DataObject? = null): super(contextBearer)

    /**
     * Stored in the origin column by raw string and read back with ProductList as the fallback.
     */
    enum class Origin(private val rawValue: String) {
        ProductList("product_list"),
        Search("search"),
        Recommendation("recommendation");

        companion object

        fun getRawValue(): String = rawValue
    }

    /**
     * True when a ProductList assortment has a next page URL while the pagination flag in Config
     * is off, or when the data is stale and either not Static or static refresh is enabled.
     */
    val needsRefresh: Boolean get() {
        val paginated = when (ensureHydrated().run { origin } ?: Origin.ProductList) {
            Origin.ProductList -> ensureHydrated().run { nextPageUrl } != null && !Config.instance.cdpProductAssortmentPaginationEnabled

            else -> false
        }

        val validBy = ensureHydrated().run { expirationDate }

        // An expiration date, when present, alone decides staleness; otherwise age is measured
        // from the stored timestamp.
        val stale = if (validBy != null) {
            val now = Date()
            now.after(validBy)
        } else {
            val now = Date()
            val ts = ensureHydrated().run { timestamp } ?: DateUtil.epoch()
            // Age in whole seconds; example: timestamp 600 s ago and
            // productAssortmentStalenessSeconds 300 gives 600 > 300, so stale. With no timestamp
            // the age is taken from DateUtil.epoch().
            val diff = (now.time - ts.time) / 1000

            diff > Config.instance.productAssortmentStalenessSeconds
        }

        val isStatic = source == DataObjectSource.Static

        // Example: Static source, stale, static refresh disabled and no pending page gives false.
        return paginated || (stale && (!isStatic || Config.instance.isProductAssortmentStaticRefreshEnabled))
    }

    fun getCid(): String? {
        ensureHydrated()
        return cid
    }

    fun getFusionUid(): String? {
        ensureHydrated()
        return fusionUid
    }

    fun getItemCount(): Int? {
        ensureHydrated()
        return itemCount
    }

    fun getName(): String? {
        ensureHydrated()
        return name
    }

    fun getUnfilteredUid(): String? {
        ensureHydrated()
        return unfilteredUid
    }

    override fun deleteAll() {
        // Clears only the Local table, then calls remove() on product, filter, sort option and
        // product color objects built from this one.
        val db = context?.getDatabase(DataObjectSource.Local, scope) ?: return
        db.execute("DELETE FROM main.${tableName} WHERE 1")

        ProductAssortmentProduct(this).remove()
        ProductAssortmentFilter(this).remove()
        ProductAssortmentSortOption(this).remove()
        ProductAssortmentProductColor(this).remove()
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        // A database without this table answers false instead of querying a missing table.
        val tableName = if (db.tableExists(tableName)) tableName else {
            return false
        }

        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val tableName = tableName

        // Each optional column absent from the schema is replaced by a literal NULL, so the SELECT
        // always yields ten columns at fixed indices 0 to 9.
        val itemCountField = if (db.hasColumn("item_count", tableName)) "item_count" else "NULL"
        val unfilteredUidField = if (db.hasColumn("unfiltered_product_assortment_uid", tableName)) "unfiltered_product_assortment_uid" else "NULL"
        val originField = if (db.hasColumn("origin", tableName)) "origin" else "NULL"
        val nextPageUrlField = if (db.hasColumn("next_page_url", tableName)) "next_page_url" else "NULL"
        val expirationDateField = if (db.hasColumn("expiration_date", tableName)) "expiration_date" else "NULL"
        val productCategoryUnifiedId = if (db.hasColumn("product_category_unified_id", tableName)) "product_category_unified_id" else "NULL"

        db.query(
            StringBuilder()
                .apply {
                    append("SELECT fusion_uid, cid, name, timestamp, ")
                    append(itemCountField)
                    append(", ")
                    append(unfilteredUidField)
                    append(", ")
                    append(originField)
                    append(", ")
                    append(nextPageUrlField)
                    append(", ")
                    append(expirationDateField)
                    append(", ")
                    append(productCategoryUnifiedId)
                    append(" FROM main.${tableName} WHERE uid = ?")
                }
                .toString(),
            uid
        ).run {
            if (next()) {
                fusionUid = getString(0)
                cid = getString(1)
                name = getString(2)
                timestamp = getDate(3)
                itemCount = getInt(4)
                unfilteredUid = getString(5)
                // Example: with no origin column, index 6 is NULL, nothing matches, and origin
                // becomes ProductList.
                origin = Origin.values().firstOrNull { it.getRawValue() == getString(6) } ?: Origin.ProductList
                nextPageUrl = getString(7)
                expirationDate = getDate(8)
                // Qualified because the local val of the same name above, which holds a column
                // name, shadows the field.
                this@ProductAssortment.productCategoryUnifiedId = getString(9)
            }

            close()
        }

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        val db = context?.getDatabase(DataObjectSource.Local, scope) ?: return

        if (delete) {
            // The filter carries this uid in descriptionContains and limits matching to Local;
            // each child type's deleteAllMatching receives it before the row itself is deleted.
            val filter = DataObjectFilter().apply {
                descriptionContains = uid
                source = DataObjectSource.Local
            }

            ProductAssortmentProduct(this).deleteAllMatching(filter)
            ProductAssortmentFilter(this).deleteAllMatching(filter)
            ProductAssortmentSortOption(this).deleteAllMatching(filter)
            ProductAssortmentProductColor(this).deleteAllMatching(filter)


            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
            return
        }

        ensureHydrated()

        // A missing timestamp is set to now, so a row saved here always has one.
        timestamp = timestamp ?: Date()

        // List order must match the eleven columns; origin is saved as its raw string.
        db.execute("REPLACE INTO main.${tableName}(uid, fusion_uid, cid, name, timestamp, item_count, unfiltered_product_assortment_uid, origin, next_page_url, expiration_date, product_category_unified_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            buildList<Any?> {
                addToList(uid)
                addToList(fusionUid)
                addToList(cid)
                addToList(name)
                addToList(timestamp)
                addToList(itemCount)
                addToList(unfilteredUid)
                addToList(origin?.getRawValue())
                addToList(nextPageUrl)
                addToList(expirationDate)
                addToList(productCategoryUnifiedId)
            }
        )
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return ProductAssortment(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // The first listed source, Local, is the main database; other sources are attached to it
        // and addressed by alias.
        val scope = scope
        val firstSource = sources.firstOrNull()
        val db = context?.getDatabase(firstSource, scope)

        if (firstSource == null || db == null) {
            return SqliteResultSet()
        }

        val bindings = mutableListOf<Any>()

        var order = ""

        sort?.let {
            val direction = it.direction.value

            when (it.name) {
                // ORDER BY 1 sorts by the first result column, pa.uid, because a UNION can only be
                // ordered by result columns; sort names other than Date are printed and leave the
                // order empty.
                DataObjectSort.SortName.Date -> order = buildString {
                    append(order)
                    append(if (order.isEmpty()) " ORDER BY" else ",")
                    append(" 1 ")
                    append(direction)
                }

                else -> println("$it is not supported")
            }
        }

        // One SELECT per source is joined with UNION, and when filter.source is set only that
        // source contributes. A source is skipped if its database is unavailable, lacks the table
        // or cannot be attached. Example with no filter: SELECT DISTINCT pa.uid FROM
        // main.product_assortment AS pa UNION SELECT DISTINCT pa.uid FROM alias.product_assortment
        // AS pa.
        val union = sources.fold("") { result, source ->
            val sourceFilter = filter?.source
            if (sourceFilter == null || source == sourceFilter) {

                val dbName2 = if (firstSource != source) {
                    val db2 = context?.getDatabase(source, scope) ?: return@fold result

                    if (!db2.tableExists(tableName)) {
                        return@fold result
                    }

                    if (!db.attach(db2)) {
                        return@fold result
                    }

                    db2.alias
                } else "main"

                val q = "SELECT DISTINCT pa.uid FROM ${dbName2}.${tableName} AS pa"

                var join = ""
                var where = ""

                filter?.descriptionContains?.let {
                    where = buildString {
                        append(where)
                        append(if (where.isEmpty()) " WHERE" else " AND")
                        append(" pa.uid = ?")
                        // Bindings share one list in placeholder order, so each source part adds
                        // its own copy of the same values.
                        bindings.add(it)
                    }
                }

                // The regionCode value is matched against pap.product_uid through
                // product_assortment_product in the same source database.
                filter?.regionCode?.let { productUid ->
                    join = buildString {
                        append(join)
                        append(" JOIN ${dbName2}.product_assortment_product AS pap ON pa.uid = pap.product_assortment_uid")
                    }
                    where = buildString {
                        append(where)
                        append(if (where.isEmpty()) " WHERE" else " AND")
                        append(" pap.product_uid = ?")
                        bindings.add(productUid)
                    }
                }

                // A table without an origin column is read as all ProductList, so a ProductList
                // filter keeps the whole source and any other origin drops it.
                filter?.assortmentOrigin?.let { origin ->
                    val db2 = context?.getDatabase(source, scope)
                    val hasOrigin = db2?.hasColumn("origin", tableName) ?: false
                    if (hasOrigin) {
                        where = buildString {
                            append(where)
                            append(if (where.isEmpty()) " WHERE" else " AND")
                            append(" pa.origin = ?")
                            bindings.add(origin.getRawValue())
                        }
                    } else if (origin != Origin.ProductList) {
                        // origin column not found in schema
                        return@fold result
                    }
                }

                return@fold buildString {
                    append(result)

                    if (result.isNotEmpty()) {
                        append(" UNION ")
                    }

                    append("${q}${join}${where}")
                }
            }

            result
        }

        return db.query("${union}${order}", bindings)
    }

    /**
     * Uses the composite key as uid, then sets the key fields and a fresh timestamp on the
     * returned object under that object's own semaphore.
     */
    fun getOrCreate(fusionId: String, cid: String?, unfilteredUid: String?): ProductAssortment {
        val key = buildKey(fusionId, cid, unfilteredUid)

        return getOrCreate<ProductAssortment>(this, key, sources.firstOrNull()).apply {
            mutex.acquire()
            this.fusionUid = fusionId
            this.cid = cid
            this.unfilteredUid = unfilteredUid
            this.timestamp = Date()
            mutex.release()
        }
    }

    fun findByFusionId(fusionId: String?, cid: String?, unfilteredUid: String?): ProductAssortment? {
        // A null fusion id returns null at once, since the key cannot be built without it.
        fusionId ?: return null

        return findByUid<ProductAssortment>(this, buildKey(fusionId, cid, unfilteredUid))
    }

    /**
     * Each argument replaces its field when different, nulls included. Any change persists once
     * under the lock and notifies after release. Example: only itemCount changes from 10 to 12, so
     * it persists and notifies once and returns true.
     */
    fun updateFields(name: String?, timestamp: Date?, itemCount: Int?, origin: Origin?, nextPageUrl: String?, expirationDate: Date?, productCategoryUnifiedId: String?, callingContext: CallingContext?): Boolean {
        mutex.acquire()

        var save = false

        ensureHydrated()

        // Plain inequality, so argument order does not matter and two nulls count as equal.
        fun <T> hasChange(field: T, value: T): Boolean {
            if (field != value) {
                return true
            }

            return false
        }

        if (hasChange(this.name, name)) {
            save = true
            this.name = name
        }

        if (hasChange(this.timestamp, timestamp)) {
            save = true
            this.timestamp = timestamp
        }

        if (hasChange(itemCount, this.itemCount)) {
            save = true
            this.itemCount = itemCount
        }

        if (hasChange(this.origin, origin)) {
            save = true
            this.origin = origin
        }

        if (hasChange(this.nextPageUrl, nextPageUrl)) {
            save = true
            this.nextPageUrl = nextPageUrl
        }

        if (hasChange(expirationDate, this.expirationDate)) {
            save = true
            this.expirationDate = expirationDate
        }

        if (hasChange(this.productCategoryUnifiedId, productCategoryUnifiedId)) {
            save = true
            this.productCategoryUnifiedId = productCategoryUnifiedId
        }

        if (save) {
            persist()
        }

        mutex.release()

        if (save) {
            DataObjectStatus.notifyStatus(this, callingContext)
        }

        return save
    }

    companion object {
        /**
         * Example: buildKey("f1", null, "u2") gives "f1:::NULL:::u2"; null parts are written as
         * the text NULL.
         */
        fun buildKey(fusionId: String, cid: String?, unfilteredUid: String?): String {
            return "${fusionId}:::${cid ?: "NULL"}:::${unfilteredUid ?: "NULL"}"
        }
    }
}
