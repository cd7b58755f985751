/*
 * Declares an empty internal class whose private constructor blocks creating it from elsewhere.
 */
package com.veldevan.shop.service

internal class HttpStatusCode private constructor()
