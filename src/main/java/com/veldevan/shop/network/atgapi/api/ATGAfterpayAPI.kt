/*
 * Opens the Afterpay checkout page by building a modal route to /afterpay_payment under the
 * ATGAuthority authority. The route targets the token's redirect checkout URL, uses the action's
 * calling context and is handed to the controller. submitAfterpayPayment is the internal entry
 * point and the private sender does the work.
 */
package com.veldevan.shop.network.atgapi.api

import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.model.AfterpayCheckoutToken
import com.veldevan.shop.network.AuthAction

@Suppress("CANNOT_OVERRIDE_INVISIBLE_MEMBER")
class ATGAfterpayAPI{

    companion object{
        private fun sendAfterpayPayment(action: AuthAction, token: AfterpayCheckoutToken) {
            val route = Route("/afterpay_payment", action.callingContext)
            route.authority = "ATGAuthority"
            route.targetUrl = token.redirectCheckoutUrl
            route.enableModal()
            Controller.instance.handleRoute(route)
        }

        internal fun submitAfterpayPayment(action: AuthAction, token: AfterpayCheckoutToken) {
            this.sendAfterpayPayment(action, token)
        }
    }
}
