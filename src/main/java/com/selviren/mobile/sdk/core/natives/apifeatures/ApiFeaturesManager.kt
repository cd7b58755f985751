/*
 * Holds the features the web content announced, as name to version. update replaces the whole map,
 * so an empty map clears every feature, and isFeatureEnabled checks a minimum version; both work
 * under the map's lock.
 */
package com.selviren.mobile.sdk.core.natives.apifeatures

import com.selviren.mobile.sdk.component.SdkComponent

/**
 * The features of the native API that the web content may use, with the versions it may use.
 */
internal class ApiFeaturesManager(val component: SdkComponent?) {

    private val features = LinkedHashMap<String, Int>()

    /**
     * Sets the features the web content announced; null keeps the ones known.
     */
    fun update(newFeatures: Map<String, Int>? = null) {
        if (newFeatures == null) return
        synchronized(features) {
            features.clear()
            features.putAll(newFeatures)
        }
    }

    /**
     * With {"fullscreen": 2}, versions 1 and 2 are enabled and 3 is not; an unknown name gives
     * false.
     */
    fun isFeatureEnabled(name: String, version: Int): Boolean =
        synchronized(features) { (features[name] ?: return false) >= version }
}
