/*
 * Builds the payload sections attached to one analytics event and flattens them into a nested
 * string map. The constructor fills five sections that are always present (metadata, device,
 * merchant, sdk and sdk config) from the optional SdkComponent, Build, AppInfo and
 * SDKVersionController. The other ten sections are nullable mutable properties that callers set
 * after construction. toMap emits each section under its own name, the fixed ones first and the
 * optional ones only when non-null. equals, hashCode and toString cover all fifteen sections.
 */
package com.selviren.mobile.sdk.analytics.event

import android.os.Build
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.messaging.payload.BridgeMessagePayload
import com.selviren.mobile.sdk.messaging.payload.DeviceInfoPayload
import com.selviren.mobile.sdk.messaging.payload.ErrorPayload
import com.selviren.mobile.sdk.messaging.payload.MerchantPayload
import com.selviren.mobile.sdk.messaging.payload.MessagePayload
import com.selviren.mobile.sdk.messaging.payload.MessageBridgePayload
import com.selviren.mobile.sdk.messaging.payload.MessageQueuePayload
import com.selviren.mobile.sdk.messaging.payload.MetadataPayload
import com.selviren.mobile.sdk.messaging.payload.PaymentErrorPayload
import com.selviren.mobile.sdk.messaging.payload.PaymentViewPayload
import com.selviren.mobile.sdk.messaging.payload.SdkConfigPayload
import com.selviren.mobile.sdk.messaging.payload.SdkInfoPayload
import com.selviren.mobile.sdk.messaging.payload.WebViewMessagePayload
import com.selviren.mobile.sdk.messaging.payload.WebViewPayload
import com.selviren.mobile.sdk.messaging.payload.WebViewWrapperPayload
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.config.manager.ConfigManager as DefaultConfigManager
import com.selviren.mobile.sdk.a.params.AppInfo
import com.selviren.mobile.sdk.core.natives.version.SDKVersionController

/**
 * The constructor parameters are used only in init, and a null sdkComponent is allowed: the
 * session id becomes null, a null sdk type is passed to SdkInfoPayload.create, and the config
 * manager comes from the fallback.
 */
internal class AnalyticsEventPayloads(
    sdkComponent: SdkComponent?,
    name: String,
    level: AnalyticsEvents.Severity
) {
    val metadata: MetadataPayload
    private val device: DeviceInfoPayload
    private val merchant: MerchantPayload
    /**
     * Unlike the other fixed sections, sdk is a var, so it can be replaced after construction, and
     * equals, hashCode and toMap read whatever value it holds at the time.
     */
    var sdk: SdkInfoPayload
    private val sdkConfig: SdkConfigPayload

    /**
     * The optional sections start as null and stay out of toMap until a caller assigns them.
     */
    var messageBridge: MessageBridgePayload? = null
    var webView: WebViewPayload? = null
    var webViewWrapper: WebViewWrapperPayload? = null
    var message: MessagePayload? = null
    var webViewMessage: WebViewMessagePayload? = null
    var bridgeMessage: BridgeMessagePayload? = null
    var paymentView: PaymentViewPayload? = null
    var messageQueueControllerPayload: MessageQueuePayload? = null
    var errorPayload: ErrorPayload? = null
    var paymentsErrorPayload: PaymentErrorPayload? = null

    init {
        // sessionId is null when sdkComponent or its analyticsManager is null.
        metadata = MetadataPayload(
            payloadVersion = SDKVersionController.VERSION,
            eventName = name,
            sessionId = sdkComponent?.analyticsManager?.getSessionId(),
            level = level
        )
        // The system is always the literal "android", and the model is read from Build.MODEL when
        // the object is built.
        device = DeviceInfoPayload(
            system = "android",
            model = Build.MODEL,
            osVersion = AppInfo.getOsVersion()
        )
        // Only packageName is filled, and the other merchant fields stay null because merchant is
        // a private val with no setter here.
        merchant = MerchantPayload(
            clientId = null,
            purchaseCountry = null,
            merchantName = null,
            packageName = AppInfo.getPackageName(),
            region = null
        )
        val optionsItem = sdkComponent?.optionsController?.sdkType
        sdk = SdkInfoPayload.create(optionsItem)
        // When the component or its configManager is null, this falls back to
        // DefaultConfigManager.getOrCreateInstance and passes it the same possibly null component.
        val configManager = sdkComponent?.configManager ?: run { DefaultConfigManager.getOrCreateInstance(sdkComponent) }
        // version is null if currentAsset, data or meta is null.
        sdkConfig = SdkConfigPayload(
            version = configManager.currentAsset?.data?.meta?.version
        )
    }

    /**
     * A LinkedHashMap keeps insertion order, so the output has the five fixed sections, then the
     * set optional ones in the order below; note that message comes after paymentView here. For
     * example, with only errorPayload set the map has six entries. Keys come from each section's
     * name, so two sections sharing a name would keep the first position but the later value.
     */
    fun toMap(): Map<String, Map<String, String?>> {
        return LinkedHashMap<String, Map<String, String?>>().apply {
            put(metadata.name, metadata.toMap())
            put(device.name, device.toMap())
            put(merchant.name, merchant.toMap())
            put(sdk.name, sdk.toMap())
            put(sdkConfig.name, sdkConfig.toMap())
            messageBridge?.let { put(it.name, it.toMap()) }
            webView?.let { put(it.name, it.toMap()) }
            webViewWrapper?.let { put(it.name, it.toMap()) }
            webViewMessage?.let { put(it.name, it.toMap()) }
            bridgeMessage?.let { put(it.name, it.toMap()) }
            paymentView?.let { put(it.name, it.toMap()) }
            message?.let { put(it.name, it.toMap()) }
            messageQueueControllerPayload?.let { put(it.name, it.toMap()) }
            errorPayload?.let { put(it.name, it.toMap()) }
            paymentsErrorPayload?.let { put(it.name, it.toMap()) }
        }
    }

    @SuppressWarnings(
        "all", "ComplexMethod",
        "detekt.complexity.ComplexCondition"
    )
    /**
     * Every section is compared, private ones included. Because ten sections and sdk are mutable,
     * the result can change after construction, and so can hashCode's.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AnalyticsEventPayloads) return false

        if (metadata != other.metadata) return false
        if (device != other.device) return false
        if (merchant != other.merchant) return false
        if (sdk != other.sdk) return false
        if (sdkConfig != other.sdkConfig) return false
        if (messageBridge != other.messageBridge) return false
        if (webView != other.webView) return false
        if (webViewWrapper != other.webViewWrapper) return false
        if (message != other.message) return false
        if (webViewMessage != other.webViewMessage) return false
        if (bridgeMessage != other.bridgeMessage) return false
        if (paymentView != other.paymentView) return false
        if (messageQueueControllerPayload != other.messageQueueControllerPayload) return false
        if (errorPayload != other.errorPayload) return false
        if (paymentsErrorPayload != other.paymentsErrorPayload) return false

        return true
    }

    @SuppressWarnings("all")
    override fun hashCode(): Int {
        // Standard 31-multiplier fold in the same field order as equals; a null optional section
        // contributes 0, so setting any section normally changes the hash.
        var result = metadata.hashCode()
        result = 31 * result + device.hashCode()
        result = 31 * result + merchant.hashCode()
        result = 31 * result + sdk.hashCode()
        result = 31 * result + sdkConfig.hashCode()
        result = 31 * result + (messageBridge?.hashCode() ?: 0)
        result = 31 * result + (webView?.hashCode() ?: 0)
        result = 31 * result + (webViewWrapper?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (webViewMessage?.hashCode() ?: 0)
        result = 31 * result + (bridgeMessage?.hashCode() ?: 0)
        result = 31 * result + (paymentView?.hashCode() ?: 0)
        result = 31 * result + (messageQueueControllerPayload?.hashCode() ?: 0)
        result = 31 * result + (errorPayload?.hashCode() ?: 0)
        result = 31 * result + (paymentsErrorPayload?.hashCode() ?: 0)
        return result
    }

    /**
     * Every section is listed, including the unset optional ones, which print as "null".
     */
    override fun toString(): String {
        return "AnalyticsEventPayloads(" +
            "metadata=$metadata, " +
            "device=$device, " +
            "merchant=$merchant, " +
            "sdk=$sdk, " +
            "sdkConfig=$sdkConfig, " +
            "messageBridge=$messageBridge, " +
            "webView=$webView, " +
            "webViewWrapper=$webViewWrapper, " +
            "message=$message, " +
            "webViewMessage=$webViewMessage, " +
            "bridgeMessage=$bridgeMessage, " +
            "paymentView=$paymentView, " +
            "messageQueueControllerPayload=$messageQueueControllerPayload, " +
            "errorPayload=$errorPayload, " +
            "paymentsErrorPayload=$paymentsErrorPayload" +
            ")"
    }
}
