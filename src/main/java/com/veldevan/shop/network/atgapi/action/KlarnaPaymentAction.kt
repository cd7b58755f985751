/*
 * Action typed KlarnaToken, the same type KlarnaTokenAction uses, with nullable client and session
 * token fields for callers to fill; it passes null as its fourth base argument.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class KlarnaPaymentAction(dataObject: DataObject?, callingContext: CallingContext?, parentAction: AuthAction?, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.KlarnaToken, dataObject, callingContext, null, parentAction, callback) {
    var clientToken: String? = null
    var sessionToken: String? = null
}
