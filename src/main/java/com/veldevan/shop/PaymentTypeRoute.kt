/*
 * Maps any route to a new PaymentTypeFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.PaymentTypeFragment

object PaymentTypeRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return PaymentTypeFragment()
    }
}
