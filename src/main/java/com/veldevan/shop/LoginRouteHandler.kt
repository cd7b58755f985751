/*
 * Routes the login path to a login fragment. It turns down every route when no root activity
 * exists and answers capability checks through the supplied predicate. A route without an
 * authority becomes a requeued login auth action rather than a shown fragment.
 */
package com.veldevan.shop

import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.ui.fragment.LoginFragment

class LoginRouteHandler(loginCanHandle: (Route) -> Boolean) : FragmentRouteHandler(
    "/login",
    true,
    canHandle = loginCanHandle,
    fragmentProvider = { LoginFragment() }
) {
    override fun handleRoute(route: Route, useCanHandle: Boolean): Boolean {
        // Checked first, so a capability query also reports false here.
        if (getCurrentRootActivity() == null) {
            return false
        }
        return if (useCanHandle) {
            canHandle.invoke(route)
        } else if (route.authority == null) {
            // Without an authority the login runs as an auth action
            AuthAction(
                AuthAction.AuthActionType.Login,
                route.dataObject,
                route.callingContext,
                null
            ).requeue()
            true
        } else {
            super.handleRoute(route, useCanHandle)
        }
    }
}
