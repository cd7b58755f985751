/*
 * Maps any route to a new CreateAccountFragment, built fresh on each call.
 */
package com.veldevan.shop

import android.app.Fragment
import com.veldevan.shop.ui.fragment.CreateAccountFragment

object CreateAccountRoute : Function1<Route, Fragment> {
    override fun invoke(route: Route): Fragment {
        return CreateAccountFragment()
    }
}
