/*
 * Pairs each config alternative with the address of its config file; KlarnaPaymentView always
 * builds its controller with ALTERNATIVE_1.
 */
package com.selviren.mobile.sdk.api

import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants

/**
 * Which set of servers the SDK talks to: where its config file comes from and which alternative of
 * each URL in that config is used. Every other server URL comes from that config file, so setting
 * [configUrl] points the whole SDK at other servers (a stand-in, say).
 */
enum class KlarnaResourceEndpoint(val alternative: ConfigConstants.Alternative, var configUrl: String) {
    /**
     * configUrl is a var on an enum constant, which is a process-wide singleton, so assigning it
     * changes the value for every later reader.
     */
    ALTERNATIVE_1(ConfigConstants.Alternative.ALTERNATIVE_1, "https://sdk-assets.acmepayservices.example/config/v2/config.json"),
    ALTERNATIVE_2(ConfigConstants.Alternative.ALTERNATIVE_2, "https://sdk-assets.alternative.acmepayservices.example/config/v2/config.json");
}
