/*
 * Declares a field-less type whose JSON form is an empty object.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CartLinks
