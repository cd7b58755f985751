/*
 * Keeps one online-inventory row per sku uid in a regional SQLite table, holding stock flag,
 * quantity, timestamp and an optional accuracy rank. Readers and writers call ensureHydrated
 * first, so the private fields mirror the stored row before they are read or compared. setQuantity
 * and setInStock change those fields under an optional fair semaphore, check canOverwrite, persist
 * any change, and notify listeners after releasing the lock. queryResultSet builds a uid query
 * from the filter, and can join the product sku table to restrict rows to one product.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import java.util.Date
import java.util.concurrent.Semaphore

class SkuOnlineInventory : DataObject {
    /**
     * Safe to run repeatedly: the table is created only when absent, and each later column is
     * added only when missing, so a table without quantity or accuracy gains them.
     */
    fun createTables(db: SqliteDB) {
        val table = tableName
        if (!db.tableExists(table)) {
            db.execute(
                TextUtils2.concatThreeStrings(
                    "CREATE TABLE ",
                    table,
                    " (uid TEXT PRIMARY KEY,in_stock BOOLEAN DEFAULT 0,timestamp TIME NOT NULL);"
                )
            )
        }
        if (!db.hasColumn("quantity", table)) {
            db.execute(TextUtils2.concatThreeStrings("ALTER TABLE ", table, " ADD COLUMN quantity INTEGER DEFAULT 0"))
        }
        if (!db.hasColumn("accuracy", table)) {
            db.execute(TextUtils2.concatThreeStrings("ALTER TABLE ", table, " ADD COLUMN accuracy INTEGER DEFAULT NULL"))
        }
    }

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(bearer: DataObject?) : super(bearer)

    /**
     * Fair semaphore, so waiting updaters acquire in arrival order; it is used only when the
     * config flag enables update semaphores.
     */
    private val updateSemaphore = Semaphore(1, true)
    private var inStock: Boolean? = null
    private var quantity: Int? = null
    private var timestamp: Date? = null
    /**
     * Null means no accuracy rank is stored; canOverwrite treats null as
     * InventoryAccuracy.Default.
     */
    private var accuracy: InventoryAccuracy? = null

    // Public readers hydrate the object before returning the stored value
    fun getQuantity(): Int? {
        ensureHydrated()
        return quantity
    }

    fun getTimestamp(): Date? {
        ensureHydrated()
        return timestamp
    }

    fun getInStock(): Boolean? {
        ensureHydrated()
        return inStock
    }

    override val tableName: String
        get() = "sku_online_inventory"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region
    /**
     * Only the local source is offered, as a new list on each access.
     */
    override val sources: List<DataObjectSource>
        get() {
            val sources: MutableList<DataObjectSource> = ArrayList()
            sources.add(DataObjectSource.Local)
            return sources
        }

    override fun deleteAll() {
        val db = modelContext?.getDatabaseFor(this)
        db?.execute("DELETE FROM main." + tableName + " WHERE 1")
    }

    /**
     * The uid is bound as a parameter; a non-null uid result means the row exists.
     */
    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(TextUtils2.concatAfterChecks(db, "db", uid, "uid", "SELECT uid FROM main.", tableName, " WHERE uid = ?"), uid) != null
    }

    /**
     * Returns false only when no database is available; when no row matches the uid, the fields
     * keep their current values and true is still returned.
     */
    override fun hydrate(): Boolean {
        val db = modelContext?.getDatabaseFor(this) ?: return false
        val set = db.rawQuery(TextUtils2.concatThreeStrings("SELECT in_stock, timestamp, quantity, accuracy FROM main.", tableName, " WHERE uid = ?"), uid)
        if (set.next()) {
            inStock = set.getBoolean(0)
            timestamp = set.getDate(1)
            quantity = set.getInt(2)
            val accuracyValue = set.getInt(3)
            // A stored number that matches no enum constant leaves accuracy null.
            accuracy = InventoryAccuracy.values().find {
                it.rawValue == accuracyValue
            }
        }
        set.close()
        return true
    }

    /**
     * Hydrates first so that fields not set in memory are not overwritten with nulls by the
     * REPLACE below.
     */
    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = modelContext?.getDatabaseFor(this)
        if (db == null) {
            return
        }
        if (delete) {
            db.execute("DELETE FROM main." + tableName + " WHERE uid = ?", uid)
        } else {
            // The timestamp column is NOT NULL, so a missing timestamp is filled with the current
            // time before writing.
            if (timestamp == null) {
                timestamp = Date()
            }
            // REPLACE on the uid primary key inserts a new row or fully replaces the existing one.
            db.execute(
                TextUtils2.concatThreeStrings("REPLACE INTO main.", tableName, " (uid, in_stock, timestamp, quantity, accuracy) VALUES (?, ?, ?, ?, ?)"),
                uid,
                inStock,
                timestamp,
                quantity,
                accuracy?.rawValue
            )
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return SkuOnlineInventory(context, uid, source)
    }

    /**
     * Each optional filter adds one condition: the first gets " WHERE" and later ones " AND", and
     * each argument is appended to args in the same order as its placeholder.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = modelContext?.getDatabaseFor(this) ?: return SqliteResultSet()
        val table = TextUtils2.concatThreeStrings("SELECT DISTINCT soi.uid FROM main.", tableName, " AS soi")
        val joins = StringBuilder("")
        val tokens = StringBuilder("")
        val args = ArrayList<Any?>()
        val modifiedBefore = filter?.modifiedDate
        val inventoryAccuracy = filter?.inventoryAccuracy
        if (inventoryAccuracy != null) {
            tokens.append(if (tokens.length > 0) " AND" else " WHERE")
            tokens.append(" soi.accuracy = ?")
            addArgument(args, inventoryAccuracy.rawValue)
        }
        // The filter's mediaUrl value is matched against the inventory uid.
        val specificSku = filter?.mediaUrl
        if (specificSku != null) {
            TextUtils2.processBuildersAndList(
                tokens,
                if (tokens.length > 0) " AND" else " WHERE",
                tokens,
                " soi.uid = ?",
                args,
                specificSku
            )
        }
        // The filter's regionCode is looked up as a Product uid and, when found, used as the
        // product_uid in the join condition.
        val rsku = filter?.regionCode
        val product = findByUid(Product(this), rsku) as Product?
        if (rsku != null && product != null) {
            var productSkuTable: String? = null
            val dummySkuUid = ProductSku(this)
            // A product from the same source reads the sku table in main; otherwise the table is
            // reached through the product's database via attachedColumn.
            if (product.source == source) {
                if (db.tableExists(dummySkuUid.tableName)) {
                    productSkuTable = "main." + dummySkuUid.tableName
                }
            } else {
                val regionDb = product.modelContext?.getDatabaseFor(product)
                if (regionDb != null) {
                    productSkuTable = db.attachedColumn(dummySkuUid.tableName, regionDb)
                }
            }
            // When no product sku table is available, the product restriction is skipped and rows
            // are not limited to that product.
            if (productSkuTable != null) {
                // DISTINCT in the select keeps each inventory uid once even when the join matches
                // several product sku rows.
                joins.append(" JOIN $productSkuTable AS psku ON soi.uid = psku.sku_uid")
                TextUtils2.processBuildersAndList(
                    tokens,
                    if (tokens.length > 0) " AND" else " WHERE",
                    tokens,
                    " psku.product_uid = ?",
                    args,
                    rsku
                )
            }
        }
        if (modifiedBefore != null) {
            tokens.append(if (tokens.length > 0) " AND" else " WHERE")
            tokens.append(" soi.timestamp < ?")
            addArgument(args, modifiedBefore)
        }
        // Only the default sort is supported; any other sort is logged and the rows come back in
        // query order.
        if (sort != null && sort.name != DataObjectSort.SortName.Default) {
            TextUtils2.logSortError(sort, " is not supported")
        }
        return db.rawQuery(table + joins + tokens, args)
    }

    /**
     * Returns false only when the proposed rank is higher than the stored one and the stored
     * timestamp is still in the future. Example: a timestamp 30 s ahead gives diff 30000 ms and
     * diffSeconds 30, so false; one 500 ms ahead gives diffSeconds 0 through integer division, so
     * true.
     */
    private fun canOverwrite(newAccuracy: InventoryAccuracy?): Boolean {
        // overwriting is refused while the proposed accuracy ranks above the stored one
        // and the stored timestamp has not yet passed
        val currentTimestamp = timestamp
        val proposedAccuracy = newAccuracy ?: InventoryAccuracy.Default
        ensureHydrated()
        if (proposedAccuracy.rawValue > (accuracy?:InventoryAccuracy.Default).rawValue) {
            val old = currentTimestamp
            if (old != null) {
                // check for expired old value
                val currentDate = Date()
                val diff: Long = old.time - currentDate.time
                val diffSeconds = diff / 1000
                return diffSeconds <= 0
            }
        }
        return true
    }

    /**
     * Releases the semaphore and rethrows if the block throws, so a failed hydrate, check or
     * persist does not leave the lock held.
     */
    private fun <T> releasingOnError(useSemaphore: Boolean, block: () -> T): T {
        try {
            return block()
        } catch (e: Throwable) {
            if (useSemaphore) {
                updateSemaphore.release()
            }
            throw e
        }
    }

    /**
     * Returns true only when the quantity changed; a change to the timestamp or accuracy alone is
     * still persisted and notified but returns false.
     */
    fun setQuantity(newQuantity: Int, newTimestamp: Date, accuracy: InventoryAccuracy?, from: CallingContext?): Boolean {
        val useSemaphore = Config.instance.isModelUpdateSemaphoresEnabled
        if (useSemaphore) {
            updateSemaphore.acquire()
        }
        releasingOnError(useSemaphore) { ensureHydrated() }
        // A refused overwrite must release the semaphore itself before returning, since
        // releasingOnError releases only on exceptions.
        if (!releasingOnError(useSemaphore) { canOverwrite(null) }) {
            if (useSemaphore) {
                updateSemaphore.release()
            }
            return false
        }
        var quantityChange = false
        var timestampChange = false
        if ((quantity == null) || (quantity != newQuantity)) {
            quantity = newQuantity
            // The stock flag follows the quantity: 0 gives false, 3 gives true, and a negative
            // value gives false.
            inStock = (quantity!! > 0)
            quantityChange = true
        }
        if (timestamp != newTimestamp) {
            timestamp = newTimestamp
            timestampChange = true
        }
        // Any stored accuracy rank is cleared by this update, and clearing it counts as a change
        // so the row is rewritten.
        if (this.accuracy != null) {
            this.accuracy = null
            timestampChange = true
        }
        if (quantityChange || timestampChange) {
            releasingOnError(useSemaphore) { persist() }
        }
        if (useSemaphore) {
            updateSemaphore.release()
        }
        // Notification happens after the semaphore is released, so listeners run without holding
        // the lock.
        if (quantityChange || timestampChange) {
            DataObjectStatus.notifyStatus(this, from)
        }
        return quantityChange
    }

    /**
     * Same locking, refusal and notification rules as setQuantity; returns true only when the
     * stock flag changed.
     */
    fun setInStock(newInStock: Boolean, newTimestamp: Date, accuracy: InventoryAccuracy?, from: CallingContext?): Boolean {
        val useSemaphore = Config.instance.isModelUpdateSemaphoresEnabled
        if (useSemaphore) {
            updateSemaphore.acquire()
        }
        releasingOnError(useSemaphore) { ensureHydrated() }
        if (!releasingOnError(useSemaphore) { canOverwrite(null) }) {
            if (useSemaphore) {
                updateSemaphore.release()
            }
            return false
        }
        var stockChange = false
        var timestampChange = false
        if (inStock != newInStock) {
            inStock = newInStock
            // The quantity is derived from the flag: in stock sets the configured shopping-bag
            // maximum, out of stock sets 0.
            quantity = if (newInStock) Config.instance.shoppingBagMaxItemQuantity else 0
            stockChange = true
        }
        if (timestamp != newTimestamp) {
            timestamp = newTimestamp
            timestampChange = true
        }
        if (this.accuracy != null) {
            this.accuracy = null
            timestampChange = true
        }
        if (stockChange || timestampChange) {
            releasingOnError(useSemaphore) { persist() }
        }
        if (useSemaphore) {
            updateSemaphore.release()
        }
        if (stockChange || timestampChange) {
            DataObjectStatus.notifyStatus(this, from)
        }
        return stockChange
    }

    /**
     * Returns the existing object for the uid, or the result of get(this, uid) when none is found.
     */
    override fun getRelated(uid: String): SkuOnlineInventory {
        val related = findByUid(this, uid)
        if (related == null) {
            return get(this, uid)
        }
        return related
    }

    companion object {
        /**
         * Returns null when the inventory config flag is off. When db is the context's region
         * database, returns the main-qualified name only if the table exists; otherwise returns
         * the name attachedColumn gives for the region database.
         */
        fun getQualifiedTableName(db: SqliteDB, context: ModelContext?): String? {
            var tableName: String? = null
            if (Config.instance.isEisEcommBopisInventoryEnabled) {
                if (db === context?.regionDB) {
                    if (db.tableExists("sku_online_inventory")) {
                        tableName = "main.sku_online_inventory"
                    }
                } else {
                    tableName = db.attachedColumn("sku_online_inventory", context?.regionDB)
                }
            }
            return tableName
        }
    }
}
