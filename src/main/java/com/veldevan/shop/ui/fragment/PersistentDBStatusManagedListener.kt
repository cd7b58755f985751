/*
 * Subscribes to DBStatus and runs a callback with the forced flag whenever an update finishes for
 * one of the chosen StaticDB types. It moves through registration states. Register subscribes on
 * first use and replays any status held while unregistered. Unregister keeps the subscription but
 * starts holding statuses, and destroy unsubscribes. While unregistered, only the latest matching
 * status is kept.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.DBStatus
import com.veldevan.shop.model.StaticDB

/**
 * Listens to updates on [dbTypes] and invokes [callback] when one that matches [dbTypes] is performed.
 * Note that this class is *not* thread-safe.
 */
class PersistentDBStatusManagedListener(
    private val dbTypes: Set<StaticDB.StaticDBType> = allDbTypes,
    private val callback: ((forceRegionLoad: Boolean) -> Unit)
) : ManagedListener, DBStatus.DBStatusListener {

    private var state: RegistrationState = RegistrationState.Uninitialized
    private var pendingStatus: DBStatus? = null

    override fun register() {
        if (state == RegistrationState.Uninitialized) {
            DBStatus.addListener(this)
        }
        // State is set before the replay so the held status reaches the callback instead of being
        // held again.
        state = RegistrationState.Registered
        pendingStatus?.let { status ->
            onStatusChanged(status)
            pendingStatus = null
        }
    }

    override fun unregister() {
        if (state == RegistrationState.Registered) {
           state = RegistrationState.Unregistered
        }
    }

    override fun destroy() {
        // Nothing is removed when the listener was never registered.
        if (state == RegistrationState.Registered || state == RegistrationState.Unregistered) {
            DBStatus.removeListener(this)
            state = RegistrationState.Destroyed
            pendingStatus = null
        }
    }

    override fun onStatusChanged(dbStatus: DBStatus) {
        if (dbStatus.statusType == DBStatus.StatusType.UPDATE_FINISHED && dbTypes.contains(dbStatus.type)) {
            when (state) {
                RegistrationState.Unregistered -> pendingStatus = dbStatus
                else -> callback(dbStatus.forced)
            }
        }
    }

    companion object {
        /**
         * Default set: every StaticDBType, so the callback runs for updates of any database.
         */
        private val allDbTypes: Set<StaticDB.StaticDBType> = StaticDB.StaticDBType.values().toSet()
    }
}
