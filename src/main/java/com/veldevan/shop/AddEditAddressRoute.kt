/*
 * Maps any route to a new AddEditAddressFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.AddEditAddressFragment

object AddEditAddressRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return AddEditAddressFragment()
    }
}
