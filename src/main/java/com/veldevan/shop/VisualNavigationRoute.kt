/*
 * Maps any route to a new VisualNavigationFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.VisualNavigationFragment

object VisualNavigationRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return VisualNavigationFragment()
    }
}
