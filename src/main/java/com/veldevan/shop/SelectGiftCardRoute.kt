/*
 * Maps any route to a new SelectGiftCardFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.SelectGiftCardFragment

object SelectGiftCardRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return SelectGiftCardFragment()
    }
}
