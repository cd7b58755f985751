/*
 * Adds itself as a DBStatus listener on register and removes itself on unregister; status changes
 * and destroy do nothing.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.DBStatus

class DBStatusManagedListener : ManagedListener, DBStatus.DBStatusListener {
    override fun register() {
        DBStatus.addListener(this)
    }

    override fun unregister() {
        DBStatus.removeListener(this)
    }

    override fun onStatusChanged(dbStatus: DBStatus) = Unit

    override fun destroy() = Unit
}
