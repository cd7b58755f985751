/*
 * Maps any route to a new SelectCreditCardFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.SelectCreditCardFragment

object SelectCreditCardRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return SelectCreditCardFragment()
    }
}
