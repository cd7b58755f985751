/*
 * Maps every route to a new ChangePasswordFragment, ignoring the route's contents.
 */
package com.veldevan.shop

import com.veldevan.shop.ui.fragment.ChangePasswordFragment

object ChangePasswordFragmentFactory : (Route) -> Any {
    override fun invoke(route: Route): Any {
        return ChangePasswordFragment()
    }
}
