/*
 * Maps any route to a new debug-package TileRoutesCheckFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.debug.TileRoutesCheckFragment

object TileRoutesCheckRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return TileRoutesCheckFragment()
    }
}
