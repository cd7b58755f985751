/*
 * Signs outgoing HTTP requests with HMAC-SHA256. signRequestWithExtra builds a string from the
 * method, a current UTC timestamp, the lowercased URL from its path onward and optional extra
 * data, then hashes it with the key. It writes the Base64 hash and the timestamp into headers. On
 * failure it reports an AppError through the action and returns false without setting headers. One
 * lazily created date formatter is shared by all callers under the object's lock.
 */
package com.veldevan.shop.util

import android.text.TextUtils
import android.util.Base64
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.network.AuthAction
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {
    /** The signer, as some callers name it. */
    @JvmField
    val instance = this


    /**
     * Signs with nothing appended after the URL in the signing string.
     */
    fun signRequest(action: AuthAction, request: HttpRequest, key: String, isCostCentre: Boolean): Boolean {
        return signRequestWithExtra(action, request, key, isCostCentre, null)
    }

    fun signRequestWithExtra(
            action: AuthAction, request: HttpRequest, key: String, isCostCentre: Boolean, extraData: String?): Boolean {
        val requestURL = request.url
        if (requestURL == null) {
            action.failWithError(AppError(action.sessionKey, "invalid_url"))
            return false
        }

        val urlString = requestURL.toString()
        val lcURLString = urlString.lowercase()

        val relativeURL = requestURL.path.lowercase()
        val is_needs_replace = lcURLString.indexOf(relativeURL)
        if (is_needs_replace == -1) {
            action.failWithError(AppError(action.sessionKey, "invalid_url"))
            return false
        }
        // Keeps the lowercased URL from the first match of the path onward, so the query survives:
        // path /API/Items with query ?id=5 gives /api/items?id=5.
        val sign_url = lcURLString.substring(is_needs_replace)

        // SimpleDateFormat is not thread-safe, so it is created and used under this lock; the
        // pattern has no zone suffix although the time is in UTC.
        val dateString = synchronized(this) {
            if (dateFormat == null) {
                dateFormat = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US)
                dateFormat!!.timeZone = TimeZone.getTimeZone("UTC")
            }

            (dateFormat ?: SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US))
                    .format(Date())
        }

        val signingString = request.method + " " + dateString + " " + sign_url
        // Extra data is appended after one space only when it is non-null and non-empty.
        val stringToHash = if (!TextUtils.isEmpty(extraData)) {
            "$signingString $extraData"
        } else {
            signingString
        }

        val hash: String
        try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKeySpec = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
            mac.init(secretKeySpec)
            hash = Base64.encodeToString(mac.doFinal(stringToHash.toByteArray(StandardCharsets.UTF_8)), Base64.NO_WRAP)
        } catch (exception: Exception) {
            action.failWithError(
                    AppError(action.sessionKey, null, "api_signing_failed", exception.localizedMessage, request    ))
            return false
        }

        // The header value is exactly the date string that was hashed; cost-centre requests use
        // x-prefixed names.
        if (isCostCentre) {
            request.setHeader("x-Authorization", "HMAC $hash")
            request.setHeader("x-Date", dateString)
        } else {
            request.setHeader("Authorization", "HMAC $hash")
            request.setHeader("Date", dateString)
        }

        return true
    }

    private var dateFormat: SimpleDateFormat? = null

    /**
     * Returns raw bytes, not Base64: a null key gives null, a null payload is hashed as empty, and
     * any error yields null.
     */
    fun hmacSha256(payload: ByteArray?, keyString: String?): ByteArray? {
        if (keyString == null) return null
        val data = payload ?: ByteArray(0)
        val keyBytes = keyString.toByteArray(StandardCharsets.UTF_8)
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
            mac.doFinal(data)
        } catch (e: Throwable) {
            null
        }
    }
}
