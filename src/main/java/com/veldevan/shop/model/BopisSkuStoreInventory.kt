package com.veldevan.shop.model

import android.location.Location
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.service.LocationService
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.joinToString
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * One row per SKU and store pair, keyed by buildKey, scoped to the region and kept only in the
 * local database.
 */
class BopisSkuStoreInventory : DataObject, StoreInventoryItem {

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    // - Private

    private val lock = Semaphore(1)

    private var _skuUid: String? = null
    val skuUid: String?
        get() {
            ensureHydrated()
            return _skuUid
        }

    /**
     * Has no public getter; it is read through the store property and written on save.
     */
    private var _storeUid: String? = null

    private var _quantity: Int? = null
    val quantity: Int?
        get() {
            ensureHydrated()
            return _quantity
        }

    private var _timestamp: Date? = null
    val timestamp: Date?
        get() {
            ensureHydrated()
            return _timestamp
        }

    // - Overrides

    override val tableName: String
        get() = "bopis_sku_store_inventory"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun exists(sqliteDB: SqliteDB, uid: String): Boolean {
        val existingUid =
            sqliteDB.queryString(
                "SELECT sku_uid FROM main.${tableName} WHERE uid = ?",
                uid
            )

        return (existingUid != null)
    }

    override fun deleteAll() {
        val sqliteDB = context?.getDatabaseFor(this)
        // "WHERE 1" matches every row, so this clears the whole table.
        sqliteDB?.execute("DELETE FROM main.${tableName} WHERE 1")
    }

    /**
     * Each filter adds its own WHERE or AND clause. Joins carry no placeholders, so args must be
     * added in the order their WHERE clauses appear, followed by any ORDER BY argument. Returns an
     * empty result set when there is no database.
     */
    override fun queryResultSet(
        filter: DataObjectFilter?,
        sort: DataObjectSort?
    ): SqliteResultSet {
        val sqliteDB =
            context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args =
            mutableListOf<Any?>()
        // DISTINCT keeps one uid per row when a joined table, such as the store ability links,
        // matches several rows.
        val select = "SELECT DISTINCT bssi.uid FROM main.$tableName AS bssi"
        val joins = StringBuilder("")
        val where = StringBuilder("")
        val orderBy = StringBuilder("")

        val filterSkuUid = filter?.skuUid
        if (filterSkuUid != null) {
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
            where.append(" bssi.sku_uid = ?")
            args.add(filterSkuUid)
        }

        val beforeTimestamp = filter?.beforeTimestamp
        if (beforeTimestamp != null) {
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
            where.append(" bssi.timestamp < ?")
            args.addQueryArg(beforeTimestamp)
        }

        val minQuantity = filter?.minQuantity
        if (minQuantity != null) {
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
            where.append(" bssi.quantity >= ?")
            args.addQueryArg(minQuantity)
        }

        // tracks whether the store table has already been joined as "s"
        var joinedStore = false

        // A country condition is added only when both the filter value and the selected region's
        // country code are set.
        val filterCountryCode = filter?.isYouthOnly
        val countryCode = Region(this).selectedRegion?.countryCode
        if ((filterCountryCode != null) && (countryCode != null)) {
            val storeTable = sqliteDB.attachedTableName("store", context?.regionDB)
            if (storeTable != null) {
                joins.append(" JOIN $storeTable AS s ON s.uid = bssi.store_uid")
                joinedStore = true
            }
            val appDB = context?.appDB
            val countryTable = sqliteDB.attachedTableName("country", appDB)
            // The country join goes through s.country, so it is skipped unless the store table was
            // joined as "s" just above.
            if (joinedStore && countryTable != null) {
                joins.append(" JOIN $countryTable AS c ON c.uid = s.country")

                where.append(if (where.isNotEmpty()) " AND" else " WHERE")

                // match on the region country where set, else on the country itself
                if (appDB != null && appDB.hasColumn("region_country_uid", "country")) {
                    where.append(" COALESCE(c.region_country_uid, c.uid)")
                } else {
                    where.append(" c.uid")
                }
                where.append(if (filterCountryCode) " = ?" else " != ?")
                // A true filter value keeps matching countries and a false one keeps all others.
                args.addQueryArg(countryCode)
            }
        }

        val token = filter?.token
        if (token != null) {
            val storeTable = sqliteDB.attachedTableName("store", context?.regionDB)
            // Reuses the "s" alias if an earlier filter already joined the store table.
            if (!joinedStore && storeTable != null) {
                joins.append(" JOIN $storeTable AS s ON s.uid = bssi.store_uid")
                joinedStore = true
            }
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
            where.append(" s.country = ?")
            args.add(token)
        }

        // When uids is set, those stores are excluded and storeUid is ignored. Each uid gets its
        // own placeholder.
        val uids = filter?.uids
        if (uids != null) {
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
            val joinedArg = repeatToArray("?", uids.size)
            where.append(" bssi.store_uid NOT IN (" + joinedArg.joinToString(",") + ")")
            args.addQueryArg(uids)
        } else {
            val storeUid = filter?.storeUid
            if (storeUid != null) {
                where.append(if (where.isNotEmpty()) " AND" else " WHERE")
                where.append(" bssi.store_uid = ?")
                args.add(storeUid)
            }
        }

        // True matches store links with the RfidStoreInventory ability. False matches links with
        // any other ability.
        val featured = filter?.isFeatured
        if (featured != null) {
            val storeTable = sqliteDB.attachedTableName("store", context?.regionDB)
            if (!joinedStore && storeTable != null) {
                joins.append(" JOIN $storeTable AS s ON s.uid = bssi.store_uid")
                joinedStore = true
            }
            val linkTable = sqliteDB.attachedTableName("store_store_ability_link", context?.regionDB)
            if (linkTable != null) {
                joins.append(" JOIN $linkTable AS ssal ON ssal.store_uid = s.uid")
            }
            val op = if (featured) "=" else "!="
            where.append(if (where.isNotEmpty()) " AND" else " WHERE")
            where.append(" ssal.store_ability_uid $op ?")
            args.addQueryArg(Store.Ability.RfidStoreInventory.rawValue)
        }

        sort?.let {
            val order = it.direction.sqlValue
            // branches by position of the sort name in DataObjectSort.SortName
            when (it.name.ordinal) {
                // s.uid breaks ties between equal names, which keeps the order stable.
                0, 5 -> {
                    // ordered by store name
                    val storeTable = sqliteDB.attachedTableName("store", context?.regionDB)
                    if (!joinedStore && storeTable != null) {
                        joins.append(" JOIN $storeTable AS s ON s.uid = bssi.store_uid")
                    }
                    orderBy.append(" ORDER BY s.name_nocase $order, s.uid")
                }
                1, 3, 4, 6 -> {
                    // not supported for store inventory, left unordered
                }
                2 -> {
                    // ordered by distance, falling back to store name without a location
                    val userLocation: Location? =
                        it.fromLocation ?: LocationService.instance.currentLocation

                    if (userLocation != null) {
                        val storeTable = sqliteDB.attachedTableName("store", context?.regionDB)
                        if (!joinedStore && storeTable != null) {
                            joins.append(" JOIN $storeTable AS s ON s.uid = bssi.store_uid")
                        }
                        // Element 0 is the ORDER BY expression and element 1 its argument. The
                        // argument goes last because ORDER BY follows every WHERE placeholder.
                        val sqlExpressionPair = SqliteDB.distanceOrderClause(userLocation, "s.")
                        orderBy.append(" ORDER BY ${sqlExpressionPair[0]}, s.name_nocase, s.uid")
                        args.add(sqlExpressionPair[1])
                    } else {
                        val storeTable = sqliteDB.attachedTableName("store", context?.regionDB)
                        if (!joinedStore && storeTable != null) {
                            joins.append(" JOIN $storeTable AS s ON s.uid = bssi.store_uid")
                        }
                        orderBy.append(" ORDER BY s.name_nocase $order, s.uid")
                    }
                }
            }
        }

        val query = select + joins + where + orderBy

        return sqliteDB.query(query, args)
    }

    /**
     * Returns true even when no row exists; the fields then stay null.
     */
    override fun hydrate(): Boolean {
        val sqliteDB = context?.getDatabaseFor(this)

        if (sqliteDB == null) {
            return false
        }

        val sql =
            "SELECT sku_uid, store_uid, quantity, timestamp FROM main.${tableName} WHERE uid = ?"
        val res = sqliteDB.query(sql, uid)
        if (res.next()) { // only one row expected if found
            _skuUid = res.getString(0)
            _storeUid = res.getString(1)
            _quantity = res.getInt(2)
            _timestamp = res.getDate(3)
        }
        res.close()

        return true
    }

    /**
     * Before a save, the row is hydrated so unset fields keep their stored values. REPLACE
     * rewrites the whole row, and a missing timestamp becomes the current time.
     */
    override fun saveOrDelete(shouldDelete: Boolean) {
        val sqliteDB = context?.getDatabaseFor(this)
        if (sqliteDB == null) {
            return
        }

        if (shouldDelete) {
            val sql = "DELETE FROM main.${tableName} WHERE uid = ?"
            sqliteDB.execute(sql, uid)
        } else {
            ensureHydrated()

            if (_timestamp == null) {
                _timestamp = Date()
            }

            val sql = "REPLACE INTO main.${tableName} (uid, sku_uid, store_uid, quantity, timestamp) VALUES (?, ?, ?, ?, ?)"
            sqliteDB.execute(sql, uid, _skuUid, _storeUid, _quantity, _timestamp)
        }
    }

    override fun create2(
        context: ModelContext?,
        uid: String,
        from: DataObjectSource?
    ): DataObject {
        return BopisSkuStoreInventory(context, uid, from)
    }

    /**
     * The sku and store uids are set from the arguments because the key is built from them.
     */
    fun findBySkuAndStoreUid(
        skuUid: String,
        storeUid: String
    ): BopisSkuStoreInventory? {
        val uid = buildKey(skuUid, storeUid)
        val bopisSkuStoreInventory =
            findByUid(uid)

        bopisSkuStoreInventory?.apply {
            lock.acquire()
            this._skuUid = skuUid
            this._storeUid = storeUid
            lock.release()
        }

        return bopisSkuStoreInventory
    }

    // - Public

    fun findOrCreate(skuUid: String, storeUid: String): BopisSkuStoreInventory {
        // With no stored row, get returns an object under the same key, and its sku and store uids
        // are filled in here.
        return findBySkuAndStoreUid(skuUid, storeUid) ?: run {
            val uid = buildKey(skuUid, storeUid)
            this.get(uid).apply {
                lock.acquire()
                this._skuUid = skuUid
                this._storeUid = storeUid
                lock.release()
            }
        }
    }

    fun findBySkuAndStore(sku: Sku, store: Store): BopisSkuStoreInventory? {
        return findBySkuAndStoreUid(sku.uid, store.uid)
    }

    val sku: Sku?
        get() {
            val template = Sku(this)
            ensureHydrated()
            return template.findByUid(_skuUid)
        }

    override val store: Store?
        get() {
            val template = Store(this)
            ensureHydrated()
            return template.findByUid(_storeUid)
        }

    /**
     * Saves and notifies only when the quantity or timestamp changed. The lock covers hydrate,
     * compare and save, so concurrent setters cannot interleave. The notification is sent after
     * the lock is released.
     */
    fun setQuantityAndTimestamp(quantity: Int, timestamp: Date, context: CallingContext?) {
        var isDirty = false

        lock.acquire()
        ensureHydrated()

        if (_quantity == null || quantity != _quantity) {
            _quantity = quantity
            isDirty = true
        }

        if (timestamp != _timestamp) {
            _timestamp = timestamp
            isDirty = true
        }

        if (isDirty) {
            persist()
        }

        lock.release()

        if (isDirty) {
            DataObjectStatus.notifyStatus(this, context)
        }
    }

    // - Companion

    companion object {
        /**
         * For example, sku "123" and store "456" give "123:::456".
         */
        fun buildKey(skuUid: String, storeUid: String): String {
            return "$skuUid:::$storeUid"
        }
    }
}
