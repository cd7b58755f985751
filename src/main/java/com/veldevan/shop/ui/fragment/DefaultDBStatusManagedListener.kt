/*
 * Adds itself to the DBStatus listeners on register and removes itself on unregister, receiving
 * each status change while registered.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.DBStatus

class DefaultDBStatusManagedListener : ManagedListener, DBStatus.DBStatusListener {

    override fun onStatusChanged(dbStatus: DBStatus) {
        if (dbStatus.statusType == DBStatus.StatusType.UPDATE_FINISHED) {
            if (dbStatus.forced) {
                return
            }
        }
    }

    override fun register() {
        DBStatus.addListener(this)
    }

    override fun unregister() {
        DBStatus.removeListener(this)
    }

    override fun destroy() {
        // Do nothing
    }
}
