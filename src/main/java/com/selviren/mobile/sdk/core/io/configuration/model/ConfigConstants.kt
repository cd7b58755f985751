/*
 * Strings matched against config file keys: an Alternative is picked through
 * KlarnaResourceEndpoint, and UrlNames name the analytics, asset and API URL entries. Both
 * Alternative constants have equal value and wrapperName, but the two are kept apart, so the
 * config key and the name sent to the wrapper page can change independently.
 */
package com.selviren.mobile.sdk.core.io.configuration.model

/**
 * Names used in the config file: which alternative and environment a URL is for, and the names of
 * the URL groups.
 */
object ConfigConstants {

    /**
     * The server alternative a URL belongs to; [wrapperName] is what the wrapper page is told.
     */
    enum class Alternative(val value: String, val wrapperName: String) {
        ALTERNATIVE_1("alternative1", "alternative1"),
        ALTERNATIVE_2("alternative2", "alternative2")
    }

    object Environment {
        const val PRODUCTION = "production"
        const val PLAYGROUND = "playground"
        const val STAGING = "staging"
    }

    object UrlNames {
        object Analytics {
            const val EvtV1 = "evt-v1"
        }

        object Assets {
            const val InitScript = "wrapperInitScript"
            const val KpWrapper = "kpWrapper"
            const val MessageBridge = "messageBridge"
        }

        object APIs {
            const val OSMPlacement = "osmPlacement"
        }
    }
}
