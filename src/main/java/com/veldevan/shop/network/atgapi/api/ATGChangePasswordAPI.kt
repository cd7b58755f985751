/*
 * Empty API holder whose companion object declares nothing.
 */
package com.veldevan.shop.network.atgapi.api

class ATGChangePasswordAPI {
    companion object {
    }
}
