package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with experiment categories.
 *
 * @property reference name of the experiment
 * @property variate value of the experiment
 */
internal data class ExperimentPayload internal constructor(
    private val reference: String?,
    private val variate: String?
) :
    Payload {

    /**
     * This type names an action rather than a data kind.
     */
    override val name: String = "setExperiment"

    override fun toMap(): Map<String, String?> {
        // The reference and variate values are passed through unchanged, with nulls included.
        return mapOf(
            "reference" to reference,
            "variate" to variate
        )
    }

    companion object {}
}
