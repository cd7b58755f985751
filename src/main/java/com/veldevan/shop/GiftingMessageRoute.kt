/*
 * Maps any route to a new GiftingMessageFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.GiftingMessageFragment

object GiftingMessageRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return GiftingMessageFragment()
    }
}
