package com.veldevan.shop

import android.content.Intent
import android.net.Uri
import com.veldevan.shop.service.PhoneService

/**
 * Returns whether the route was handled; evaluateOnly claims any route without checking its path.
 */
object CallPhoneRoute : Function2<Route, Boolean, Boolean> {
    override fun invoke(route: Route, evaluateOnly: Boolean): Boolean {

        // When only evaluating, report that this route can be handled
        if (evaluateOnly) {
            return true
        }

        PhoneService.getInstance()

        var didCall = false
        // Other paths fall through and return false.
        if ("/call_phone" == route.path) {

            // Get the phone number and the calling context
            val phoneNumber = route.phoneNumber
            val activity = (route.callingContext)?.activity

            // Ensure activity and number are present, and
            // that the device reports telephony functionality
            if (phoneNumber != null
                    && activity != null
                    && PhoneService.hasTelephony()) {

                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$phoneNumber")
                activity.startActivity(intent)
                didCall = true
            }
        }
        return didCall
    }
}
