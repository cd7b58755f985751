/*
 * Adds first, last and nick names to the read-only IAddress fields.
 */
package com.veldevan.shop.model

interface IProfileAddress : IAddress {
    val firstName: String?
    val lastName: String?
    val nickName: String?
}
