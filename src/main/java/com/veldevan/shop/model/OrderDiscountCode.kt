/*
 * Stores one order's discount code in the local order_discount_code table, holding the submitted
 * code, the accepted code, the server uid, a change timestamp and a synced flag. hydrate fills
 * these fields from the row with the object's uid, saveOrDelete writes them back or removes that
 * row, and queryResultSet returns matching uids for filtered lookups.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * Represents the discount code that has been submitted for a given order.
 *
 * @property code The discount code submitted for the order.
 * @property acceptedCode The version of the discount code that the server accepted.
 * @property synced Whether the code has been synced to the server.
 * @property timestamp The time at which the code value was last changed.
 * @property serverUid The unique identifier of the discount code applied to the order according
 *     to the server.
 */
class OrderDiscountCode : DataObject {
    private var orderUid: String? = null
    private var code: String? = null
    private var acceptedCode: String? = null
    private var serverUid: String? = null
    private var timestamp: Date? = null
    /**
     * The default of true stays in place when hydrate finds no row.
     */
    private var synced = true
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
        return "order_discount_code"
    }

    override fun deleteAll() {
        modelContext?.getDatabaseFor(this)?.apply {
            execute("DELETE FROM main.order_discount_code WHERE 1")
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryUid("SELECT uid FROM main.order_discount_code WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // Returns false only when no database is available; a missing row still yields true with
        // default fields.
        val db = modelContext?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery("SELECT order_uid, code, accepted_code, timestamp, synced, server_uid FROM main.order_discount_code WHERE uid = ?", uid)
        if (resultSet.next()) {
            orderUid = resultSet.getString(0)
            code = resultSet.getString(1)
            acceptedCode = resultSet.getString(2)
            timestamp = resultSet.getDate(3)
            synced = resultSet.getBoolean(4)
            serverUid = resultSet.getString(5)
        }
        resultSet.close()

        return true
    }

    override fun saveOrDelete(delete: Boolean) {
        val db = modelContext?.getDatabaseFor(this) ?: return

        // Deletion removes only this object's row, matched by uid.
        if (delete) {
            db.execute("DELETE FROM main.order_discount_code WHERE uid = ?", uid)
        } else {
            ensureHydrated()
            // A null timestamp is replaced with the current time so a saved row always has one.
            if (timestamp == null) {
                timestamp = Date()
            }

            // Arguments are collected through addArgument in the column order uid, order_uid,
            // code, accepted_code, timestamp, synced, server_uid to match the seven placeholders;
            // REPLACE inserts or, on a key conflict, overwrites the row.
            val parameters = ArrayList<Any?>()
            addArgument(parameters, uid)
            addArgument(parameters, orderUid)
            addArgument(parameters, code)
            addArgument(parameters, acceptedCode)
            addArgument(parameters, timestamp)
            addArgument(parameters, synced)
            addArgument(parameters, serverUid)
            db.execute("REPLACE INTO main.order_discount_code(uid, order_uid, code, accepted_code, timestamp, synced, server_uid) VALUES (?, ?, ?, ?, ?, ?, ?)",
                parameters)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return OrderDiscountCode(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = modelContext?.getDatabaseFor(this) ?: return SqliteResultSet()
        val parameters = ArrayList<Any?>()

        var query = "SELECT DISTINCT odc.uid FROM main.order_discount_code AS odc"
        val where = StringBuilder("")
        val order = StringBuilder("")

        // yearCode is compared with order_uid and isGiftCard with the synced column; with only
        // isGiftCard set the query ends WHERE odc.synced = ? ORDER BY odc.uid.
        filter?.yearCode?.let { code ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
                .append(" odc.order_uid = ?")
            parameters.add(code)
        }

        filter?.isGiftCard?.let { isGiftCard ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
            where.append(" odc.synced = ?")
            addArgument(parameters, isGiftCard)
        }

        // The order builder starts empty, so results are always sorted by odc.uid alone.
        order.append(if (order.isEmpty()) " ORDER BY" else ",")
            .append(" odc.uid")

        query += where.toString() + order.toString()

        return db.rawQuery(query, parameters)
    }

}
