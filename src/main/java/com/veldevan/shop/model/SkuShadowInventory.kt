/*
 * Stores shadow inventory records in a regional SQLite table, each keyed by its own uid and
 * pointing to a sku uid, with stock flag, quantity, event type, shadow system and timestamp.
 * hydrate loads one row into the private fields, and saveOrDelete hydrates first, then replaces or
 * deletes the row. Event type and shadow system are stored as their rawValue integers and mapped
 * back through the enums on load. queryResultSet returns record uids filtered by sku uid, by
 * product through a join on sku_uid, and by a timestamp cutoff.
 */
package com.veldevan.shop.model

import app.gateway.TextUtils2
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

class SkuShadowInventory : DataObject {
    /**
     * Creates the table only when it is absent and does not alter a table that already exists.
     */
    fun createTable(db: SqliteDB) {
        val table = tableName
        if (!db.tableExists(table)) {
            val statement = """
            CREATE TABLE $table (
                uid TEXT PRIMARY KEY,
                sku_uid TEXT NOT NULL,
                in_stock BOOLEAN DEFAULT 0,
                quantity INTEGER DEFAULT 0,
                event_type INTEGER DEFAULT 0,
                shadow_system INTEGER DEFAULT 0,
                timestamp TIME NOT NULL
            );
            """
            db.execute(statement)
        }
    }

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(bearer: DataObject?) : super(bearer)

    private var updateSemaphore = Semaphore(1)
    private var skuUid: String? = null
    private var inStock: Boolean? = null
    private var quantity: Int? = null
    private var eventType: EventType? = null
    private var shadowSystem: ShadowSystem? = null
    private var timestamp: Date? = null
    override val tableName: String
        get() = "sku_shadow_inventory"
    public override val scope: DataObjectScope
        get() = DataObjectScope.Region

    public override val sources: List<DataObjectSource>
        get() {
            val sources: MutableList<DataObjectSource> = ArrayList()
            sources.add(DataObjectSource.Local)
            return sources
        }

    protected override fun deleteAll() {
        val db = modelContext?.getDatabaseFor(this)
        db?.execute("DELETE FROM main.$tableName WHERE 1")
    }

    protected override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(TextUtils2.concatAfterChecks(db, "db", uid, "uid", "SELECT uid FROM main.", tableName, " WHERE uid = ?"), uid) != null
    }

    /**
     * Returns false only when no database is available; when no row matches, the fields keep their
     * values. The column indices follow the SELECT list, so event_type is index 2 and quantity
     * index 3.
     */
    protected override fun hydrate(): Boolean {
        val db = modelContext?.getDatabaseFor(this) ?: return false
        val set = db.rawQuery(TextUtils2.concatThreeStrings("SELECT sku_uid, in_stock, event_type, quantity, shadow_system, timestamp FROM main.", tableName, " WHERE uid = ?"), uid)
        if (set.next()) {
            skuUid = set.getString(0)
            inStock = set.getBoolean(1)
            val eventTypeValue = set.getInt(2)
            // The column default of 0 matches no constant, so such rows load with a null
            // eventType; the same applies to shadowSystem below.
            eventType = EventType.values().firstOrNull { it.rawValue == eventTypeValue }
            quantity = set.getInt(3)

            val rawShadowSystem = set.getInt(4)
            shadowSystem = ShadowSystem.values().firstOrNull { it.rawValue == rawShadowSystem }
            timestamp = set.getDate(5)
        }
        set.close()
        return true
    }

    /**
     * Hydrates before writing so fields not set in memory keep their stored values instead of
     * being replaced with nulls; a missing timestamp is set to now because the column is NOT NULL.
     */
    protected override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = modelContext?.getDatabaseFor(this)
        if (db == null) {
            return
        }
        if (delete) {
            db.execute("DELETE FROM main." + tableName + " WHERE uid = ?", uid)
        } else {
            if (timestamp == null) {
                timestamp = Date()
            }
            db.execute(
                TextUtils2.concatThreeStrings("REPLACE INTO main.", tableName, " (uid, sku_uid, in_stock, event_type, quantity, shadow_system, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)"),
                uid,
                skuUid,
                inStock,
                eventType?.rawValue,
                quantity,
                shadowSystem?.rawValue,
                timestamp
            )
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return SkuShadowInventory(context, uid, source)
    }

    /**
     * Conditions are joined with " WHERE" for the first and " AND" for later ones, and args stay
     * in placeholder order.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = modelContext?.getDatabaseFor(this) ?: return SqliteResultSet()
        val table = TextUtils2.concatThreeStrings("SELECT DISTINCT ssi.uid FROM main.", tableName, " AS ssi")
        val joins = StringBuilder("")
        val tokens = StringBuilder("")
        val args = ArrayList<Any?>()
        val modifiedBefore = filter?.modifiedDate
        // The filter's mediaUrl value is matched against sku_uid, so several shadow records for
        // one sku can match.
        val specificSku = filter?.mediaUrl
        if (specificSku != null) {
            TextUtils2.processBuildersAndList(tokens, if (tokens.length > 0) " AND" else " WHERE", tokens, " ssi.sku_uid = ?", args, specificSku)
        }
        val rsku = filter?.regionCode
        val product = findByUid(Product(this), rsku) as Product?
        if (rsku != null && product != null) {
            var productSkuTable: String? = null
            val dummySkuUid = ProductSku(this)
            val productDb = product.modelContext?.getDatabaseFor(product)
            // A product from the same source uses the main product sku table when it exists;
            // otherwise the table comes from attachedColumn on the product's database. When
            // neither applies, the product restriction is skipped.
            if (product.source == source) {
                if (db.tableExists(dummySkuUid.tableName)) {
                    productSkuTable = "main." + dummySkuUid.tableName
                }
            } else if (productDb != null) {
                productSkuTable = db.attachedColumn(dummySkuUid.tableName, productDb)
            }
            if (productSkuTable != null) {
                // The join uses the record's sku_uid rather than its own uid; DISTINCT keeps each
                // record uid once when several product sku rows match.
                joins.append(" JOIN $productSkuTable AS psku ON ssi.sku_uid = psku.sku_uid")
                TextUtils2.processBuildersAndList(tokens, if (tokens.length > 0) " AND" else " WHERE", tokens, " psku.product_uid = ?", args, rsku)
            }
        }
        if (modifiedBefore != null) {
            tokens.append(if (tokens.length > 0) " AND" else " WHERE")
            tokens.append(" ssi.timestamp < ?")
            addArgument(args, modifiedBefore)
        }
        // Non-default sorts are logged and ignored.
        if (sort != null && sort.name != DataObjectSort.SortName.Default) {
            TextUtils2.logSortError(sort, " is not supported")
        }
        return db.rawQuery(table + joins + tokens, args)
    }

    /**
     * rawValue is the integer written to event_type, so changing a value changes how stored rows
     * are read back.
     */
    enum class EventType(val rawValue: Int) {
        Bag(1),
        OrderPlaced(2),
        Pdp(3);

        companion object
    }

    /**
     * rawValue is the integer written to shadow_system.
     */
    enum class ShadowSystem(val rawValue: Int) {
        Atg(1),
        Eis(2);

        companion object
    }

    companion object
}
