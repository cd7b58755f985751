/*
 * Wraps a list of Address entries under otherDeliveryAddress.
 */
package com.veldevan.shop.network.klarna

data class AttachmentBody(val otherDeliveryAddress: List<Address>)
