/*
 * Empty API holder whose companion nests EndPoint and Field classes with private constructors and
 * empty companions.
 */
package com.veldevan.shop.network.atgapi.api

@Suppress("ClassName", "unused")
class ATGCheckoutDiscountCodeSyncAPI {
    companion object {

        class EndPoint private constructor() {

            companion object {
            }
        }

        class Field private constructor() {

            companion object {
            }
        }
    }
}
