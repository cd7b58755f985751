/*
 * Implements the OIDC library's HTTP client contract on top of HttpURLConnection. connect opens
 * the request, fills in default Accept headers, lets ShapeSecurityService add its headers, then
 * sets User-Agent, an optional bypass header and x-Origin, writes any POST body and connects. It
 * then hands the response headers back to the service. The last connection is kept in a field that
 * the getters read, so they only give real values after connect. cancel disconnects that
 * connection, and cleanUp drops it, after which the getters return -1 or null.
 */
package com.veldevan.shop.network

import android.net.Uri
import com.veldevan.shop.model.Config
import com.veldevan.shop.service.ShapeSecurityService
import com.okta.oidc.net.ConnectionParameters
import com.okta.oidc.net.OktaHttpClient
import java.io.DataOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ShapeOktaOkHttpClient : OktaHttpClient {
    private var connection: HttpURLConnection? = null

    override fun cancel() {
        connection?.disconnect()
    }

    override fun cleanUp() {
        connection = null
    }

    override fun connect(uri: Uri, params: ConnectionParameters): InputStream? {
        val requestUrl = URL(uri.toString())
        val urlConnection = requestUrl.openConnection() as HttpURLConnection
        urlConnection.connectTimeout = params.connectionTimeoutMs()
        urlConnection.readTimeout = params.readTimeOutMs()
        // Redirects are not followed, so a 3xx response reaches the caller as it is.
        urlConnection.instanceFollowRedirects = false

        val headers = params.requestProperties()

        // These defaults only fill gaps, and a caller's own Accept or Accept-Language value is
        // kept.
        if (!headers.containsKey("Accept")) {
            headers["Accept"] = "application/json"
        }
        if (!headers.containsKey("Accept-Language")) {
            headers["Accept-Language"] = "en-ca"
        }

        // The security headers are applied after the defaults and before the User-Agent, bypass
        // and x-Origin lines, so those later assignments overwrite any header of the same name.
        ShapeSecurityService.getInstance().applySecurityHeaders(headers as HashMap<String, String>, requestUrl)
        headers["User-Agent"] = Network.instance.defaultAuthority.userAgent
        if (Config.instance.shapeStageBypassEnabled) {
            headers["x-ShapeBypass"] = "1"
        }
        headers["x-Origin"] = "Android"

        for (key in headers.keys) {
            urlConnection.setRequestProperty(key, headers[key])
        }

        val requestMethod = params.requestMethod()
        val postParams = params.postParameters()

        urlConnection.requestMethod = requestMethod.name

        when (requestMethod) {
            ConnectionParameters.RequestMethod.GET -> {
                urlConnection.doInput = true
            }

            ConnectionParameters.RequestMethod.POST -> {
                urlConnection.doOutput = true
                // A POST with no post parameters is sent with an empty body.
                if (postParams != null && postParams.isNotEmpty()) {
                    val dataOutputStream = DataOutputStream(urlConnection.outputStream)
                    dataOutputStream.write(params.getEncodedPostParameters())
                    dataOutputStream.close()
                }
            }

            else -> {
                // no op
            }
        }

        connection = urlConnection
        urlConnection.connect()
        ShapeSecurityService.getInstance().onResponseHeaders(urlConnection.headerFields)
        // errorStream is non-null for an error status with a body, so error bodies are read
        // through the same returned stream, and callers tell them apart through getResponseCode.
        return urlConnection.errorStream ?: urlConnection.inputStream
    }

    override fun getContentLength(): Int {
        // This is -1 before connect, after cleanUp, or when the server gave no length.
        return connection?.contentLength ?: -1
    }

    override fun getHeader(header: String?): String? {
        return connection?.getHeaderField(header)
    }

    override fun getHeaderFields(): Map<String, List<String>>? {
        return connection?.headerFields
    }

    override fun getResponseCode(): Int {
        return connection?.responseCode ?: -1
    }

    override fun getResponseMessage(): String? {
        return connection?.responseMessage
    }
}
