/*
 * Maps any route to a new DebugStorageFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugStorageFragment

object DebugStorageRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugStorageFragment()
    }
}
