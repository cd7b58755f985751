/*
 * Runs the bundled payments SDK under Robolectric against a local SdkStubServer, whose config URL
 * setUp installs on the ALTERNATIVE_1 endpoint. The tests drive the payment view by calling the
 * JavaScript interface registered on its WebView. They observe asset caching through the wrapper
 * page copied into the files directory, probe the card-scan bridge through the WebView client's
 * request interception, and fetch an on-site messaging placement. Results arrive asynchronously,
 * so assertions follow waitFor, which alternates sleeping with idling the main looper.
 */
package com.selviren.mobile.sdk

import android.app.Application
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.selviren.mobile.sdk.analytics.AnalyticsContext
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.core.io.configuration.model.config.AnalyticsLogLevel
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.api.osm.KlarnaOSMRegion
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.osm.OsmController
import com.selviren.mobile.sdk.osm.OsmView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.sdk.SdkStubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BundledSdkTest {
    private lateinit var server: SdkStubServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        server = SdkStubServer().start()
        // Points the endpoint used throughout these tests at the stub server before any SDK view
        // is built.
        KlarnaResourceEndpoint.ALTERNATIVE_1.configUrl = server.configUrl()
        app = RuntimeEnvironment.getApplication()
        // What a new process has: this test's application, and the bundled config's analytics level
        KlarnaMobileSDKCommon.application = app
        AnalyticsContext.logLevel = AnalyticsLogLevel.NONE
    }

    @After
    fun tearDown() = server.stop()

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private fun waitFor(condition: () -> Boolean) {
        // Ends silently at the deadline; the assertion that follows then reports the failure.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            // Tasks posted to the main looper run only when it is idled here, so each poll lets
            // pending callbacks land.
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Null until a kp_index.html has been written to the app's files directory.
     */
    private fun wrapperPage(): String? = File(app.filesDir, "kp_index.html").takeIf { it.exists() }?.readText()

    @Test
    fun paymentViewSendsItsActionsAndReportsTheAnswers() {
        val view = KlarnaPaymentView(app)
        val events = mutableListOf<String>()
        // Each callback appends a tag, so the list records which callbacks fired and in what
        // order.
        view.registerPaymentViewCallback(object : KlarnaPaymentViewCallback {
            override fun onLoaded(klarnaPayView: KlarnaPaymentView) { events += "loaded" }
            override fun onFinalized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?) { events += "finalized" }
            override fun onErrorOccurred(klarnaPayView: KlarnaPaymentView, error: KlarnaPaymentsSDKError) { events += "error:" + error.name }
            override fun onInitialized(klarnaPayView: KlarnaPaymentView) { events += "initialized" }
            override fun onReauthorized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?) { events += "reauthorized" }
            override fun onAuthorized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?) { events += "authorized:$approved:$authToken" }
            override fun onLoadPaymentReview(klarnaPayView: KlarnaPaymentView, showForm: Boolean) { events += "review" }
        })
        view.setCategory("pay_later")
        view.initialize("token", "app://return")
        // single() fails unless the view holds exactly one WebView child.
        val webView = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<WebView>().single()
        // Robolectric's shadow returns the object added under this JavaScript interface name;
        // postMessage is then reached by reflection, as a page script would call it.
        val hook = shadowOf(webView).getJavascriptInterface("SelvirenNativeHook")
        val post = hook.javaClass.getMethod("postMessage", String::class.java)
        // Wraps params in the envelope the wrapper page sends: action actionToNative, addressed to
        // Native, with its own messageId.
        fun answer(id: String, params: String) = post.invoke(hook,
            """{"action":"actionToNative","sender":"KlarnaPaymentsWrapper","receiver":"Native","messageId":"$id","params":$params}""")
        // The bridge handshake is sent and the looper idled before any action answer.
        post.invoke(hook, """{"action":"handshake","sender":"MessageBridge","receiver":"Native","messageId":"w1","params":{}}""")
        ShadowLooper.idleMainLooper()
        answer("m1", """{"actionType":"initialize"}""")
        answer("m2", """{"actionType":"load","showForm":"true","isAvailable":"true"}""")
        answer("m3", """{"actionType":"authorize","approved":"true","authToken":"tk","finalizeRequired":"false"}""")
        // A non-fatal load error is reported through onErrorOccurred, yet the view still counts as
        // loaded, as asserted below.
        answer("m4", """{"actionType":"load","errorName":"ActionOrderError","errorMessage":"x","isFatal":"false"}""")
        ShadowLooper.idleMainLooper()

        assertEquals(listOf("initialized", "loaded", "authorized:true:tk", "error:ActionOrderError"), events)
        assertTrue(view.isLoaded())
        assertEquals(View.VISIBLE, webView.visibility)

        // fullscreen: moving it with the view is answered with success, a separate one is declined
        fun fullscreen(id: String, action: String): String {
            post.invoke(hook, """{"action":"$action","sender":"KlarnaPaymentsWrapper","receiver":"Native","messageId":"$id","params":{}}""")
            ShadowLooper.idleMainLooper()
            // The evaluated script carries the response JSON escaped inside a string, so
            // backslashes are removed before matching.
            return shadowOf(webView).lastEvaluatedJavascript.replace("\\", "")
        }
        assertTrue(fullscreen("f1", "fullscreenWillShow").contains(""""action":"fullscreenWillShowResponse","sender":"Native","receiver":"KlarnaPaymentsWrapper","messageId":"f1","params":{"success":"true"}"""))
        assertTrue(fullscreen("f2", "separateFullscreenShow").contains(""""messageId":"f2","params":{"success":"false"}"""))

        // the SDK's analytics reach their collector once the fetched config sets the level
        waitFor { server.events().any { it.name == "updateKpWrapperSuccess" } }
        val event = server.events().first { it.name == "updateKpWrapperSuccess" }
        assertTrue(event.body.contains(""""eventName":"updateKpWrapperSuccess""""))
        // The collector request's sid query parameter must equal the sessionId inside the event
        // body.
        assertEquals(event.query["sid"], Regex(""""sessionId":"([^"]+)"""").find(event.body)?.groupValues?.get(1))
    }

    @Test
    fun assetCacheFetchesKeepsAndRefreshesTheWrapperPage() {
        // Creating the first view is expected to fetch index.html into kp_index.html by itself.
        server.putAsset("index.html", "<html>remote</html>")
        KlarnaPaymentView(app)
        waitFor { wrapperPage() == "<html>remote</html>" }
        assertEquals("<html>remote</html>", wrapperPage())

        // not modified since: the kept copy stays
        KlarnaPaymentView(app)
        // Waits on the request count, because an unchanged file gives no other signal.
        waitFor { server.hits("/assets/index.html") == 2 }
        assertEquals("<html>remote</html>", wrapperPage())

        // New served content should make the third fetch replace the kept file.
        server.putAsset("index.html", "<html>newer</html>")
        KlarnaPaymentView(app)
        waitFor { wrapperPage() == "<html>newer</html>" }
        assertEquals("<html>newer</html>", wrapperPage())
    }

    @Test
    fun assetCacheFallsBackToTheBundledPageWhenTheServerFails() {
        server.putAsset("index.html", "<html>remote</html>")
        // Requests under /assets/ answer 500 here, so the first fetches of index.html and
        // MessageBridge.js both fail.
        server.failNext("/assets/", 500, 3)
        KlarnaPaymentView(app)
        waitFor { server.hits("/assets/index.html") == 1 && server.hits("/assets/MessageBridge.js") == 1 }
        // Extra time and a looper idle after both failures let the fallback copy be written.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // The bundled asset is read from the module source tree, relative to the test's working
        // directory.
        assertEquals(File("src/main/assets/index.html").readText(), wrapperPage())

        // the server is back: the remote page replaces the bundled copy
        KlarnaPaymentView(app)
        waitFor { wrapperPage() == "<html>remote</html>" }
        assertEquals("<html>remote</html>", wrapperPage())
    }

    @Test
    fun cardScanBridgeAnswersTrustedPagesOnly() {
        val view = KlarnaPaymentView(app)
        val webView = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<WebView>().single()
        // Bridge calls are checked through shouldInterceptRequest, the path a request from the
        // page takes.
        val client = shadowOf(webView).webViewClient
        // A bare GET with only a URL and a Referer; null means the client let the request through
        // without its own response.
        fun ask(url: String, referer: String): String? = client.shouldInterceptRequest(webView, object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Referer" to referer)
        })?.data?.reader()?.readText()
        // The id query value is echoed back as requestId.
        val enabled = "https://pay.selviren.com/pgw-in-app-sdk-bridge/cardScanningEnabled?id=7"

        // a trusted https page is told whether it may scan: not here, the device has no camera
        assertEquals("""{"requestId":"7","isEnabled":false}""", ask(enabled, "https://pay.selviren.com/checkout"))
        // other hosts, plain http or an untrusted origin get no bridge answer
        assertNull(ask(enabled, "https://pay.selviren.com.evil.example/"))
        assertNull(ask(enabled, "http://pay.selviren.com/"))
        assertNull(ask("$enabled&origin=https://evil.example", "https://pay.selviren.com/"))
        // without a camera no scan starts
        assertNull(ask("https://pay.selviren.com/pgw-in-app-sdk-bridge/scanCardNoAndExpiration?id=8", "https://pay.selviren.com/"))
    }

    @Test
    fun onSiteMessagingShowsTheFetchedPlacement() {
        KlarnaMobileSDKCommon.application = app
        // Uses the endpoint whose config URL setUp pointed at the stub server.
        val controller = OsmController(KlarnaResourceEndpoint.ALTERNATIVE_1)
        controller.osmState.clientId = "client"
        controller.osmState.placementKey = "credit-promotion"
        controller.osmState.purchaseAmount = 9000
        controller.osmState.region = KlarnaOSMRegion.EU
        var result = "none"
        // Waits until the config has been fetched before asking for a placement.
        waitFor { server.hits("/config/config.json") > 0 }
        // Both the success and the error lambda set result, so the wait below ends on either
        // outcome.
        controller.fetchPlacement({ result = "ok:" + it.content?.textMain?.value }, { result = "error:" + it.name })
        waitFor { result != "none" }
        assertEquals("ok:Pay 30.00 now and the rest in 2 instalments.", result)
        waitFor { server.hits("/osm/impression") > 0 }
        // One fetch is expected to record exactly one impression.
        assertEquals(1, server.hits("/osm/impression"))

        // An OsmView bound to the same controller shows the fetched text in one of its TextViews.
        val view = OsmView(app, parentComponent = controller)
        view.bindViewModel(controller)
        val texts = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.any { it.startsWith("Pay 30.00 now") })
    }
}
