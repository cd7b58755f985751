/*
 * Pairs a content type label with its body text.
 */
package com.veldevan.shop.network.klarna

data class Attachment(val contentType: String, val body: String)
