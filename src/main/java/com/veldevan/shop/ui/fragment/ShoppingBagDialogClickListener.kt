/*
 * Dialog form of the shopping bag click: any button sends a shopping bag route from the product
 * fragment to Controller.
 */
package com.veldevan.shop.ui.fragment

import android.content.DialogInterface
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.util.CallingContext

class ShoppingBagDialogClickListener(private val fragment: ProductFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val route = Route("/shopping_bag", CallingContext(fragment))
        Controller.getInstance().handleRoute(route)
    }

}
