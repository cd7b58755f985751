/*
 * Carries the fields of a payment step message and flattens them into a string map under the
 * payload name payments. Callers build it through create, where only the action is required, and
 * read it back through toMap.
 */
package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.lifecycle.PaymentStep

internal data class PaymentActionPayload(
    private val action: PaymentStep?,
    private val sessionId: String?,
    private val merchantName: String?,
    private val purchaseCountry: String?,
    private val sessionData: String?,
    private val autoFinalize: Boolean?,
    private val authToken: String?,
    private val showForm: Boolean?,
    private val approved: Boolean?,
    private val finalizeRequired: Boolean?
) : Payload {

    /**
     * Every key is always present, and absent fields map to null values. Booleans become "true" or
     * "false", and the action contributes its name. For example, create(step, showForm = true)
     * yields ten entries: the action name, showForm = "true" and eight null values.
     */
    override fun toMap(): Map<String, String?> = mapOf(
        Pair("action", action?.name),
        Pair("sessionId", sessionId),
        Pair("merchantName", merchantName),
        Pair("purchaseCountry", purchaseCountry),
        Pair("sessionData", sessionData),
        Pair("autoFinalize", autoFinalize?.toString()),
        Pair("authToken", authToken),
        Pair("showForm", showForm?.toString()),
        Pair("approved", approved?.toString()),
        Pair("finalizeRequired", finalizeRequired?.toString())
    )

    override val name: String get() = payloadName

    companion object {
        private const val payloadName = "payments"

        /**
         * Every argument after action defaults to null, so call sites pass, by name, only the
         * fields that a given step needs.
         */
        fun create(
            action: PaymentStep?,
            sessionId: String? = null,
            merchantName: String? = null,
            purchaseCountry: String? = null,
            sessionData: String? = null,
            autoFinalize: Boolean? = null,
            authToken: String? = null,
            showForm: Boolean? = null,
            approved: Boolean? = null,
            finalizeRequired: Boolean? = null
        ): PaymentActionPayload =
            PaymentActionPayload(
                action,
                sessionId,
                merchantName,
                purchaseCountry,
                sessionData,
                autoFinalize,
                authToken,
                showForm,
                approved,
                finalizeRequired
            )
    }
}
