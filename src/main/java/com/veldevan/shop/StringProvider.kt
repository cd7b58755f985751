/*
 * Supplies a single URL string through a read-only property.
 */
package com.veldevan.shop

interface StringProvider {
    val url: String
}
