/*
 * Lists communication kinds, each carrying its string form in rawValue; only Product exists.
 */
package com.veldevan.shop.model

enum class CommunicationType(val rawValue: String) {
    Product("product");

    companion object
}
