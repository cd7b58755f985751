/*
 * Maps an identifier string to a resolved string, or to null.
 */
package com.veldevan.shop.model

interface IdentifierResolver {
    fun resolve(identifier: String): String?
}
