/*
 * Broadcasts a change of the selected store. SelectedStoreStatus wraps a Store that may be null,
 * and notifyStore logs it and hands it to every listener in the single file-level Notifier, which
 * all instances share.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Logger
import com.veldevan.kernel.Notifier

private val tag = SelectedStoreStatus::class.java.simpleName

private val listeners = Notifier<SelectedStoreStatus.SelectedStoreStatusListener>()

class SelectedStoreStatus(val store: Store?) {

    interface SelectedStoreStatusListener {
        fun onStatusChanged(model: SelectedStoreStatus)
    }

    companion object {
        @JvmStatic
        fun notifyStore(model: SelectedStoreStatus) {
            Logger.d(tag, "$model: ${model.store?.storeName}")
            // Each target is cast to SelectedStoreStatusListener, so only listeners of that type
            // may be registered here.
            listeners.notifyTargets(object : Notifier.NotificationRunnable() {
                override fun onNotify(listener: Any) {
                    (listener as SelectedStoreStatusListener).onStatusChanged(model)
                }
            })
        }
    }
}
