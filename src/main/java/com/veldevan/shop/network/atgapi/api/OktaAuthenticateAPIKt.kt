/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.veldevan.shop.network.atgapi.api

class OktaAuthenticateAPIKt
