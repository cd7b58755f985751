/*
 * Maps any route to a new DynamicFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DynamicFragment

object DynamicRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DynamicFragment()
    }
}
