/*
 * Maps any route to a new AddPhysicalGiftCardFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.AddPhysicalGiftCardFragment

object AddPhysicalGiftCardRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return AddPhysicalGiftCardFragment()
    }
}
