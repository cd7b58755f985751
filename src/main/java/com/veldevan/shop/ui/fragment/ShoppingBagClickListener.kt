/*
 * Opens the shopping bag on click by sending a shopping bag route, with the product fragment as
 * calling context, to Controller.
 */
package com.veldevan.shop.ui.fragment

import android.view.View
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.util.CallingContext

class ShoppingBagClickListener(private val fragment: ProductFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val route = Route("/shopping_bag", CallingContext(fragment))
        Controller.getInstance().handleRoute(route)
    }
}
