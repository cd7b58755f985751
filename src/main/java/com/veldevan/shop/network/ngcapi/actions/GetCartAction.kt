/*
 * An AuthAction of type GetCart that forwards its data object, context and callback, passing null
 * for both other arguments.
 */
package com.veldevan.shop.network.ngcapi.actions

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class GetCartAction(dataObject: DataObject?, context: CallingContext?, callback: AuthAction.Callback?) :
    AuthAction(AuthAction.AuthActionType.GetCart, dataObject, context, null, null, callback)
