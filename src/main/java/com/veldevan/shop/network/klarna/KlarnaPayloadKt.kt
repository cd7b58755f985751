/*
 * Converts Klarna payload parts into string-keyed maps with snake_case keys, dropping null
 * entries, and converts Currency amounts into whole-number Longs.
 */
@file:JvmName("KlarnaPayloadKt")

package com.veldevan.shop.network.klarna

import com.veldevan.kernel.Currency

/**
 * Keeps only non-null entries, which is what lets the non-null cast succeed; an all-null map
 * becomes empty.
 */
fun Map<String, Any?>.removeNullValues(): Map<String, Any> {
  return filter { it.value != null }.mapValues { it.value as Any }
}

/**
 * Divides minorUnits by 10 raised to the maximum fraction digits of the format from
 * Currency.createCurrencyFormat(), not of the receiver, then rounds half to even. With 2 digits,
 * 12345 gives 123.45 and then 123, and 12250 gives 122.5 and then 122.
 */
fun Currency.toMinorUnits(): Long {
  val factor = Currency.createCurrencyFormat().maximumFractionDigits
  return Math.rint(this.minorUnits / Math.pow(10.0, factor.toDouble())).toLong()
}

fun Address.addressToMap(): Map<String, Any> {
  return mapOf(
      "email" to email,
      "given_name" to givenName,
      "family_name" to familyName,
      "phone" to phone,
      "street_address" to streetAddress,
      "street_address2" to streetAddress2,
      "city" to city,
      "region" to region,
      "postal_code" to postalCode,
      "country" to country,
      "shipping_method" to shippingMethod,
      "shipping_type" to shippingType,
      "first_name" to firstName,
      "last_name" to lastName
  )
      .removeNullValues()
}

fun Attachment.attachmentToMap(): Map<String, Any> {
  return mapOf(
      "content_type" to contentType,
      "body" to body
  )
      .removeNullValues()
}

fun AttachmentBody.attachmentBodyToMap(): Map<String, Any> {
  // The address list is never null, so this key always survives the filter, possibly as an empty
  // list.
  return mapOf("other_delivery_address" to otherDeliveryAddress.map { it.addressToMap() })
      .removeNullValues()
}

fun OrderLine.orderLineToMap(): Map<String, Any> {
  return mapOf(
      "type" to type?.value,
      "reference" to reference,
      "name" to name,
      "image_url" to imageUrl,
      "quantity" to quantity,
      "unit_price" to unitPrice,
      "total_amount" to totalAmount
  )
      .removeNullValues()
}
