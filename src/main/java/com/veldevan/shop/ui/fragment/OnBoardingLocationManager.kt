/*
 * Carries a context and a listener that receives either a found address or the IOException from
 * the lookup.
 */
package com.veldevan.shop.ui.fragment

import android.content.Context
import android.location.Address
import java.io.IOException

class OnBoardingLocationManager(
    val context: Context,
    val locationListener: LocationManagerListener
) {

    interface LocationManagerListener {
        fun onAddress(address: Address)
        fun onError(exception: IOException)
    }

}
