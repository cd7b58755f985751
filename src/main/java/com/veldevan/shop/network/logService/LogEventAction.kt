/*
 * Carries a batch of LogEvents as a LogEvent-type AuthAction, passing null for the two base
 * arguments between calling context and callback.
 */
package com.veldevan.shop.network.logService

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.util.CallingContext

class LogEventAction(
	val events: List<LogEvent>,
	sessionKey: DataObject?,
	callingContext: CallingContext?,
	callback: AuthAction.Callback?
) :
	AuthAction(AuthAction.AuthActionType.LogEvent, sessionKey, callingContext, null, null, callback)
