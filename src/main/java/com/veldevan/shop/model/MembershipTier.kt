/*
 * Pairs each membership tier with its lowercase string raw value.
 */
package com.veldevan.shop.model

enum class MembershipTier(val rawValue: String) {
    Essential("essential"),
    Studio("studio");

    companion object
}
