/*
 * Maps any route to a new DebugConfigSettingsFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugConfigSettingsFragment

object DebugConfigSettingsRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugConfigSettingsFragment()
    }
}
