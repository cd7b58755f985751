/*
 * Calls back whenever ModelContextStatus reports a region load. Register subscribes on first use
 * and replays any region load held while unregistered. Unregister keeps the subscription but holds
 * the latest region load, and destroy unsubscribes. Other status types are ignored. Region loads
 * arriving in the uninitialized or destroyed state are dropped rather than held.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.ModelContextStatus

/**
 * Listens to updates on [ModelContextStatus] until destroyed and invokes [callback] when a region load occurs.
 * Note that this class is *not* thread-safe.
 */
class PersistentModelContextStatusManagedListener(private val callback: (() -> Unit)) : ManagedListener,
    ModelContextStatus.ModelContextStatusListener {

    private var state: RegistrationState = RegistrationState.Uninitialized
    private var pendingStatus: ModelContextStatus? = null

    override fun register() {
        if (state == RegistrationState.Uninitialized) {
            ModelContextStatus.addListener(this)
        }
        // Set before the replay so the held status goes straight to the callback.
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
        // Only a listener that was registered at some point has anything to remove.
        if (state == RegistrationState.Registered || state == RegistrationState.Unregistered) {
            ModelContextStatus.removeListener(this)
            state = RegistrationState.Destroyed
            pendingStatus = null
        }
    }

    override fun onStatusChanged(status: ModelContextStatus) {
        when (status.status) {
            ModelContextStatus.StatusType.REGION_LOADED -> { when (state) {
                RegistrationState.Registered -> callback()
                RegistrationState.Unregistered -> pendingStatus = status
                else -> { }
            } }
            else -> { }
        }
    }
}
