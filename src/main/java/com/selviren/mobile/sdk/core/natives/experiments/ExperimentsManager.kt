/*
 * Stores the variate last set for each named experiment and hands out copies, with every read and
 * write on one lock. Setting a name again replaces its variate but keeps the name in its original
 * place in the order.
 */
package com.selviren.mobile.sdk.core.natives.experiments

import com.selviren.mobile.sdk.component.SdkComponent

/**
 * The experiments the web content has put this root component in, by name with their variate.
 */
internal class ExperimentsManager(val component: SdkComponent?) {

    private val experiments = LinkedHashMap<String, String>()

    fun setExperiment(name: String, variate: String) {
        synchronized(experiments) { experiments[name] = variate }
    }

    fun getExperiments(): Map<String, String> = synchronized(experiments) { LinkedHashMap(experiments) }
}
