/*
 * Maps any route to a new SelectAddressFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.SelectAddressFragment

object SelectAddressRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return SelectAddressFragment()
    }
}
