/*
 * Tracks login changes from LoginStatus and runs a callback with true on becoming logged in, or
 * false for any other new login type. The last known type starts from the network's login
 * authority. It is updated only when a non-reauthed status differs from it, so repeated statuses
 * do not fire. Registration subscribes on first register, holds the latest status while
 * unregistered and replays it on register, and unsubscribes on destroy.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.network.Network

/**
 * Listens to updates on [LoginStatus] and invokes [callback] when a non-reauth'd change occurs.
 * Note that this class is *not* thread-safe.
 */
internal class PersistentLoginStatusChangeListener(
        private val callback: ((forceRegionLoad: Boolean) -> Unit)
) : ManagedLoginStatusListener {

    /**
     * Read once at construction through isLoggedIn, which queries the authority afresh each time
     * it is read.
     */
    private var loginType: LoginStatus.LoginType =
            if (isLoggedIn) LoginStatus.LoginType.loggedIn else LoginStatus.LoginType.loggedOut
    private var state: RegistrationState = RegistrationState.Uninitialized
    private var pendingLoginStatus: LoginStatus? = null

    override val isLoggedIn: Boolean
        get() {
            val authAction = AuthAction(AuthAction.AuthActionType.Login)
            return Network.getInstance().getAuthorityFor(authAction).isLoginComplete(authAction)
        }

    override fun register() {
        if (state == RegistrationState.Uninitialized) {
            LoginStatus.addListener(this)
        }
        // Setting Registered before the replay routes the held status through the comparison
        // branch below.
        state = RegistrationState.Registered
        pendingLoginStatus?.let { loginStatus ->
            onLoginStatusChanged(loginStatus)
            pendingLoginStatus = null
        }
    }

    override fun unregister() {
        if (state == RegistrationState.Registered) {
            state = RegistrationState.Unregistered
        }
    }

    override fun destroy() {
        if (state == RegistrationState.Registered || state == RegistrationState.Unregistered) {
            LoginStatus.removeListener(this)
            state = RegistrationState.Destroyed
            pendingLoginStatus = null
        }
    }

    override fun onLoginStatusChanged(loginStatus: LoginStatus) {
        // Reauthed statuses are not held; only the latest other status is kept and is filtered on
        // replay.
        if (state == RegistrationState.Unregistered) {
            if (loginStatus.loginType != LoginStatus.LoginType.reauthed) {
                pendingLoginStatus = loginStatus
            }
        } else {
            if (loginStatus.loginType != LoginStatus.LoginType.reauthed) {
                if (loginStatus.loginType != loginType) {
                    loginType = loginStatus.loginType
                    // Example: with last type loggedOut, a loggedIn status makes the type loggedIn
                    // and the callback gets true; a second loggedIn status changes nothing.
                    callback(loginType == LoginStatus.LoginType.loggedIn)
                }
            }
        }
    }
}
