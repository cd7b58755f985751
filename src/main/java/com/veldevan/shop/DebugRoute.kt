/*
 * Maps any route to a new DebugFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugFragment

object DebugRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugFragment()
    }
}
