/*
 * Declares a class whose only member is an empty companion object.
 */
package com.veldevan.shop.network.atgapi.api

class OktaAuthenticateAPI {

    companion object
}
