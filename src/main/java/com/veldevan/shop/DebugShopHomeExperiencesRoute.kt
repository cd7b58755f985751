/*
 * Maps any route to a new DebugShopHomeExperiencesFragment (plural list variant), built fresh on
 * each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugShopHomeExperiencesFragment

object DebugShopHomeExperiencesRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugShopHomeExperiencesFragment()
    }
}
