/*
 * Returns a fresh OrderDetailsFragment for any route, whatever it carries.
 */
package com.veldevan.shop

import com.veldevan.shop.ui.fragment.OrderDetailsFragment

object OrderDetailsFragmentFactory : (Route) -> Any {
    override fun invoke(route: Route): Any {
        return OrderDetailsFragment()
    }
}
