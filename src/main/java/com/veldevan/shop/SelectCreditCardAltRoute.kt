/*
 * Maps any route to a new SelectCreditCardFragment, the same screen SelectCreditCardRoute returns.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.SelectCreditCardFragment

object SelectCreditCardAltRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return SelectCreditCardFragment()
    }
}
