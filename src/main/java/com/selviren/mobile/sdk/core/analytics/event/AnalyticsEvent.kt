/*
 * Collects analytics details for one event through a builder and turns the finished event into a
 * nested string map. Each add method on Builder only records an action, apart from the
 * payload-view payload-error values built at call time, and build later creates a fresh event and
 * runs the recorded actions on it in the order they were added. Actions that write the same
 * payload field overwrite each other, so the last one added wins. toMap then flattens the base
 * payloads, the extra payloads and the extra parameters into one map keyed by section name.
 */
package com.selviren.mobile.sdk.core.analytics.event

import android.view.ViewGroup
import android.webkit.WebView
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.a.SdkType
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.analytics.event.AnalyticsEventPayloads
import com.selviren.mobile.sdk.messaging.payload.BridgeMessagePayload
import com.selviren.mobile.sdk.messaging.payload.ErrorPayload
import com.selviren.mobile.sdk.messaging.payload.MessageBridgePayload
import com.selviren.mobile.sdk.messaging.payload.MessageQueuePayload
import com.selviren.mobile.sdk.messaging.payload.PaymentErrorPayload
import com.selviren.mobile.sdk.messaging.payload.PaymentViewPayload
import com.selviren.mobile.sdk.messaging.payload.Payload
import com.selviren.mobile.sdk.messaging.payload.SdkInfoPayload
import com.selviren.mobile.sdk.messaging.payload.WebViewMessagePayload
import com.selviren.mobile.sdk.messaging.payload.WebViewPayload
import com.selviren.mobile.sdk.messaging.payload.WebViewWrapperPayload
import com.selviren.mobile.sdk.core.message.Message
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.lifecycle.PaymentStep
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.core.webview.WebViewBridgeMessage
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.payments.PaymentView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Data class equality and copy also cover the private extraPayloads and extraParams, so two events
 * with the same name and payloads but different extras are not equal.
 */
internal data class AnalyticsEvent constructor(
    val name: String,
    val level: AnalyticsEvents.Severity,
    val payloads: AnalyticsEventPayloads,
    private val extraPayloads: MutableList<Payload>,
    private val extraParams: MutableMap<String, String>
) {

    /**
     * Recording actions instead of writing fields lets suspending work, such as reading a WebView
     * on the main thread, be delayed until build is called from a coroutine.
     */
    class Builder(
        parentComponent: SdkComponent?,
        val name: String,
        val level: AnalyticsEvents.Severity
    ) : SdkComponent {
        override var parentComponent: SdkComponent? by WeakDelegate()

        init {
            this.parentComponent = parentComponent
        }

        /**
         * Called once per build, so every build starts from empty extra lists and newly created
         * payloads instead of reusing the previous event's state.
         */
        private val baseEventFactory: suspend () -> AnalyticsEvent = {
            AnalyticsEvent(
                name = name,
                level = level,
                payloads =
                    AnalyticsEventPayloads(parentComponent, name, level),
                extraPayloads = mutableListOf(),
                extraParams = mutableMapOf()
            )
        }
        /**
         * Runs in insertion order with the event as receiver, which is what makes later setters of
         * the same field override earlier ones.
         */
        private val pendingActions: MutableList<suspend AnalyticsEvent.() -> Unit> = mutableListOf()

        fun addLabel(label: String?) =
            apply {
                pendingActions.add {
                    this.payloads.metadata.label = label
                }
            }

        fun addPaymentView(container: ViewGroup?) =
            apply {
                // A non-null container of another view type records nothing, while a null
                // container still records a payload whose view fields are null and whose
                // deprecated flag is false.
                if (container !is PaymentViewAbstraction && container != null) {
                    return@apply
                }
                pendingActions.add {
                    this.payloads.paymentView = (
                        PaymentViewPayload(
                            category = (container as? PaymentViewAbstraction)?.getCategory(),
                            isAvailable = (container as? PaymentViewAbstraction)?.isAvailable(),
                            isLoaded = (container as? PaymentViewAbstraction)?.isLoaded(),
                            deprecated = container is PaymentView
                        )
                    )
                }
                (container as? PaymentViewAbstraction)?.paymentView?.getPaymentViewController()?.webView
                    ?.let { webView ->
                        addWebView(webView)
                    }
            }

        /**
         * Adds WebView related details, such as the current URL and the hashcode as id.
         *
         * @param webView WebView to get URL and hashcode from
         */

        fun addWebView(webView: android.webkit.WebView?) =
            apply {
                pendingActions.add {
                    // coroutineScope waits for the launched main-thread job, so build does not
                    // return before the WebView payload is set, and reading url on Main keeps the
                    // WebView access on the UI thread.
                    coroutineScope {
                        launch(Dispatchers.Main) {
                            val url =
                                webView?.url
                                    ?.replace("file://", "")
                            // The identity hash code serves as the WebView id, so the same
                            // instance gives the same id across events within one process.
                            val webViewId = webView?.hashCode()?.toString()
                            val payload = WebViewPayload(url, webViewId)
                            this@add.payloads.webView = payload
                        }
                    }
                }
            }

        /**
         * Adds SDK related details.
         *
         * @param sdkType the type of SDK of the component
         */
        fun addNativeInfo(sdkType: SdkType?) =
            apply {
                pendingActions.add {
                    val data = SdkInfoPayload.create(sdkType)
                    this.payloads.sdk = data
                }
            }

        /**
         * Adds a payload to the analytics event if it does not already exist of same type.
         *
         * @param payload the payload to be added
         */
        fun addPayload(payload: Payload) =
            apply {
                pendingActions.add {
                    // The class check happens at build time, so if two payloads of one class are
                    // added, the first one added is kept and the later one is dropped.
                    if (extraPayloads.none { it::class == payload::class }) {
                        extraPayloads.add(payload)
                    }
                }
            }

        fun addPaymentPayload(
            step: PaymentStep?,
            invalidFields: List<String>?,
            isFatal: Boolean?,
            isRecoverable: Boolean?
        ) = apply {
            // Built at call time, so the values are fixed when this method is called, not when
            // build runs.
            val data = PaymentErrorPayload(step, invalidFields, isFatal, isRecoverable)
            pendingActions.add { payloads.paymentsErrorPayload = data }
        }

        fun addWebViewMessage(webViewMessage: WebViewMessage?) =
            apply {
                pendingActions.add {
                    val data =
                        WebViewMessagePayload(
                            action = webViewMessage?.action,
                            sender = webViewMessage?.sender,
                            params = webViewMessage?.params,
                            id = webViewMessage?.messageId,
                            receiver = webViewMessage?.receiver
                        )
                    payloads.webViewMessage = data
                }
            }

        fun addMessage(message: Message?) =
            apply {
                pendingActions.add {
                    val data =
                        MessageQueuePayload(
                            name = message?.name,
                            isFatal = message?.isFatal,
                            method = null
                        )
                    payloads.messageQueueControllerPayload = data
                }
            }

        fun addBridgeMessage(bridgeMessage: WebViewBridgeMessage?) =
            apply {
                pendingActions.add {
                    // Setting messageBridge with a null name replaces any bridge name written by
                    // an earlier addWebViewBridge action on the same builder.
                    payloads.messageBridge =
                        MessageBridgePayload(
                            name = null
                        )
                    val data =
                        BridgeMessagePayload(
                            action = bridgeMessage?.action,
                            receiverName = bridgeMessage?.receiverName
                        )
                    payloads.bridgeMessage = data
                }
                // The inner message is queued as its own action after the bridge action, so it
                // fills the webViewMessage field in the same build.
                bridgeMessage?.message?.let { webViewMessage ->
                    addWebViewMessage(webViewMessage = webViewMessage)
                }
            }

        fun addWebViewBridge(webViewBridge: WebViewWrapper?) =
            apply {
                pendingActions.add {
                    payloads.messageBridge =
                        MessageBridgePayload(
                            name = webViewBridge?.name
                        )
                    payloads.webViewWrapper =
                        WebViewWrapperPayload(
                            webViewBridge?.instanceId
                        )
                }
                // Like addPaymentView, the WebView lookup happens now, and a null bridge or
                // WebView only queues the bridge action with null fields.
                webViewBridge?.webView?.let { addWebView(it) }
            }

        fun addError(
            name: String?,
            message: String?
        ) = apply {
            pendingActions.add {
                // Error details are kept only on Error-level events; on other levels this action
                // does nothing, and the check uses the builder level fixed at construction.
                if (level == AnalyticsEvents.Severity.Error) {
                    val data =
                        ErrorPayload(
                            errorName = name,
                            message = message
                        )
                    payloads.errorPayload = data
                }
            }
        }

        fun addExtra(extra: Pair<String, String?>) =
            apply {
                // A null value leaves the map unchanged, so an earlier value for the same key
                // survives, while a non-null value replaces it.
                pendingActions.add { extraParams[extra.first] = extra.second ?: return@add }
            }

        fun addExtras(extras: Map<String, String>) =
            apply {
                // putAll overwrites any keys already set by earlier extras actions.
                pendingActions.add { extraParams.putAll(extras) }
            }

        suspend fun build(): AnalyticsEvent {
            // Because a new event is created on every call, build can be called more than once and
            // each result gets its own extra list and map.
            val event = baseEventFactory.invoke()
            pendingActions.forEach {
                it.invoke(event)
            }
            return event
        }
    }

    internal fun toMap(): MutableMap<String, Map<String, String?>> {
        return mutableMapOf<String, Map<String, String?>>().apply {
            // Extra payloads are written after the base payloads, so one whose name matches a base
            // section key replaces that section.
            putAll(payloads.toMap())
            extraPayloads.forEach {
                set(it.name, it.toMap())
            }
            // The key is added only when at least one extra was recorded, and last, so it
            // overrides any payload that uses the same name.
            if (extraParams.isNotEmpty()) set("extraParams", extraParams.toMap())
        }
    }

    internal companion object {
        fun createInternalError(
            parentComponent: SdkComponent?,
            errorName: String?,
            errorMessage: String?
        ): Builder {
            // The level is fixed to Error here, so the queued addError action always sets the
            // error payload when this builder is built.
            val errorEvent =
                Builder(
                    parentComponent = parentComponent,
                    name = AnalyticsEvents.Event.INTERNAL_ERROR.eventName,
                    level = AnalyticsEvents.Severity.Error
                ).apply {
                    addError(errorName, errorMessage)
                }
            return errorEvent
        }
    }
}
