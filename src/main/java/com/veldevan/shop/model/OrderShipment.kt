/*
 * Keeps an order's shipment tracking data (carrier, tracking number, status and dates) in the
 * local order_shipment table. update compares incoming values with the hydrated ones. Only when
 * any differ does it replace and persist all of them under the semaphore, then notify observers
 * after releasing it. hydrate and saveOrDelete move the fields between object and row, turning
 * Status to and from its rawValue text, and queryResultSet lists shipment uids, optionally for one
 * order.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.util.CallingContext
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * Represents the shipment tracking details of an order.
 */
class OrderShipment : DataObject {

    private var orderUid: String? = null
    private var carrier: String? = null
    private var trackingNumber: String? = null
    private var status: Status? = null
    private var statusDate: Date? = null
    private var timestamp: Date? = null
    private var deliveryGuaranteedDate: Date? = null
    private var deliveryEstimatedDate: Date? = null

    /**
     * Binary semaphore serialising update's compare, assign and persist steps.
     */
    private val lock = Semaphore(1)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Local)
    }

    override val tableName: String get() {
        return "order_shipment"
    }

    override fun deleteAll() {
        modelContext?.getDatabaseFor(this)?.apply {
            execute("DELETE FROM main.order_shipment WHERE 1")
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryUid("SELECT uid FROM main.order_shipment WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // Returns false without a database; a missing row leaves every field null yet still
        // returns true.
        val db = modelContext?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery("SELECT order_uid, carrier, tracking_number, status, status_date, timestamp, delivery_guaranteed_date, delivery_estimated_date FROM main.order_shipment WHERE uid = ?", uid)
        if (resultSet.next()) {
            orderUid = resultSet.getString(0)
            carrier = resultSet.getString(1)
            trackingNumber = resultSet.getString(2)
            // The stored text is matched against each Status rawValue; an unknown or null value
            // leaves status null, so "delivered" becomes Delivered but "lost" becomes null.
            status = resultSet.getString(3)?.let { value -> Status.values().firstOrNull { it.rawValue == value }}
            statusDate = resultSet.getDate(4)
            timestamp = resultSet.getDate(5)
            deliveryGuaranteedDate = resultSet.getDate(6)
            deliveryEstimatedDate = resultSet.getDate(7)
        }
        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated()
        val db = modelContext?.getDatabaseFor(this) ?: return

        if (delete) {
            db.execute("DELETE FROM main.order_shipment WHERE uid = ?", uid)
        } else {
            // status is written as its rawValue; REPLACE inserts or, on a key conflict, overwrites
            // the row for this uid.
            db.execute("REPLACE INTO main.order_shipment(uid, order_uid, carrier, tracking_number, status, status_date, timestamp, delivery_guaranteed_date, delivery_estimated_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uid, orderUid, carrier, trackingNumber, status?.rawValue, statusDate, timestamp, deliveryGuaranteedDate, deliveryEstimatedDate)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return OrderShipment(context, uid, source)
    }

    /**
     * Stores the tracking details reported for this shipment. Only a real change is saved and
     * notified.
     *
     * @return true if the shipment changed
     */
    fun update(orderUid: String?, carrier: String?, trackingNumber: String?, status: Status?, statusDate: Date?, timestamp: Date?,
               deliveryGuaranteedDate: Date?, deliveryEstimatedDate: Date?, context: CallingContext?): Boolean {
        lock.acquire()
        ensureHydrated()
        // All eight fields are compared; one difference, such as a new statusDate, causes every
        // field to be overwritten with the arguments, so a null argument clears the stored value.
        val changed = this.orderUid != orderUid || this.carrier != carrier || this.trackingNumber != trackingNumber ||
            this.status != status || this.statusDate != statusDate || this.timestamp != timestamp ||
            this.deliveryGuaranteedDate != deliveryGuaranteedDate || this.deliveryEstimatedDate != deliveryEstimatedDate
        if (changed) {
            this.orderUid = orderUid
            this.carrier = carrier
            this.trackingNumber = trackingNumber
            this.status = status
            this.statusDate = statusDate
            this.timestamp = timestamp
            this.deliveryGuaranteedDate = deliveryGuaranteedDate
            this.deliveryEstimatedDate = deliveryEstimatedDate
            // Persisting happens while the semaphore is held, so a concurrent update cannot
            // interleave its assignments with this save.
            persist()
        }
        lock.release()
        // Observers are notified after release, and only when something changed.
        if (changed) {
            DataObjectStatus.notifyStatus(this, context)
        }
        return changed
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = modelContext?.getDatabaseFor(this) ?: return SqliteResultSet()
        val parameters = ArrayList<Any?>()

        val where = StringBuilder("")
        val order = StringBuilder("")

        // yearCode is compared with order_uid; with it set the query is SELECT DISTINCT os.uid
        // FROM main.order_shipment AS os WHERE os.order_uid = ? ORDER BY os.uid, and without it
        // every shipment uid is returned.
        filter?.yearCode?.let { code ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
                .append(" os.order_uid = ?")
            parameters.add(code)
        }

        order.append(if (order.isEmpty()) " ORDER BY" else ",")
            .append(" os.uid")

        return db.rawQuery("SELECT DISTINCT os.uid FROM main.order_shipment AS os$where$order", parameters)
    }

    enum class Carrier(private val rawValue: String) {
        Fedex("fedex"),
        Ups("ups");

        companion object
    }

    /**
     * rawValue is the text stored in the status column and the key hydrate uses to map it back.
     */
    enum class Status(val rawValue: String) {
        Processing("processing"),
        InTransit("in_transit"),
        OutForDelivery("out_for_delivery"),
        Delivered("delivered"),
        Delayed("delayed"),
        Undeliverable("undeliverable"),
        Exception("exception"),
        Other("other");

        companion object
    }
}
