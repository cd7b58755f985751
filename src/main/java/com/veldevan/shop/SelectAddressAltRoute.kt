/*
 * Maps any route to a new SelectAddressFragment, the same screen SelectAddressRoute returns.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.SelectAddressFragment

object SelectAddressAltRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return SelectAddressFragment()
    }
}
