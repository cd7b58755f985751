/*
 * Keeps one order's coupon code in the local order_coupon_code table and reconciles what the user
 * typed with what the server reports. Getters hydrate from the row on first use. submitCode
 * records a new entry as unsynced and queues a shopping bag sync, and applyServerState later
 * writes back the server's uid, accepted code, errors and sync flag. Both mutators change fields
 * and persist while holding the per-object semaphore, then release it before notifying observers
 * and the owning order. forOrder sets the order link, and queryResultSet lists row uids for
 * filtered lookups.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.network.atgapi.action.ShoppingBagSyncAction
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.equalsIgnoreBlank
import com.veldevan.shop.util.nullIfEmpty
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * Represents a coupon code that has been submitted for a given order.
 *
 * @property code The coupon code submitted for the order.
 * @property acceptedCode The version of the coupon code that the server accepted.
 * @property synced Whether the code has been synced to the server.
 * @property timestamp The time at which the code value was last changed.
 * @property serverUid The unique identifier of the coupon code applied to the order according
 *     to the server.
 */
class OrderCouponCode : DataObject {
    private var orderUid: String? = null
    private var code: String? = null
    private var acceptedCode: String? = null
    private var serverUid: String? = null
    private var timestamp: Date? = null
    /**
     * Starts true, so an object whose hydrate found no row counts as synced.
     */
    private var synced = true
    /**
     * Binary semaphore held while applyServerState, submitCode and forOrder change fields (and
     * persist, in the first two); it is released before any observer is notified.
     */
    private val lock = Semaphore(1)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    fun getAcceptedCode(): String? {
        ensureHydrated()
        return acceptedCode
    }

    fun getCode(): String? {
        ensureHydrated()
        return code
    }

    fun getServerUid(): String? {
        ensureHydrated()
        return serverUid
    }

    /**
     * Returns true if a code has been entered and [hasErrors] returns false.
     */
    fun isCodeMissing(): Boolean {
        val code = getCode()
        return !code.isNullOrEmpty() && !hasErrors()
    }

    fun isSynced(): Boolean {
        ensureHydrated()
        return synced
    }

    /**
     * Applies the state reported by the server. Returns true if the errors, [serverUid] or
     * [acceptedCode] changed, in which case this object and its order are notified.
     */
    fun applyServerState(
        serverUid: String?,
        acceptedCode: String?,
        errorNamespace: String,
        errors: List<ErrorState>,
        timestamp: Date,
        synced: Boolean,
        context: CallingContext?
    ): Boolean {
        lock.acquire()
        ensureHydrated()
        // The Boolean from ErrorState.mergeStates seeds notify; the uid and accepted code checks
        // below can only turn it on, never off.
        var notify = ErrorState.mergeStates(this, errorNamespace, errors, context)
        if (this.serverUid != serverUid) {
            this.serverUid = serverUid
            notify = true
        }
        if (!this.acceptedCode.equalsIgnoreBlank(acceptedCode)) {
            this.acceptedCode = acceptedCode.nullIfEmpty()
            notify = true
        }
        // Timestamp and synced changes are saved but do not by themselves notify or make the
        // method return true.
        val timestampDidChange = this.timestamp != timestamp
        if (timestampDidChange) this.timestamp = timestamp
        val syncedDidChange = this.synced != synced
        if (syncedDidChange) this.synced = synced
        if (notify || syncedDidChange || timestampDidChange) persist()
        lock.release()

        // Notification runs after the semaphore is released; Order(this) only supplies the context
        // for findByUid, which looks up the owning order by orderUid so it is notified too.
        if (notify) {
            DataObjectStatus.notifyStatus(this, context)
            val order = Order(this)
            ensureHydrated()
            findByUid(order, orderUid)?.let { DataObjectStatus.notifyStatus(it, context) }
        }
        return notify
    }

    /**
     * Stores the given [code] locally, marks it as not synced and queues a shopping bag sync.
     * Returns true if the code changed or [force] is set.
     */
    fun submitCode(code: String?, requireAuth: Boolean, force: Boolean, context: CallingContext?): Boolean {
        lock.acquire()
        ensureHydrated()
        // With force set, an unchanged code is still re-stamped, marked unsynced and sent again.
        var notify = force
        if (!this.code.equalsIgnoreBlank(code)) {
            this.code = code.nullIfEmpty()
            notify = true
        }
        if (notify) {
            // A changed or forced code gets a fresh timestamp and stays synced = false until
            // applyServerState reports otherwise.
            timestamp = Date()
            synced = false
            flagError()
            persist()
        }
        lock.release()

        if (notify) {
            DataObjectStatus.notifyStatus(this, context)

            val order = Order(this)
            ensureHydrated()
            // The owning order's cached bag is synced first, then a ShoppingBagSyncAction carrying
            // requireAuth and this object is requeued.
            findByUid(order, orderUid)?.syncCachedBag(context)
            ShoppingBagSyncAction(requireAuth, this, context, null).requeue()
        }
        return notify
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.Region
    }

    override val sources: List<DataObjectSource> get() {
        return listOf(DataObjectSource.Local)
    }

    override val tableName: String get() {
        return "order_coupon_code"
    }

    override fun deleteAll() {
        modelContext?.getDatabaseFor(this)?.apply {
            execute("DELETE FROM main.order_coupon_code WHERE 1")
        }
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryUid("SELECT uid FROM main.order_coupon_code WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        // Without a database it returns false; with one it returns true even when no row matches,
        // leaving the fields at their defaults.
        val db = modelContext?.getDatabaseFor(this) ?: return false

        val resultSet = db.rawQuery("SELECT order_uid, code, accepted_code, timestamp, synced, server_uid FROM main.order_coupon_code WHERE uid = ?", uid)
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

        if (delete) {
            db.execute("DELETE FROM main.order_coupon_code WHERE uid = ?", uid)
        } else {
            ensureHydrated()
            // A row is never written with a null timestamp; a missing one is set to the current
            // time before the REPLACE, which inserts the row or, on a key conflict, replaces the
            // existing one.
            if (timestamp == null) {
                timestamp = Date()
            }

            db.execute("REPLACE INTO main.order_coupon_code(uid, order_uid, code, accepted_code, timestamp, synced, server_uid) VALUES (?, ?, ?, ?, ?, ?, ?)",
                uid, orderUid, code, acceptedCode, timestamp, synced, serverUid)
        }
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return OrderCouponCode(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val db = modelContext?.getDatabaseFor(this) ?: return SqliteResultSet()
        val parameters = ArrayList<Any?>()

        var query = "SELECT DISTINCT occ.uid FROM main.order_coupon_code AS occ"
        val where = StringBuilder("")
        val order = StringBuilder("")

        // A yearCode filter is matched against order_uid and an isGiftCard filter against the
        // synced column; with both set the query becomes SELECT DISTINCT occ.uid FROM
        // main.order_coupon_code AS occ WHERE occ.order_uid = ? AND occ.synced = ? ORDER BY
        // occ.uid.
        filter?.yearCode?.let { code ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
                .append(" occ.order_uid = ?")
            parameters.add(code)
        }

        filter?.isGiftCard?.let { isGiftCard ->
            where.append(if (where.isEmpty()) " WHERE" else " AND")
            where.append(" occ.synced = ?")
            addArgument(parameters, isGiftCard)
        }

        // order is always empty here, so the clause is always ORDER BY occ.uid, giving a stable
        // uid order.
        order.append(if (order.isEmpty()) " ORDER BY" else ",")
            .append(" occ.uid")

        query += where.toString() + order.toString()

        return db.rawQuery(query, parameters)
    }

    fun forOrder(orderUid: String): OrderCouponCode {
        // The object is fetched through get with orderUid as the uid argument; orderUid is then
        // set under the semaphore but not saved here, so it reaches the table only on a later
        // save.
        val orderCouponCode = get(this, orderUid)
        orderCouponCode.lock.acquire()
        orderCouponCode.orderUid = orderUid
        orderCouponCode.lock.release()
        return orderCouponCode
    }

}
