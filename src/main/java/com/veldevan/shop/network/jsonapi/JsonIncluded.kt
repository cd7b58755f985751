/*
 * Marks a model that exposes an optional list of included string entries.
 */
package com.veldevan.shop.network.jsonapi

interface JsonIncluded {
    val included: List<String>?
}
