/*
 * Collects log events in an in-memory queue and ships them as LogEventAction batches. A batch goes
 * out every 15 seconds from a Handler loop, as soon as five events are queued, and on pause.
 * start() must run before events are accepted and before resume() can restart the loop. queueLock
 * guards the queue and the retained events, and timerLock guards the handler. logRequest turns an
 * HTTP exchange into an event carrying allow-listed headers and cookies, timing and the remote
 * address.
 */
package com.veldevan.shop.service

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.veldevan.kernel.HttpUtil
import com.veldevan.kernel.IKernelLogService
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.network.logService.LogEvent
import com.veldevan.shop.network.logService.LogEventAction
import java.net.CookieHandler
import java.net.CookieManager
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.Semaphore

internal class LogService : IService, IKernelLogService {
    /**
     * Because this is a member, inside the class it takes precedence over the package-level tag
     * declared for BrainTreeService.
     */
    private val tag = LogService::class.java.name

    /**
     * The handler bound to a looper that runs batchRunnable; it is null while the loop is stopped
     * and is replaced only under timerLock.
     */
    private var handler: Handler? = null
    /**
     * Each flush hands the current list to a LogEventAction and swaps in a new list instead of
     * clearing it, so the action keeps exactly the events it was given.
     */
    private var eventQueue: MutableList<LogEvent> = mutableListOf()
    /**
     * Set through setRetainedEvents and capped at ten; these events are put in front of the queue
     * on the size-triggered flush and on pause.
     */
    private var retainedEvents: MutableList<LogEvent> = mutableListOf()
    private var dataObject: DataObject? = null
    /**
     * Both semaphores have one permit and act as mutexes. They are not reentrant, so code holding
     * one must not call anything that acquires the same one.
     */
    private var queueLock = Semaphore(1)
    private var timerLock = Semaphore(1)
    /**
     * Set by start(). While it is false, logEvent drops events and startTimer refuses to run.
     */
    private var started: Boolean = false

    class HTTPLogParameters {
        companion object {
            const val EVENT_TYPE = "event_type"
            const val EVENT_TYPE_HTTP = "http"

            const val HOST = "host_name"
            const val REQUEST_URL = "request_url"

            const val REQUEST_HEADERS = "request_headers"
            const val REQUEST_USERAGENT = "request_user_agent"
            const val REQUEST_CONTENT_ENCODING = "request_content_encoding"
            const val REQUEST_CONTENT_LENGTH = "request_content_length"
            const val REQUEST_COOKIES = "request_cookies"
            const val REQUEST_REMOTE_ADDR = "request_remote_addr"

            const val RESPONSE_HEADERS = "response_headers"
            const val RESPONSE_CONTENT_ENCODING = "response_content_encoding"
            const val RESPONSE_CONTENT_LENGTH = "response_content_length"

            const val METHOD = "http_method"
            const val STATUS = "http_status"
            const val DURATION = "http_duration"

            /**
             * These two names are used both as the request header names to read and as the
             * metadata keys.
             */
            const val REQUEST_CORRELCATION_ID = "x-lll-request-correlation-id"
            const val ECOM_CORRELCATION_ID = "x-lll-ecom-correlation-id"
        }
    }

    /**
     * Returning early when logging is disabled also skips the repost at the end, so the loop stays
     * stopped until startTimer runs again.
     */
    private val batchRunnable = object : Runnable {
        override fun run() {

            if (!Config.instance.isLogServiceEnabled) {
                return
            }

            queueLock.acquire()
            try {
                if (eventQueue.isNotEmpty()) {
                    Logger.d(tag, "Processing event batch with ${eventQueue.size} events in the queue")

                    // Only the queue goes out here; retained events wait for a size-triggered
                    // flush or for pause.
                    val action = LogEventAction(eventQueue, dataObject, null, null)
                    action.requeue()
                    eventQueue = mutableListOf()
                }
                else {
                    Logger.v(tag, "Processing event batch with 0 events in the queue")
                }
            } finally {
                queueLock.release()
            }
            // Reposts itself every 15 seconds; once pause has set handler to null, nothing is
            // posted.
            this@LogService.handler?.postDelayed(this, 15000L)
        }
    }

    private fun startTimer() {
        if (!started) {
            Logger.error("attempting to start batch timer while service is stopped")
            return
        }
        // In test runs, DebugService makes this return before any handler exists.
        if (DebugService.shouldSkipLogService()) {
            Logger.v(tag, "skipping starting timer for unit tests")
            return
        }

        timerLock.acquire()
        try {
            // Removing the old callbacks keeps a single batch loop when resume is called
            // repeatedly.
            if (handler != null) {
                Logger.d(tag, "adding log event timer when one already exists")
                this.handler!!.removeCallbacks(batchRunnable)
                handler = null
            }

            // The handler is bound to the calling thread's looper, and the !! throws if that
            // thread has none. The first batch runs right after post, not after 15 seconds.
            this.handler = Handler(Looper.myLooper()!!)
            this.handler!!.post(batchRunnable)
        } finally {
            timerLock.release()
        }
    }

    companion object {
        /**
         * @brief Shared instance
         */
        private var instance: LogService? = null

        /**
         * @brief The shared instance getter
         */
        @JvmStatic
        fun getInstance(): LogService {
            // Creates an instance on first use even without setup and logs an error when it does;
            // after setInstance(null), the next call creates a new one.
            if (instance == null) {
                Logger.error(
                    "Tried to getInstance() prior to initiate"
                )
                instance = LogService()
            }

            return instance as LogService
        }

        @JvmStatic
        fun setInstance(logService: LogService?) {
            instance = logService
        }
    }

    override fun logRequest(requestHeaders: Map<String, String>, responseHeaders: Map<String, String>, url: URL, statusCode: Int, method: String) {
        // Request logging has its own switch, and the event is still dropped unless logEvent's
        // checks also pass.
        if (!Config.instance.isLogServiceRequestsEnabled) {
            return
        }
        // some request headers get filtered out in this process
        val metaKwargs = mutableMapOf<String, Any>()
        val headerWhitelisting = Config.instance.logServiceHeaderAllowList

        val host = url.host

        metaKwargs[HTTPLogParameters.EVENT_TYPE] = HTTPLogParameters.EVENT_TYPE_HTTP

        metaKwargs[HTTPLogParameters.HOST] = host

        val requestHeadersFiltered = mutableMapOf<String, String>()
        // A header is kept only when the allow list contains its name as given; the same list
        // filters cookie names below.
        for ((k, v) in requestHeaders) {
            if (headerWhitelisting.contains(k)) {
                requestHeadersFiltered[k] = v
            }
        }
        metaKwargs[HTTPLogParameters.REQUEST_HEADERS] = requestHeadersFiltered

        val urlString = url.toString()
        metaKwargs[HTTPLogParameters.REQUEST_URL] = urlString

        val requestUserAgent = requestHeaders["User-Agent"]
        if (requestUserAgent != null) {
            metaKwargs[HTTPLogParameters.REQUEST_USERAGENT] = requestUserAgent
        }

        val requestContentEncoding = requestHeaders["Content-Encoding"]
        if (requestContentEncoding != null) {
            metaKwargs[HTTPLogParameters.REQUEST_CONTENT_ENCODING] = requestContentEncoding
        }

        val requestContentLength = requestHeaders["Content-Length"]
        if (requestContentLength != null) {
            metaKwargs[HTTPLogParameters.REQUEST_CONTENT_LENGTH] = requestContentLength
        }

        val cookies: MutableMap<String, String> = mutableMapOf()
        // toURI fails on characters that java.net.URI rejects. The fallback rebuilds protocol,
        // host, port, path and query and encodes each query value, so q=a b&n=1 becomes
        // ?q=a%20b&n=1. User info and the fragment are not carried over. If the rebuilt string
        // still fails, uri is null and no cookies are logged.
        val uri: URI? = try {
            url.toURI()
        } catch (e: URISyntaxException) {
            // Probably passing in unescaped characters to the URL; try to escape them properly
            try {
                val sb = StringBuilder()
                sb.append(url.protocol)
                sb.append("://")
                sb.append(url.host)
                // URL.port is -1 when the URL has no explicit port, so no port is written in that
                // case.
                if (url.port >= 0) {
                    sb.append(":")
                    sb.append(url.port)
                }
                sb.append(url.path)
                if (!url.query.isNullOrEmpty()) {
                    sb.append("?")
                    for ((i, value) in url.query.split("&").withIndex()) {
                        val indexOfEquals = value.indexOf("=")
                        // A query part without '=' is dropped from the rebuilt URI.
                        if (indexOfEquals != -1) {
                            val param = value.substring(0 until indexOfEquals)
                            val paramValue = value.substring(indexOfEquals + 1 until value.length)
                            if (i > 0) {
                                sb.append("&")
                            }
                            sb.append("$param=${Uri.encode(paramValue)}")
                        }
                    }
                }
                URI(sb.toString())
            } catch(e: URISyntaxException) {
                null
            }
        }
        if (uri != null) {
            // Called before the cast below, which throws if the default CookieHandler is not a
            // CookieManager.
            HttpUtil.ensureCookieManager()
            val manager = CookieHandler.getDefault() as CookieManager
            val cookiesList = manager.cookieStore[uri]
            for (cookie in cookiesList) {
                if (headerWhitelisting.contains(cookie.name)) {
                    cookies[cookie.name] = cookie.value
                }
            }
        }
        metaKwargs[HTTPLogParameters.REQUEST_COOKIES] = cookies

        val responseHeadersFiltered = mutableMapOf<String, String>()
        for ((k, v) in responseHeaders) {
            if (headerWhitelisting.contains(k)) {
                responseHeadersFiltered[k] = v
            }
        }
        metaKwargs[HTTPLogParameters.RESPONSE_HEADERS] = responseHeadersFiltered

        val responseContentLength = responseHeaders["Content-Length"]
        if (responseContentLength != null) {
            metaKwargs[HTTPLogParameters.RESPONSE_CONTENT_LENGTH] = responseContentLength
        }

        val responseContentEncoding = responseHeaders["Content-Encoding"]
        if (responseContentEncoding != null) {
            metaKwargs[HTTPLogParameters.RESPONSE_CONTENT_ENCODING] = responseContentEncoding
        }

        metaKwargs[HTTPLogParameters.METHOD] = method
        metaKwargs[HTTPLogParameters.STATUS] = statusCode

        // Each correlation header is copied only when present, under its own name as the key.
        val requestCorrelationId = requestHeaders[HTTPLogParameters.REQUEST_CORRELCATION_ID]
        if (requestCorrelationId != null) {
            metaKwargs[HTTPLogParameters.REQUEST_CORRELCATION_ID] = requestCorrelationId
        }

        val ecomCorrelationId = requestHeaders[HTTPLogParameters.ECOM_CORRELCATION_ID]
        if (ecomCorrelationId != null) {
            metaKwargs[HTTPLogParameters.ECOM_CORRELCATION_ID] = ecomCorrelationId
        }

        val addr: String? = try {
            // Resolves the host on the calling thread. Only UnknownHostException is caught, and in
            // that case the address is left out.
            InetAddress.getByName(url.host).hostAddress
        } catch (e: UnknownHostException) {
            null
        }
        if (addr != null) {
            metaKwargs[HTTPLogParameters.REQUEST_REMOTE_ADDR] = addr
        }

        // These are timestamps the Android HTTP stack adds to responses. For example, sent 1000
        // and received 1250 give a duration of 0.25 seconds. If either value is missing or not
        // numeric, the duration is omitted.
        val start = responseHeaders["X-Android-Sent-Millis"]?.toLongOrNull()
        val end = responseHeaders["X-Android-Received-Millis"]?.toLongOrNull()

        if (start != null && end != null) {
            val duration = (end - start).toDouble() / 1000.0
            metaKwargs[HTTPLogParameters.DURATION] = duration
        }

        val responseStatusString = statusCode.toString()
        // The event name is the method, path and status, for example "GET /cart 200". The range
        // 200..399 logs at INFO, so 304 is INFO while 404 or 500 is ERROR.
        logEvent("$method ${url.path} $responseStatusString", metaKwargs, if (statusCode in 200..399) { Logger.Level.INFO } else { Logger.Level.ERROR })
    }

    override fun initialize(context: Context) {

    }

    override fun release() {}

    override fun resume() {
        // Restarts the batch loop after pause. startTimer logs an error and does nothing if
        // start() was never called.
        startTimer()
    }

    override fun onDataChanged(changed: Boolean, contextBearer: DataObject) {
        // When the flag is false the previous DataObject is kept, and every later LogEventAction
        // receives it.
        if (changed) {
            dataObject = contextBearer
        }
    }

    fun logEvent(eventName: String, parameters: Map<String, Any>? = null, priority: Logger.Level = Logger.Level.INFO): LogEvent? {
        // Before start(), or with logging disabled, the event is dropped and null is returned.
        if (!Config.instance.isLogServiceEnabled || !started) {
            return null
        }

        queueLock.acquire()

        val entry = LogEvent(eventName, parameters ?: emptyMap(), priority)
        eventQueue.add(entry)

        // With a threshold of 5, the fifth queued event triggers the flush. Retained events are
        // placed ahead of the queue so the older ones go first.
        if (eventQueue.size >= 5) {
            // flush early once the queue is full
            eventQueue.addAll(0, retainedEvents)
            val sendAction = LogEventAction(eventQueue, dataObject, null, null)
            eventQueue = mutableListOf()
            retainedEvents = mutableListOf()
            // The lock is released before requeue, so sending happens without holding the queue
            // lock.
            queueLock.release()
            sendAction.requeue()
        } else {
            queueLock.release()
        }
        // The entry is returned whether or not it was flushed.
        return entry
    }

    fun setRetainedEvents(retainedEvents: List<LogEvent>) {
        queueLock.acquire()

        try {
            this.retainedEvents = mutableListOf()
            // Keeps at most ten entries from the end of the input, newest first: for e1..e12 the
            // result runs from e12 down to e3. Each call replaces the earlier retained list.
            for (i in retainedEvents.reversed()) {
                if (this.retainedEvents.size < 10) {
                    this.retainedEvents.add(i)
                }
            }
        } finally {
            queueLock.release()
        }
    }

    override fun pause() {
        // The timer stops before the final flush so the loop does not repost. started stays true,
        // so logEvent keeps queuing while paused and resume restarts the loop.
        timerLock.acquire()
        try {
            if (handler != null) {
                this.handler!!.removeCallbacks(batchRunnable)
                handler = null
            }
        } finally {
            timerLock.release()
        }

        queueLock.acquire()
        try {
            // pending and retained events are always shipped on pause
            if (eventQueue.isNotEmpty() || retainedEvents.isNotEmpty()) {
                // Retained events go first here, the same order as the size-triggered flush in
                // logEvent.
                eventQueue.addAll(0, retainedEvents)
                val req = LogEventAction(eventQueue, dataObject, null, null)
                req.requeue()
                eventQueue = mutableListOf()
                retainedEvents = mutableListOf()
            }
        } finally {
            queueLock.release()
        }
    }

    override fun start() {
        // Repeat calls return at this point, so start() launches the timer only once.
        if (started) {
            return
        }
        started = true
        // the first run will start the timer
        startTimer()
    }

    override fun detach() {}
}
