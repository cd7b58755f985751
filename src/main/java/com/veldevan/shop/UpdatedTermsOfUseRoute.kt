/*
 * Answers any route with Config's current isUpdatedTermsOfUseScreenEnabled flag, ignoring the
 * route.
 */
package com.veldevan.shop

import com.veldevan.shop.model.Config

object UpdatedTermsOfUseRoute : Function1<Route, Boolean> {
    override fun invoke(route: Route): Boolean {
        return Config.instance.isUpdatedTermsOfUseScreenEnabled
    }
}
