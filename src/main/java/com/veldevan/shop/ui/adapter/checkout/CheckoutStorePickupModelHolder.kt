/*
 * Pairs a view type with the order for the store-pickup checkout row.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.Order
import com.veldevan.shop.ui.adapter.ModelHolder

class CheckoutStorePickupModelHolder(override val type: Int, val shoppingBag: Order) : ModelHolder
