package com.veldevan.shop.model

import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext
import java.util.Date
import java.util.concurrent.Semaphore

/**
 * One row per communication type. A subscription's uid is the raw value of its CommunicationType,
 * which is the key used by findSubscription, getOrCreateSubscription and the migration in
 * createTable.
 */
class ProfileEmailSubscription : DataObject {
    private var communicationType: CommunicationType? = null

    /**
     * A flag indicating whether the subscription is enabled, or not.
     */
    val subscribed: Boolean
        get() {
            ensureHydrated()
            return _subscribed
        }
    private var _subscribed = false

    private var timestamp: Date? = null

    /**
     * A flag indicating whether the subscription state is consistent with the server side.
     */
    val synced: Boolean
        get() {
            ensureHydrated()
            return _synced
        }
    private var _synced = false

    private val updateLock = Semaphore(1)

    //==================================================
    // DataObject interface implementation
    //==================================================
    override val tableName: String
        get() = "profile_email_subscription"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    override val sources: List<DataObjectSource>
        get() = listOf(DataObjectSource.Local)

    override fun create2(context: ModelContext?, uid: Uid, source: DataObjectSource?): DataObject {
        return ProfileEmailSubscription(context, uid, source)
    }

    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val database = context?.getDatabaseFor(this)
        if (database != null) {
            // Without a communicationType filter, every subscription uid is returned.
            val selectTemplate = "SELECT DISTINCT pes.uid FROM main.$tableName AS pes"
            val select = StringBuilder(selectTemplate)
            val params = mutableListOf<Any?>()
            val where = StringBuilder("")

            val communicationType = filter?.communicationType

            if (communicationType != null) {
                where.append(if (where.isEmpty()) " WHERE" else " AND")
                where.append(" pes.communication_type = ?")
                param(params, communicationType.rawValue)
            }

            select.append(where)

            return database.query(select.toString(), params)
        }

        return SqliteResultSet()
    }

    override fun exists(db: SqliteDB, uid: Uid): Boolean {
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    override fun hydrate(): Boolean {
        val database = context?.getDatabaseFor(this)
        if (database != null) {
            val query = database.query("SELECT communication_type, subscribed, timestamp, " +
                                       "synced FROM main.${tableName} WHERE uid = ?", uid)

            // With no matching row the defaults stay (not subscribed, not synced) and true is
            // still returned.
            if (query.next()) {
                val communicationTypeValue = query.getString(0)
                // A stored value that matches no CommunicationType leaves communicationType null.
                communicationType = enumValues<CommunicationType>().firstOrNull { it.rawValue == communicationTypeValue }
                _subscribed = query.getBoolean(1)
                timestamp = query.getDate(2)
                _synced = query.getBoolean(3)
            }

            query.close()
            return true
        }
        return false
    }

    override fun saveOrDelete(delete: Boolean) {
        // Hydrates first because REPLACE rewrites the whole row, so any fields not yet loaded must
        // carry their stored values.
        ensureHydrated()
        val database = context?.getDatabaseFor(this)
        if (database != null) {
            if (delete)
                database.execute("DELETE FROM main.$tableName WHERE uid = ?", uid)
            else {
                // The timestamp column is NOT NULL, so a subscription that was never given a time
                // is stamped with the current time on its first save.
                if (timestamp == null)
                    timestamp = Date()

                database.execute("REPLACE INTO main.$tableName(uid, communication_type, " +
                                 "subscribed, timestamp, synced) VALUES (?, ?, ?, ?, ?)", uid,
                                 communicationType?.rawValue, this._subscribed, timestamp, _synced)
            }
        }
    }

    override fun deleteAll() {
        // WHERE 1 matches every row, so this empties the table.
        context?.getDatabaseFor(this)?.execute("DELETE FROM main.$tableName WHERE 1")
    }

    fun createTable(db: SqliteDB) {
        val type = CommunicationType.Product
        // Creation and migration only happen when the table is missing, so the copy from the
        // profile info table runs once per database.
        if (!db.tableExists(tableName)) {
            db.execute("CREATE TABLE $tableName (uid TEXT PRIMARY KEY,communication_type TEXT NOT NULL," +
                       "subscribed BOOLEAN DEFAULT 0,timestamp TIME NOT NULL,synced BOOLEAN DEFAULT 0)")
            // Carry over the e-mail flag of an existing profile info table.
            if (db.tableExists(ProfileInfo(this).tableName)) {
                if (db.hasColumn("receive_email_updates", ProfileInfo(this).tableName)) {
                    // Both uid and communication_type are set to Product's raw value. The copied
                    // row is therefore the one that findSubscription(CommunicationType.Product)
                    // returns.
                    db.execute("INSERT INTO $tableName SELECT ? AS uid, ? AS communication_type, " +
                               "receive_email_updates AS subscribed, timestamp, synced FROM " +
                               "${ProfileInfo(this).tableName} WHERE 1", type.rawValue, type.rawValue)
                }
            }
        }
    }

    //==================================================
    // Logic
    // Here you can work with DataObject-specific
    // logic, extended functionality, etc.
    //==================================================
    constructor(modelContext: ModelContext?, uid: Uid, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    /**
     * Returns a [ProfileEmailSubscription] instance associated with the [communicationType] or
     * creates a new one if the corresponding record does not exist.
     * @param communicationType the communication type of requested subscription.
     * @return a subscription instance associated with the communication type specified.
     * @see communicationType
     */
    fun getOrCreateSubscription(communicationType: CommunicationType): ProfileEmailSubscription {
        // On a new instance only the in-memory communicationType is set here. saveOrDelete writes
        // it to the table when the object is saved.
        return findSubscription(communicationType) ?: let {
            get(this, communicationType.rawValue).apply {
                val modelUpdateSemaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled

                if (modelUpdateSemaphoresEnabled)
                    // The lock is taken only when the config flag is on. Every update method here
                    // follows the same rule.
                    updateLock.acquire()
                this.communicationType = communicationType
                if (modelUpdateSemaphoresEnabled)
                    updateLock.release()
            }
        }
    }

    /**
     * Updates the subscription with the given state.
     * Observers are notified only when the subscribed flag changes.
     * @param subscribed a flag indicating whether the subscription is enabled, or not.
     * @param timestamp the date and time of the last modification of the subscription.
     * @param synced a flag indicating whether the subscription state is consistent with the server side.
     * @param callingContext (optional) a context initiates the update.
     * @return a flag indicating whether the subscribed flag differs from the current one.
     */
    fun updateSubscription(subscribed: Boolean, timestamp: Date?, synced: Boolean,
                           callingContext: CallingContext?): Boolean {
        val modelUpdateSemaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled
        var status = false
        var changed = false

        if (modelUpdateSemaphoresEnabled)
            updateLock.acquire()

        ensureHydrated()

        // status tracks only the subscribed flag, while changed covers timestamp and synced. A
        // change in either one persists the row, but only status triggers a notification.
        if (_subscribed != subscribed) {
            status = true
            _subscribed = subscribed
        }
        // A null timestamp keeps the stored one. If no timestamp is stored yet, compareTo is never
        // called, the result is null rather than 0, and it counts as a change.
        timestamp?.let {
            if (this.timestamp?.compareTo(it) != 0) {
                changed = true
                this.timestamp = it
            }
        }
        if (_synced != synced) {
            changed = true
            _synced = synced
        }

        if (changed || status)
            persist()

        if (modelUpdateSemaphoresEnabled)
            updateLock.release()

        // Observers are notified after the lock is released, so they never run while it is held.
        if (status)
            DataObjectStatus.notifyStatus(this, callingContext)

        return status
    }

    /**
     * Sets the subscribtion enabled/disabled state to the given [value].
     * @param value a flag indicating whether the subscription should be enabled, or not.
     * @param callingContext (optional) a context initiates the update.
     */
    fun setSubscribed(value: Boolean, callingContext: CallingContext?) {
        val modelUpdateSemaphoresEnabled = Config.instance.isModelUpdateSemaphoresEnabled
        var status = false

        if (modelUpdateSemaphoresEnabled)
            updateLock.acquire()

        ensureHydrated()

        if (_subscribed != value) {
            status = true
            _subscribed = value
        }

        // A local change stamps the current time and marks the state as not synced with the server
        // before a sync action is queued below.
        if (status) {
            timestamp = Date()
            _synced = false
            persist()
        }

        if (modelUpdateSemaphoresEnabled)
            updateLock.release()

        if (status) {
            DataObjectStatus.notifyStatus(this, callingContext)

            // The sync action depends on the SFCC feature flag.
            if (Config.instance.isSfccEnabled) {
                AuthAction(AuthAction.AuthActionType.EmailSignupSync, this, callingContext, null).requeue()
            } else {
                AuthAction(AuthAction.AuthActionType.ProfileInfoSync, this, callingContext
                ) { _, _, _ ->
                    // Do nothing.
                }.requeue()
            }

        }
    }

    /**
     * Returns a profile e-mail subscription instance associated with the communication type
     * specified.
     * @param communicationType a communication type of requested subscription.
     * @return an instance associated with the communication type specified, or null otherwise, if
     * no instance with required communication type exists.
     * @see communicationType
     * @see CommunicationType
     */
    fun findSubscription(communicationType: CommunicationType): ProfileEmailSubscription? {
        // The lookup uses the communication type's raw value as the uid. It returns null when no
        // such row exists.
        return findByUid(this, communicationType.rawValue)
    }
}
