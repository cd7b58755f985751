package com.veldevan.shop.network.awin

import com.veldevan.shop.network.AuthAction

/**
 * performAction requires an action of this class for AwinConversion; passes only its type to AuthAction.
 */
class AwinConversionAction protected constructor(): AuthAction(AuthAction.AuthActionType.AwinConversion)
