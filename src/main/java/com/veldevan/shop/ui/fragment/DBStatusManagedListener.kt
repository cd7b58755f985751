package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.DBStatus

/**
 * Registers with DBStatus while managed. Destroy has nothing further to release.
 */
class DBStatusManagedListener : ManagedListener {
    override fun register() {
        DBStatus.addListener(null)
    }

    override fun unregister() {
        DBStatus.removeListener(null)
    }

    override fun destroy() = Unit
}
