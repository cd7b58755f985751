/*
 * ShoppingBagPaymentToken action that carries an optional card to tokenize and the billing email,
 * with no parent action and three nullable token fields that start as null.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.service.TokenizableCreditCard
import com.veldevan.shop.util.CallingContext

class ShoppingBagPaymentTokenAction(val creditCard: TokenizableCreditCard?, val billingEmail: String, dataObject: DataObject?, callingContext: CallingContext?, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.ShoppingBagPaymentToken, dataObject, callingContext, null, null, callback) {
    var firstToken: String? = null
    var secondToken: String? = null
    var thirdToken: String? = null
}
