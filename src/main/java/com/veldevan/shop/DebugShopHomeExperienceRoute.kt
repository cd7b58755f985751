/*
 * Maps any route to a new DebugShopHomeExperienceFragment (singular), built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.DebugShopHomeExperienceFragment

object DebugShopHomeExperienceRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return DebugShopHomeExperienceFragment()
    }
}
