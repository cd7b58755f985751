/*
 * Binds the resource-object base type to CartAttributes, passing attributes, id and type straight
 * to its constructor.
 */
package com.veldevan.shop.model.ngc

import com.veldevan.shop.network.jsonapi.JsonApiResourceObject
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CartMap(
  attributes: CartAttributes?,
  id: String?,
  type: String?
) : JsonApiResourceObject<CartAttributes>(attributes, id, type)
