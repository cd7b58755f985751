/*
 * Lists three guest profile states: new profile, returning guest, or anonymous transaction.
 */
package com.veldevan.shop.model

enum class GuestProfileStatus {
    NewProfile,
    ReturningGuest,
    AnonymousTransaction
}
