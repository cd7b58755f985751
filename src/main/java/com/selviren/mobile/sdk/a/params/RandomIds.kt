/*
 * Supplies random UUIDs and non-negative random ints from one shared SecureRandom.
 */
package com.selviren.mobile.sdk.a.params

import java.security.SecureRandom
import java.util.UUID

object RandomIds {

    private val random = SecureRandom()

    fun randomUuid(): UUID = java.util.UUID.randomUUID()

    /**
     * The bound is exclusive, so results range from 0 to Int.MAX_VALUE - 1.
     */
    fun nextRandomInt(): Int = random.nextInt(Int.MAX_VALUE)
}
