/*
 * Minimal NGCSynchable that keeps the cart and ignores included data.
 */
package com.veldevan.shop.network.ngcapi

import com.veldevan.shop.model.ngc.CartMap

class NGCSynchableObject : NGCSynchable {
    override fun setIncluded(included: NGCAPI.Included?) {}

    override var cart: CartMap? = null
}
