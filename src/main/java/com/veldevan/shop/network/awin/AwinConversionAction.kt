package com.veldevan.shop.network.awin

import com.veldevan.shop.network.AuthAction

/**
 * performAction requires an action of this class for AwinConversion; passes null to AuthAction.
 */
class AwinConversionAction protected constructor(): AuthAction(null)
