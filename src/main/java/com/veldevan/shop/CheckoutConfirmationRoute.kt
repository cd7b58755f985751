/*
 * Maps any route to a new CheckoutConfirmationFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.CheckoutConfirmationFragment

object CheckoutConfirmationRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return CheckoutConfirmationFragment()
    }
}
