/*
 * Stores one gift message row (order uid, recipient, sender, message and timestamp) in a local
 * SQLite table with Region scope. Fields load lazily: each public getter calls ensureHydrated,
 * which fills the fields through hydrate's select by uid. updateDetails changes the three text
 * fields, stamps the time and persists only when something differs. saveOrDelete writes the whole
 * row with REPLACE or removes it, and queryResultSet returns matching uids, optionally filtered by
 * order uid and sorted by timestamp.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.UUID
import java.util.concurrent.Semaphore

class GiftMessage : DataObject {
    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    override val tableName: String
        get() = "gift_message"

    private var orderUid: String? = null
    private var recipientValue: String? = null
    private var senderValue: String? = null
    private var messageValue: String? = null

    val recipient: String?
        get() {
            ensureHydrated()
            return recipientValue
        }
    val sender: String?
        get() {
            ensureHydrated()
            return senderValue
        }
    val message: String?
        get() {
            ensureHydrated()
            return messageValue
        }

    private var timestamp: Date? = null

    /**
     * Locks only when Config enables model update semaphores, and it belongs to one instance, so
     * it orders writers of a single object rather than of the table.
     */
    private val semaphore = Semaphore(1)

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun deleteAll() {
        context?.getDatabaseFor(this)?.apply {
            execute("DELETE FROM main.$tableName WHERE 1")
        }
    }

    /**
     * This is where all the data in the row gets brought into memory. If a field isn't
     * fetched in the query, then there's no point setting it on the instance.
     */
    override fun hydrate(): Boolean {
        val db = context?.getDatabaseFor(this) ?: return false

        val rs = db.rawQuery("SELECT order_uid, recipient, sender, message, timestamp FROM main.$tableName WHERE uid = ?", uid)
        // If no row has this uid, the fields keep their current values and the method still
        // returns true; false only means there was no database.
        if (rs.next()) {
            orderUid = rs.getString(0)
            recipientValue = rs.getString(1)
            senderValue = rs.getString(2)
            messageValue = rs.getString(3)
            timestamp = rs.getDate(4)
        }
        rs.close()
        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        ensureHydrated() // Make sure all the values are hydrated.
        val db = context?.getDatabaseFor(this) ?: return
        if (delete) {
            db.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
        } else {
            // REPLACE inserts the row or overwrites one that conflicts on a unique key, so the
            // same statement serves both new and existing objects.
            db.execute(
                "REPLACE INTO main.$tableName(uid, order_uid, recipient, sender, message, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                uid, orderUid, recipientValue, senderValue, messageValue, timestamp
            )
        }
    }

    fun updateDetails(recipient: String?, sender: String?, message: String?): Boolean {
        // The flag is read once, so the release below matches the acquire even if the setting
        // changes during the call.
        val flag = Config.instance.isModelUpdateSemaphoresEnabled
        if (flag) {
            semaphore.acquire()
        }

        var updated = false
        ensureHydrated()

        if (this.recipientValue != recipient) {
            updated = true
            this.recipientValue = recipient
        }

        if (this.senderValue != sender) {
            updated = true
            this.senderValue = sender
        }

        if (this.messageValue != message) {
            updated = true
            this.messageValue = message
        }

        // Save the object if anything has changed.
        if (updated) {
            // For example, the same recipient and sender with a new message sets updated,
            // refreshes the timestamp and persists; three identical values return false with no
            // write.
            timestamp = Date()
            persist()
        }

        if (flag) {
            semaphore.release()
        }
        return updated
    }

    override fun create2(context: ModelContext?, uid: String, source: DataObjectSource?) = GiftMessage(context, uid, source)

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()

        val args = mutableListOf<Any?>()

        var cteJoin = "SELECT DISTINCT gm.uid FROM main.$tableName AS gm"
        var whereClause = ""
        var orderByClause = ""

        // The filter's yearCode is compared with order_uid; without a filter, every row's uid is
        // returned.
        filter?.yearCode?.also { order_uid ->
            whereClause += (if (whereClause.length > 0) " AND" else " WHERE") + " gm.order_uid = ?"
            args.add(order_uid)
        }

        sort?.also {
            val dir = it.direction.value
            when(it.name) {
                // Both sort names order by timestamp, with the direction's value appended; any
                // other name adds no ORDER BY.
                DataObjectSort.SortName.Hours, DataObjectSort.SortName.EventName -> {
                    orderByClause += " ORDER BY gm.timestamp $dir"
                }
                else -> {
                    // Other sorts are not supported and leave the order unchanged.
                    "$it is not supported"
                }
            }
        }

        return db.rawQuery(cteJoin + whereClause + orderByClause, args)
    }

    fun withOrderUid(orderUid: String): GiftMessage {
        // Each call makes a fresh random uid, and orderUid is set only in memory; saveOrDelete
        // writes it to the row later.
        val uid = UUID.randomUUID().toString()
        val giftMessage = get(this, uid)
        val flag = Config.instance.isModelUpdateSemaphoresEnabled
        if (flag) {
            giftMessage.semaphore.acquire()
        }

        giftMessage.orderUid = orderUid

        if (flag) {
            giftMessage.semaphore.release()
        }
        return giftMessage
    }
}
