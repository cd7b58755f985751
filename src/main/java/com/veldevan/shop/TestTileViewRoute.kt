/*
 * Maps any route to a new TestTileViewFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.TestTileViewFragment

object TestTileViewRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return TestTileViewFragment()
    }
}
