/*
 * Splits a URL string into scheme, authority and path, held in a Uri.Builder, and an editable list
 * of decoded query items. buildUrl reassembles them after callers change queryItems. A null or
 * malformed input is logged and leaves both the builder and the list empty. The fragment is not
 * carried over.
 */
package com.veldevan.shop.network

import android.net.Uri
import android.net.UrlQuerySanitizer
import com.veldevan.kernel.Logger
import java.net.MalformedURLException
import java.net.URL

class URLComponents(apiUrl: String?) {
    private val uriBuilder: Uri.Builder = Uri.Builder()
    var queryItems: MutableList<URLQueryItem> = mutableListOf()

    init {
        if (apiUrl != null) {
            try {
                parseUrl(URL(apiUrl))
            } catch (e: MalformedURLException) {
                Logger.error(e.message)
            }
        }
    }

    private fun parseUrl(url: URL?) {
        url?.let {
            uriBuilder.scheme(it.protocol)
            uriBuilder.encodedAuthority(it.authority)
            uriBuilder.encodedPath(it.path)
            val sanitizer = UrlQuerySanitizer()
            // The sanitizer decodes values, so "q=a%20b" becomes the item ("q", "a b").
            // appendQueryParameter later encodes it back to "q=a%20b".
            sanitizer.allowUnregisteredParamaters = true
            sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal())
            sanitizer.parseUrl(it.toString())
            val parameters = sanitizer.parameterList
            for (param in parameters) {
                queryItems.add(URLQueryItem(param.mParameter, param.mValue))
            }
        }
    }

    fun buildUrl(): URL? {
        // Each call rebuilds the query on the shared builder from the current queryItems.
        uriBuilder.clearQuery()
        for (item in queryItems) {
            uriBuilder.appendQueryParameter(item.key, item.value)
        }
        // With an empty builder, as after a malformed input, the built string is "". URL rejects
        // it, so this returns null.
        return try {
            URL(uriBuilder.build().toString())
        } catch (e: UnsupportedOperationException) {
            Logger.error(e.message)
            null
        } catch (e: MalformedURLException) {
            Logger.error(e.message)
            null
        }
    }
}
