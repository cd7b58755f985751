/*
 * Builds the checkout screen for a route, returning CheckoutFragmentV2 when Config reports
 * isCheckoutV2Enabled and CheckoutFragment otherwise.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.model.Config
import com.veldevan.shop.ui.fragment.CheckoutFragment
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

object CheckoutRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return if (Config.instance.isCheckoutV2Enabled) CheckoutFragmentV2() else CheckoutFragment()
    }
}
