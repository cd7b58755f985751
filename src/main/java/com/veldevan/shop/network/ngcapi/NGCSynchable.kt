/*
 * Contract for objects that receive a fetched cart and its included data.
 */
package com.veldevan.shop.network.ngcapi

import com.veldevan.shop.model.ngc.CartMap

interface NGCSynchable {
    var cart: CartMap?
    fun setIncluded(included: NGCAPI.Included?)
}
