/*
 * Maps any route to a new DebugDeepLinksFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugDeepLinksFragment

object DebugDeepLinksRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugDeepLinksFragment()
    }
}
