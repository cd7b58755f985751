/*
 * Holds the view type, order and optional route that the checkout delivery tabs row binds.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.Route
import com.veldevan.shop.model.Order
import com.veldevan.shop.ui.adapter.ModelHolder

class CheckoutItemTabsModelHolder(
    override val type: Int,
    val shoppingBag: Order,
    val route: Route?,
) : ModelHolder
