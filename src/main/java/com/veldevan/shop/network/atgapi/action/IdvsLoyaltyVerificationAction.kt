/*
 * Action subclass with no members that passes a null action type.
 */
package com.veldevan.shop.network.atgapi.action

import com.veldevan.shop.network.AuthAction

class IdvsLoyaltyVerificationAction protected constructor() : AuthAction(null as AuthAction.AuthActionType?)
