/*
 * Two values only, so there is no separate state for an action that has finished or failed.
 */
package com.selviren.mobile.sdk.payments.controller

/**
 * State of a payment action: IDLE until it is requested, PENDING until its result comes back.
 */
internal enum class ActionState {
    IDLE,
    PENDING
}
