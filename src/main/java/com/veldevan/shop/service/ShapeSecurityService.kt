/*
 * Connects the app's HTTP paths to the APIGuard library. Outgoing requests get headers produced by
 * transformRequest, and incoming response headers are passed to parseResponse. The guard is
 * fetched and set up in initialize. Every hook returns at once while the config flag is off, and
 * its safe call does nothing if the guard was never set. Constructing the class registers it as
 * the kernel's HTTP security service. The three request hooks share one pattern: build an
 * AGRequest from the URL alone, let the guard fill its headers, then copy those headers onto the
 * target.
 */
package com.veldevan.shop.service

import android.content.Context
import app.gateway.TextUtils2
import com.talradex.AGRequest
import com.talradex.AGResponse
import com.talradex.APIGuard
import com.google.gson.JsonObject
import com.veldevan.kernel.IKernelHttpSecurityService
import com.veldevan.kernel.KernelSingletons
import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.okta.commons.http.Request
import com.okta.commons.http.Response
import java.net.HttpURLConnection
import java.net.URL
import java.security.cert.Certificate

private val logTag: String = TextUtils2.getKotlinClassName(ShapeSecurityService::class.java)

class ShapeSecurityService : IService, IReinitiableService, IKernelHttpSecurityService {
    // The getter reads Config on every access, so a changed flag takes effect on the next hook
    // call without reinitializing.
    private val isEnabled: Boolean
        get() = Config.instance.isShapeSecurityEnabled

    // Stays null until initialize runs with the flag on, so every hook reaches the guard only
    // through a safe call.
    private var apiGuard: APIGuard? = null

    // The guard receives this callback in initialize, and its log messages go to Logger at info
    // level with a "Shape log:" prefix.
    private val apiGuardCallback: APIGuard.Callback = object : APIGuard.Callback {
        override fun checkCertificates(certList: List<Certificate>, certHash: String) {
        }
        override fun log(message: String) {
            Logger.i(logTag, "Shape log: $message")
        }
    }

    // Registration happens on any construction, including the getInstance fallback, and replaces
    // whatever service the kernel held before.
    init {
        KernelSingletons.httpSecurityService = this
    }

    override fun reinitialize(context: Context) {
        initialize(context)
    }

    override fun onDataChanged(updated: Boolean, contextBearer: DataObject) {
    }

    // Wraps the connection's headerFields in an AGResponse for parseResponse; on HttpURLConnection
    // these are the response headers, so reading them needs the connection to have been made.
    override fun signConnection(connection: HttpURLConnection) {
        if (!isEnabled)
            return

        val agResponse = AGResponse.Builder().headersMultiMap(connection.headerFields).build()
        apiGuard?.parseResponse(agResponse)
    }

    override fun resume() {
    }

    override fun pause() {
    }

    override fun start() {
    }

    // Passes the application Controller, the callback, the raw resource R.raw.shp and the
    // configured stack; reinitialize simply repeats this.
    override fun initialize(context: Context) {
        if (!isEnabled)
            return

        apiGuard = APIGuard.getSharedInstance()
        apiGuard?.initialize(Controller.getInstance(), apiGuardCallback, R.raw.shp, Config.instance.shapeSecurityStack)
    }

    override fun detach() {
    }

    override fun release() {
    }

    // Only the URL goes to the guard. Each header it adds is set with setRequestProperty, which
    // replaces any same-named property and must happen before the connection connects.
    override fun secureConnection(connection: HttpURLConnection) {
        if (!isEnabled)
            return

        val agRequest = AGRequest.Builder().url(connection.url.toString()).build()
        apiGuard?.transformRequest(agRequest)
        agRequest.headers.keys.forEach {
            connection.setRequestProperty(it, agRequest.headers[it] as String?)
        }
    }

    // Returns the configured pins even when the flag is off.
    override fun getSecurityConfig(): JsonObject {
        return Config.instance.sslPins
    }

    // A null response passes null headers to the builder.
    fun onOktaResponse(response: Response?) {
        if (!isEnabled)
            return

        val agResponse = AGResponse.Builder().headersMultiMap(response?.headers).build()
        apiGuard?.parseResponse(agResponse)
    }

    fun onResponseHeaders(headers: Map<String, List<String>>?) {
        if (!isEnabled)
            return

        val agResponse = AGResponse.Builder().headersMultiMap(headers).build()
        apiGuard?.parseResponse(agResponse)
    }

    // Unlike the other hooks, a null request returns early before a builder is made.
    fun onOktaRequest(request: Request?) {
        if (!isEnabled || request == null)
            return

        val agRequest = AGRequest.Builder().url(request.resourceUrl.toString()).build()
        apiGuard?.transformRequest(agRequest)
        agRequest.headers.keys.forEach {
            request.headers[it] = agRequest.headers[it] as String?
        }
    }

    // Null header values are skipped, and put replaces any existing entry with the same key.
    fun applySecurityHeaders(requestProperties: HashMap<String, String>, url: URL) {
        if (!isEnabled)
            return

        val agRequest = AGRequest.Builder().url(url.toString()).build()
        apiGuard?.transformRequest(agRequest)
        agRequest.headers.keys.forEach {
            val header = agRequest.headers[it] as String?
            if(header !=null)
                requestProperties.put(it, header)
        }
    }

    companion object {
        /**
         * With no stored instance it logs an error and returns a new one, whose init block
         * registers it with the kernel; otherwise it returns the stored instance.
         */
        fun getInstance(): ShapeSecurityService =
            if (shapeSecurityService == null) {
                Logger.e(logTag, "Tried to getInstance() prior to initiate")
                ShapeSecurityService()
            } else {
                shapeSecurityService!!
            }
    }
}
