/*
 * Stores and queries how many units of a sku a store holds, as rows of the sku_store_inventory
 * SQLite table keyed by a uid built from the sku and store uids. Instances come from
 * findBySkuAndStore or getBySkuAndStore, which stamp both uids on the object; reads go through
 * ensureHydrated and hydrate, and writes through updateQuantity or markStale, which call persist.
 * A single-permit semaphore on each instance serialises those updates, but only when the model
 * config flag is on. queryResultSet builds a filtered, sorted SELECT of matching row uids, joining
 * attached store, country and store-ability tables only as filters need them.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.service.LocationService
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.joinToString
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * Holds inventory information about a [Sku] at a given [Store].
 */
class SkuStoreInventory : DataObject, StoreInventoryItem {

    /**
     * Keys join the two uids with ":::", so buildKey("A1", "S9") gives "A1:::S9"; that string is
     * the row uid the lookups below search for.
     */
    companion object {
        /**
         * Builds the key that will be used by [findByUid] or [getByUid].
         *
         * @param skuUid A [Sku] uid
         * @param storeUid A [Store] uid
         */
        fun buildKey(skuUid: String, storeUid: String): String = "$skuUid:::$storeUid"
    }

    /**
     * These four fields mirror the table columns and stay null until hydrate reads a row or a
     * lookup sets the uids.
     */
    private var skuUid: String? = null
    private var storeUid: String? = null
    private var quantity: Int? = null
    private var timestamp: Date? = null
    /**
     * One permit per instance, so at most one caller at a time changes these fields while the
     * config flag turns semaphores on.
     */
    private val updateSemaphore = Semaphore(1)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    /**
     * Finds the [SkuStoreInventory] of a [Sku] at a [Store], if one exists.
     */
    fun findBySkuAndStore(sku: Sku, store: Store): SkuStoreInventory? {
        // findByUid may return null when no row exists, and then nothing is locked or set.
        val inventory = findByUid(buildKey(sku.uid, store.uid))
        if (inventory != null) {
            val useSemaphore = Config.instance.isModelUpdateSemaphoresEnabled

            // The uids come from the arguments, so the object carries them before any hydrate
            // runs.
            if (useSemaphore) inventory.updateSemaphore.acquire()
            inventory.skuUid = sku.uid
            inventory.storeUid = store.uid
            if (useSemaphore) inventory.updateSemaphore.release()
        }
        return inventory
    }

    /**
     * Gets the [SkuStoreInventory] of a [Sku] at a [Store].
     */
    fun getBySkuAndStore(sku: Sku, store: Store): SkuStoreInventory {
        // Unlike findBySkuAndStore, get yields a non-null instance here, so the uids are set
        // without a null check.
        val inventory = get(buildKey(sku.uid, store.uid))
        val useSemaphore = Config.instance.isModelUpdateSemaphoresEnabled

        if (useSemaphore) inventory.updateSemaphore.acquire()
        inventory.skuUid = sku.uid
        inventory.storeUid = store.uid
        if (useSemaphore) inventory.updateSemaphore.release()

        return inventory
    }

    /**
     * Rows belong to the region scope and come only from the local source.
     */
    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        val db = this.context?.getDatabaseFor(this) ?: return
        // WHERE 1 matches every row, so the whole table is cleared; without a database nothing
        // happens.
        db.execute("DELETE FROM main.sku_store_inventory WHERE 1")
    }

    /**
     * Whether a row with the given uid exists.
     *
     * @return True if a SkuStoreInventory object exists
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        // sku_uid is declared NOT NULL, so a non-null result means a row with this uid is present.
        val queryString = "SELECT sku_uid FROM main.sku_store_inventory WHERE uid = ?"
        val foundSkuUid = db.queryString(queryString, uid)
        return foundSkuUid != null
    }

    override fun hydrate(): Boolean {
        val db = this.context?.getDatabaseFor(this) ?: return false
        val resultSet = db.query(
            "SELECT sku_uid, store_uid, quantity, timestamp FROM main.sku_store_inventory WHERE uid = ?",
            this.uid
        )

        // Only the first row is read; uid is the primary key, so there is at most one.
        if (resultSet.next()) {
            skuUid = resultSet.getString(0)
            storeUid = resultSet.getString(1)
            quantity = resultSet.getInt(2)
            timestamp = resultSet.getDate(3)
        }

        resultSet.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        // Hydrating first loads the stored columns so the REPLACE below writes them back along
        // with any changes.
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return

        if (delete) db.execute("DELETE FROM main.sku_store_inventory WHERE uid = ?", uid)
        else {
            // The timestamp column is NOT NULL, so a missing timestamp is filled with the current
            // time before writing.
            if (timestamp == null) timestamp = Date()

            // REPLACE inserts or overwrites; since sku_uid and store_uid also carry a unique
            // index, a row for the same pair under another uid is replaced too.
            db.execute(
                "REPLACE INTO main.sku_store_inventory (uid, sku_uid, store_uid, quantity, timestamp) VALUES (?, ?, ?, ?, ?)",
                uid,
                skuUid,
                storeUid,
                quantity,
                timestamp
            )
        }
    }

    override val store: Store?
        get() {
            // This Store is built from this object's context and used only to look up storeUid.
            val store = Store(this)
            ensureHydrated()
            return store.findByUid(storeUid)
        }

    override val tableName: String
        get() = "sku_store_inventory"

    val stock: Int?
        get() {
            ensureHydrated()

            // If the store has rfid inventory enabled, show 0 when quantity is unknown
            return if ((store?.hasRfidInventory() ?: false) && quantity == null) 0
            else quantity
        }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?) =
        SkuStoreInventory(context, uid, source)

    fun createTable(db: SqliteDB) {
        // Create table if necessary
        if (!db.tableExists("sku_store_inventory")) {
            // The table is created only when missing; the unique index on (sku_uid, store_uid)
            // allows one row per sku and store pair.
            db.execute(
                "CREATE TABLE sku_store_inventory" +
                        " (uid TEXT PRIMARY KEY," +
                        "sku_uid TEXT NOT NULL," +
                        "store_uid TEXT NOT NULL," +
                        "quantity INTEGER DEFAULT 0," +
                        "timestamp TIME NOT NULL);"
            )
            db.execute("CREATE UNIQUE INDEX sku_store_inventory_unique ON sku_store_inventory(sku_uid, store_uid);")
        }
    }

    /**
     * Update a store's product quantity in stock
     *
     * @param quantity The new quantity
     * @param timestamp The timestamp associated with the operation
     * @param callingContext The [CallingContext] used to track where the call is coming from
     * @param silent True to skip the change notification
     */
    fun updateQuantity(quantity: Int, timestamp: Date, callingContext: CallingContext?, silent: Boolean) {
        // With the flag on, the permit is held from hydrating through persist, so another
        // updateQuantity or markStale on this instance can't interleave.
        val useSemaphore = Config.instance.isModelUpdateSemaphoresEnabled

        if (useSemaphore) updateSemaphore.acquire()
        var changed = false
        try {
        ensureHydrated()

        // A null stored quantity always counts as a change; with stored 5, new 5 and the same
        // timestamp, changed stays false and nothing is saved or notified.
        this.quantity?.let {
            if (quantity != it) {
                this.quantity = quantity
                changed = true
            }
        } ?: run {
            this.quantity = quantity
            changed = true
        }
        // A new timestamp alone is enough to persist, even when the quantity matches.
        if (timestamp != this.timestamp) {
            this.timestamp = timestamp
            changed = true
        }

        if (changed) persist()
        } finally {
            if (useSemaphore) updateSemaphore.release()
        }

        // Notification runs after the permit is released and is skipped when silent or when
        // nothing changed.
        if (changed && !silent) DataObjectStatus.notifyStatus(this, callingContext)
    }

    /**
     * Keeps the quantity but dates the row to the epoch, so it counts as older than any update.
     */
    fun markStale() {
        val useSemaphore = Config.instance.isModelUpdateSemaphoresEnabled
        if (useSemaphore) updateSemaphore.acquire()
        try {
            ensureHydrated()
            // Date(0) is the epoch, so the modifiedDate filter in queryResultSet ("ssi.timestamp <
            // ?") matches this row for any later date.
            timestamp = Date(0)
            persist()
        } finally {
            if (useSemaphore) updateSemaphore.release()
        }
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // Without a database an empty result set is returned.
        val db = this.context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val bindings = mutableListOf<Any?>()

        // DISTINCT matters because the store-ability join can yield one row per linked ability for
        // the same inventory row.
        val skuStock = "SELECT DISTINCT ssi.uid FROM main.sku_store_inventory AS ssi"

        val joins = StringBuilder("")
        val wheres = StringBuilder("")
        val sorts = StringBuilder("")

        // Tracks whether the store table is already joined as s, so each branch below adds that
        // join at most once.
        var hasStoreJoin = false

        // Each clause opens with WHERE when first and AND after; mediaUrl and pageNumber set give
        // " WHERE ssi.sku_uid = ? AND ssi.quantity >= ?" with bindings in that order.
        filter?.mediaUrl?.let {
            wheres.append(if (wheres.length > 0) " AND" else " WHERE")
            wheres.append(" ssi.sku_uid = ?")
            addToList(bindings, it)
        }

        filter?.modifiedDate?.let {
            wheres.append(if (wheres.length > 0) " AND" else " WHERE")
            wheres.append(" ssi.timestamp < ?")
            addToList(bindings, it)
        }

        filter?.pageNumber?.let {
            wheres.append(if (wheres.length > 0) " AND" else " WHERE")
            wheres.append(" ssi.quantity >= ?")
            addToList(bindings, it)
        }

        // The token value is compared with the store's country column, which relies on the store
        // join as s.
        filter?.token?.let {
            db.attachedColumn("store", context?.regionDB)?.let { attachedStoreJoinTable ->
                if (!hasStoreJoin) {
                    hasStoreJoin = true
                    joins.append(" JOIN $attachedStoreJoinTable AS s ON s.uid = ssi.store_uid")
                }
            }
            wheres.append(if (wheres.length > 0) " AND" else " WHERE")
            wheres.append(" s.country = ?")
            addToList(bindings, it)
        }

        // Ensure user is in the correct region
        val isYouthOnly = filter?.youthOnly
        val region = Region(this).selectedRegion
        val countryCode = region?.countryCode

        // The region check runs only when youthOnly is set and the selected region has a country
        // code; true keeps stores in that country, false keeps stores outside it.
        if (isYouthOnly != null && countryCode != null) {
            var hasCountryFilter = false

            db.attachedColumn("store", context?.regionDB)?.let { attachedStoreJoinTable ->
                if (!hasStoreJoin) {
                    hasStoreJoin = true
                    joins.append(" JOIN $attachedStoreJoinTable AS s ON s.uid = ssi.store_uid")
                }
            }

            val appDB = context?.appDB
            // The country table is joined only when the store join exists, since its ON clause
            // refers to s.country.
            db.attachedColumn("country", appDB)?.let { attachedCountryJoinTable ->
                if (hasStoreJoin) {
                    hasCountryFilter = true
                    joins.append(" JOIN $attachedCountryJoinTable AS c ON c.uid = s.country")
                }
            }

            if (hasCountryFilter) {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")

                // When the country table has region_country_uid, a non-null value there is
                // compared instead of the country's own uid.
                val hasSubRegions = appDB?.hasColumn("region_country_uid", "country") ?: false
                wheres.append(if (hasSubRegions) " COALESCE(c.region_country_uid, c.uid)" else " c.uid")

                if (isYouthOnly) wheres.append(" = ?")
                else wheres.append(" != ?")

                addToList(bindings, countryCode)
            }
        }

        val excludedStoreUids = filter?.uids
        if (excludedStoreUids != null) {
            wheres.append(if (wheres.length > 0) " AND" else " WHERE")

            // One placeholder per excluded uid, so three uids give " ssi.store_uid NOT IN
            // (?,?,?)".
            val questionMarks = repeatToArray("?", excludedStoreUids.size)
            wheres.append(
                StringBuilder(
                    " ssi.store_uid NOT IN ("
                )
                    .append(questionMarks.joinToString(","))
                    .append(
                        ')'
                    )
                    .toString()
            )

            addToList(bindings, excludedStoreUids)
        } else {
            // shortName is applied only when no uids are given.
            filter?.shortName?.let {
                wheres.append(if (wheres.length > 0) " AND" else " WHERE")
                wheres.append(" ssi.store_uid = ?")
                addToList(bindings, it)
            }
        }

        filter?.isFeatured?.let {
            db.attachedColumn("store", context?.regionDB)?.let { attachedStoreJoinTable ->
                if (!hasStoreJoin) {
                    hasStoreJoin = true
                    joins.append(" JOIN $attachedStoreJoinTable AS s ON s.uid = ssi.store_uid")
                }
            }

            // Ability links are joined per store; isFeatured true keeps rows linked to the rfid
            // inventory ability, false keeps rows linked to any other ability.
            db.attachedColumn("store_store_ability_link", context?.regionDB)?.let { attachedStoreAbilityLinkTable ->
                joins.append(" JOIN $attachedStoreAbilityLinkTable AS ssal ON ssal.store_uid = s.uid")
            }

            val operator = if (it) "=" else "!="

            wheres.append(if (wheres.length > 0) " AND" else " WHERE")
            wheres.append(" ssal.store_ability_uid $operator ?")

            addToList(bindings, Store.Ability.RfidStoreInventory.rawValue)
        }

        filter?.storeStatus?.let {
            db.attachedColumn("store", context?.regionDB)?.let { attachedStoreJoinTable ->
                if (!hasStoreJoin) {
                    hasStoreJoin = true
                    joins.append(" JOIN $attachedStoreJoinTable AS s ON s.uid = ssi.store_uid")
                }
            }

            wheres.append(if (wheres.length > 0) " AND" else " WHERE")
            wheres.append(" s.status_uid = ?")

            addToList(bindings, it.rawValue)
        }

        // ORDER BY, note that we sort by nocase field to avoid explicit COLLATE NOCASE
        fun sortByStoreName(dir: String) {
            // s.uid breaks ties between equal names, so the order is stable across queries.
            db.attachedColumn("store", context?.regionDB)?.let { attachedStoreJoinTable ->
                if (!hasStoreJoin) {
                    hasStoreJoin = true
                    joins.append(" JOIN $attachedStoreJoinTable AS s ON s.uid = ssi.store_uid")
                }
            }
            sorts.append(" ORDER BY s.name_nocase $dir, s.uid")
        }

        sort?.let {
            val dir = it.direction.rawValue

            // Sort names are matched by their ordinal in DataObjectSort.SortName
            when (it.name.ordinal) {
                // Ordinals 0 and 5 sort by store name, 2 by distance, and 1, 3, 4 and 6 only log
                // an error and leave the query unsorted.
                0, 5 -> sortByStoreName(dir)
                1, 3, 4, 6 -> {
                    TextUtils2.logSortError(it, " is not supported")
                }
                2 -> {
                    var location = it.fromLocation

                    // A missing fromLocation falls back to the last location known to
                    // LocationService.
                    if (location == null) location = LocationService.getInstance().lastLocation

                    if (location != null) {
                        db.attachedColumn("store", context?.regionDB)?.let { attachedStoreJoinTable ->
                            if (!hasStoreJoin) {
                                hasStoreJoin = true
                                joins.append(" JOIN $attachedStoreJoinTable AS s ON s.uid = ssi.store_uid")
                            }
                        }

                        // The first element is the ORDER BY expression and the second its binding,
                        // added last because ORDER BY follows every WHERE placeholder; dir is not
                        // applied to this sort.
                        val expression = SqliteDB.distanceOrderClause(location, "s.")
                        sorts.append(" ORDER BY ${expression[0]}, s.name_nocase, s.uid")
                        bindings.add(expression[1])
                    } else {
                        // We couldn't perform the location sort so fallback to name
                        sortByStoreName(dir)
                    }
                }
            }
        }

        // Parts are joined in SQL order: select, joins, where clauses, then ordering.
        return db.query(
            skuStock + joins + wheres + sorts,
            bindings
        )
    }
}
