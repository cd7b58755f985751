package com.veldevan.shop.ui.fragment

import com.veldevan.shop.network.LoginStatus

/**
 * Managed listener for login status changes.
 */
interface ManagedLoginStatusListener : ManagedListener, LoginStatus.Listener {
    /**
     * Lets callers read the login state directly, besides receiving status events.
     */
    val isLoggedIn: Boolean
}
