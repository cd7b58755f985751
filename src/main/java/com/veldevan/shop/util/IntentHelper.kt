package com.veldevan.shop.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.veldevan.kernel.Logger

/**
 * Starts the phone's dialer and messaging apps.
 */
class IntentHelper private constructor() {

    /**
     * Opens the dialer with the number; false when there is no number, context or dialer.
     */
    fun callPhone(phoneNumber: String?, context: Context?): Boolean {
        if (phoneNumber == null || context == null) {
            return false
        }
        return start(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    /**
     * Opens a text message to the number with the message; either may be missing.
     */
    fun sendSms(context: Context, message: String?, phone: String?): Boolean {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone ?: "")))
        if (message != null) {
            intent.putExtra("sms_body", message)
        }
        return start(context, intent)
    }

    private fun start(context: Context, intent: Intent): Boolean {
        return try {
            if (context !is android.app.Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Could not start ${intent.data}", e)
            false
        }
    }

    companion object {
        private const val TAG = "IntentHelper"
        private val instance = IntentHelper()

        @JvmStatic
        fun getInstance(): IntentHelper = instance
    }
}
