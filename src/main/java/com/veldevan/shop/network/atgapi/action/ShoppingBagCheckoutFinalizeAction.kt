/*
 * ShoppingBagCheckoutFinalize action that carries the payment flow string and an optional parent
 * action, which defaults to null, plus an orderId that starts as null.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class ShoppingBagCheckoutFinalizeAction(dataObject: DataObject?, callingContext: CallingContext?, val paymentFlow: String, parentAction: AuthAction? = null, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.ShoppingBagCheckoutFinalize, dataObject, callingContext, null, parentAction, callback) {
    var orderId: String? = null
}
