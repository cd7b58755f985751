/*
 * Route action that marks the incoming route to open modally.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.Route

object ShowLegalConsentScreenRoute : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.enableModal()
    }
}
