/*
 * Maps any route to a new DebugKlarnaFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugKlarnaFragment

object DebugKlarnaRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugKlarnaFragment()
    }
}
