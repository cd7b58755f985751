/*
 * Maps any route to a new debug-package DebugTileFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.debug.DebugTileFragment

object DebugTileRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugTileFragment()
    }
}
