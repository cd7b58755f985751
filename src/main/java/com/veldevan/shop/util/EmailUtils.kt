package com.veldevan.shop.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.veldevan.kernel.Logger

/**
 * Starts the mail app with a message to write.
 */
object EmailUtils {
    private const val TAG = "EmailUtils"

    /**
     * A message to the address with the subject; false when there is no context or mail app.
     */
    @JvmStatic
    fun sendEmail(context: Context?, email: String?, subject: String?): Boolean {
        return send(context, email, subject, null)
    }

    /**
     * A message to the address whose body starts with the app version and the device, for
     * feedback; the subject is the given text.
     */
    @JvmStatic
    fun sendEmailWithPrefilledShopData(context: Context?, email: String?, subject: String?): Boolean {
        val body = "\n\n--\nApp version: ${ApplicationUtil.getVersionName()}\n" +
                "Device: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid: ${Build.VERSION.RELEASE}\n"
        return send(context, email, subject, body)
    }

    private fun send(context: Context?, email: String?, subject: String?, body: String?): Boolean {
        if (context == null) {
            Logger.e(TAG, "Could not send email without a context")
            return false
        }
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email ?: "")))
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Could not start email to $email", e)
            false
        }
    }
}
