/*
 * Action typed KlarnaToken with an optional parent action and a nullable token field, initially
 * null, to hold the result.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class KlarnaTokenAction(dataObject: DataObject?, callingContext: CallingContext?, parentAction: AuthAction?, callback: AuthAction.Callback?) : AuthAction(AuthAction.AuthActionType.KlarnaToken, dataObject, callingContext, null, parentAction, callback) {
    var token: String? = null
}
