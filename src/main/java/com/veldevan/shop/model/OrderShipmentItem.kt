/*
 * Stores one shipped line, a sku uid and quantity tied to an order shipment uid, as a row in the
 * region-scope Local database. Fields load lazily: hydrate reads the row by uid, and update and
 * saveOrDelete call ensureHydrated before they compare or write. update changes the three fields
 * together under a semaphore and persists only on a real change. It posts the status notification
 * after the lock is released. queryResultSet returns matching uids ordered by uid.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import java.util.concurrent.Semaphore

class OrderShipmentItem : DataObject {

    /**
     * One-permit semaphore used as a lock, so the compare-and-persist in update runs for one
     * caller at a time on this instance.
     */
    private val mutex = Semaphore(1)

    private var orderShipmentUid: String? = null
    private var skuUid: String? = null
    private var quantity: Int? = null

    override val tableName get() = "order_shipment_item"

    override val scope get() = DataObjectScope.Region

    override val sources get() = listOf(DataObjectSource.Local)

    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)
    constructor(contextBearer: DataObject?) : super(contextBearer)

    override fun deleteAll() {
        // WHERE 1 is always true, so every row of the table is removed.
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.order_shipment_item WHERE 1")
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString("SELECT uid FROM main.${tableName} WHERE uid = ?", uid) != null
    }

    /**
     * Returns false only when no database is available; when no row has this uid it still returns
     * true and leaves the fields as they were.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false
        db.query("SELECT order_shipment_uid, sku_uid, quantity FROM main.${tableName} WHERE uid = ?", uid).run {
            if (next()) {
                orderShipmentUid = getString(0)
                skuUid = getString(1)
                quantity = getInt(2)
            }

            close()
        }

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()

        val db = context?.getDatabaseFor(this) ?: return

        if (delete) {
            db.execute("DELETE FROM main.${tableName} WHERE uid = ?", uid)
            return
        }

        // SQLite REPLACE inserts the row and, if it conflicts with an existing row on a unique
        // key, replaces that row, so one statement covers insert and update.
        db.execute("REPLACE INTO main.${tableName}(uid, order_shipment_uid, sku_uid, quantity) VALUES (?, ?, ?, ?)", uid, orderShipmentUid, skuUid, quantity)
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return OrderShipmentItem(context, uid, source)
    }

    /**
     * Stores the shipped sku and quantity. Only a real change is saved and notified.
     *
     * @return true if the line changed
     */
    fun update(orderShipmentUid: String?, skuUid: String?, quantity: Int?, context: CallingContext?): Boolean {
        mutex.acquire()
        ensureHydrated()
        // Example: stored quantity 2, called with the same uids and quantity 3, so changed is true
        // and all three fields are rewritten and persisted once.
        val changed = this.orderShipmentUid != orderShipmentUid || this.skuUid != skuUid || this.quantity != quantity
        if (changed) {
            this.orderShipmentUid = orderShipmentUid
            this.skuUid = skuUid
            this.quantity = quantity
            persist()
        }
        // Released before notifying, so the notification below runs outside the lock.
        mutex.release()
        if (changed) {
            DataObjectStatus.notifyStatus(this, context)
        }
        return changed
    }

    /**
     * Bindings are appended in placeholder order. With both filters set the query is SELECT
     * DISTINCT osi.uid FROM main.order_shipment_item AS osi JOIN order_shipment os ON os.uid =
     * osi.order_shipment_uid WHERE osi.order_shipment_uid = ? AND os.order_uid = ? ORDER BY
     * osi.uid, bound to warehouseCode then yearCode.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        // local data only
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        val bindings = mutableListOf<Any>()
        val q = "SELECT DISTINCT osi.uid FROM main.${tableName} AS osi"

        var join = ""
        var where = ""
        var order = ""

        filter?.warehouseCode?.let {
            where = buildString {
                append(where)
                append(if (where.isEmpty()) " WHERE" else " AND")
                append(" osi.order_shipment_uid = ?")
                bindings.add(it)
            }
        }

        // The yearCode value needs the order_shipment join because order_uid is read from the
        // shipment row, not the item row.
        filter?.yearCode?.let {
            join = buildString {
                append(join)
                append(" JOIN order_shipment os ON os.uid = osi.order_shipment_uid")
            }

            where = buildString {
                append(where)
                append(if (where.isEmpty()) " WHERE" else " AND")
                append(" os.order_uid = ?")
                bindings.add(it)
            }
        }

        order = buildString {
            append(order)
            append(if (order.isEmpty()) " ORDER BY" else ",")
            append(" osi.uid")
        }

        return db.query("${q}${join}${where}${order}", bindings)
    }

}
