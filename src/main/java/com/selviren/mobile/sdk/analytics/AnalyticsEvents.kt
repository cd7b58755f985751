/*
 * Defines the fixed catalogue of analytics events, each constant pairing a camelCase name string
 * with a Severity level. The events fall into groups by area: persisted assets, message-queue
 * receivers, the wrapper and its injected scripts, payments, card scanning, OSM, asset validation,
 * HTTP traffic and application lifecycle. Nothing here has behaviour; callers pick a constant and
 * read its eventName and severity.
 */
package com.selviren.mobile.sdk.analytics

/**
 * Has no members of its own and only scopes the two nested enums, which are static nested types,
 * so they are reached as AnalyticsEvents.Event without an instance.
 */
class AnalyticsEvents {
   /**
    * valueOf resolves only the constant name, so finding a constant from a string such as
    * "paymentsActionRequest" means scanning entries for a matching eventName. Renaming a constant
    * leaves eventName unchanged, while editing the string changes the name the event carries.
    */
   enum class Event (val eventName: String, val severity: Severity) {
      /**
       * One of four constants ranked Error; the others are MERCHANT_USED_DEBUG_IN_PRODUCTION,
       * ASSET_VALIDATION_FAILURE and ASSET_VALIDATION_ERROR.
       */
      INTERNAL_ERROR("internalError", Severity.Error),

      DEVICE_DATA_SENT("deviceDataSent", Severity.Debug),

      CONTROLLER_INITIALIZED("controllerInitialized", Severity.Info),

      NEW_PAGE_WILL_LOAD("newPageWillLoad", Severity.Info),

      ATTACH_WEB_VIEW("attachWebView", Severity.Info),

      /**
       * Config, init script, message bridge and KP wrapper each get the same four Debug events:
       * loaded from persistence, persistence precondition met, fetched and updated.
       */
      LOADED_PERSISTED_CONFIG_SUCCESS("loadedPersistedConfigSuccess", Severity.Debug),

      LOADED_PERSISTED_CONFIG_PRECONDITION_SUCCESS(
         "loadedPersistedConfigPreconditionSuccess",
         Severity.Debug
      ),

      FETCH_CONFIG_SUCCESS("fetchConfigSuccess", Severity.Debug),

      UPDATE_CONFIG_SUCCESS("updateConfigSuccess", Severity.Debug),

      LOADED_PERSISTED_INIT_SCRIPT_SUCCESS("loadedPersistedInitScriptSuccess", Severity.Debug),

      LOADED_PERSISTED_INIT_SCRIPT_PRECONDITION_SUCCESS(
         "loadedPersistedInitScriptPreconditionSuccess",
         Severity.Debug
      ),

      FETCH_INIT_SCRIPT_SUCCESS("fetchInitScriptSuccess", Severity.Debug),

      UPDATE_INIT_SCRIPT_SUCCESS("updateInitScriptSuccess", Severity.Debug),

      LOADED_PERSISTED_MESSAGE_BRIDGE_SUCCESS(
         "loadedPersistedMessageBridgeSuccess",
         Severity.Debug
      ),

      LOADED_PERSISTED_MESSAGE_BRIDGE_PRECONDITION_SUCCESS(
         "loadedPersistedMessageBridgePreconditionSuccess",
         Severity.Debug
      ),

      FETCH_MESSAGE_BRIDGE_SUCCESS("fetchMessageBridgeSuccess", Severity.Debug),

      UPDATE_MESSAGE_BRIDGE_SUCCESS("updateMessageBridgeSuccess", Severity.Debug),

      OPEN_EXTERNAL_APP("openExternalApp", Severity.Debug),

      OPEN_EXTERNAL_APP_MARKET_PAGE("openExternalAppMarketPage", Severity.Debug),

      OPEN_EXTERNAL_APP_FALLBACK_URL("openExternalAppFallbackUrl", Severity.Debug),

      OPEN_INTERNAL_BROWSER("openInternalBrowser", Severity.Debug),

      CLOSE_INTERNAL_BROWSER("closeInternalBrowser", Severity.Debug),

      /**
       * Receiver bookkeeping is Debug, except the duplicate-receiver and no-receivers cases, which
       * are raised to Info.
       */
      MESSAGE_QUEUE_ADDED_RECEIVER("messageQueueAddedReceiver", Severity.Debug),

      MESSAGE_QUEUE_ADDED_DUPLICATE_RECEIVER(
         "messageQueueAddedDuplicateReceiver",
         Severity.Info
      ),

      MESSAGE_QUEUE_ENABLED_RECEIVER("messageQueueEnabledReceiver", Severity.Debug),

      MESSAGE_QUEUE_REMOVED_RECEIVER("messageQueueRemovedReceiver", Severity.Debug),

      MESSAGE_QUEUE_REMOVED_NO_RECEIVERS(
         "messageQueueRemovedNoReceivers",
         Severity.Info
      ),

      MESSAGE_QUEUE_WIPED_ALL_RECEIVERS(
         "messageQueueWipedAllReceivers",
         Severity.Debug
      ),

      MESSAGE_QUEUE_FORWARDED_WEB_VIEW_MESSAGE(
         "messageQueueForwardedWebViewMessage",
         Severity.Debug
      ),

      MOVING_FULLSCREEN("movingFullscreen", Severity.Debug),

      MOVING_FULLSCREEN_DIALOG_SHOWN("movingFullscreenDialogShown", Severity.Info),

      PAYMENT_VIEW_AVAILABILITY_CHANGED("paymentViewAvailabilityChanged", Severity.Info),

      /**
       * In this constant and the next two, the name string says "payments" where the constant says
       * PAYMENT.
       */
      PAYMENT_ACTION_REQUEST("paymentsActionRequest", Severity.Info),

      PAYMENT_ACTION_REQUEST_PENDING("paymentsActionRequestPending", Severity.Info),

      PAYMENT_ACTION_RESPONSE("paymentsActionResponse", Severity.Info),

      PAYMENTS_CONTROLLER_INIT("paymentsControllerInit", Severity.Debug),

      RECEIVED_ADD_RECEIVER_MESSAGE("receivedAddReceiverMessage", Severity.Debug),

      RECEIVED_REMOVE_RECEIVER_MESSAGE("receivedRemoveReceiverMessage", Severity.Debug),

      WRAPPER_RAN_INIT_SCRIPT("wrapperRanInitScript", Severity.Debug),

      RECEIVED_BRIDGE_WILL_START_MESSAGE("receivedBridgeWillStartMessage", Severity.Debug),

      RECEIVED_BRIDGE_ALREADY_STARTED_MESSAGE(
         "receivedBridgeAlreadyStartedMessage",
         Severity.Debug
      ),

      WRAPPER_INIT("wrapperInit", Severity.Debug),

      WRAPPER_INJECTING_HOOK("wrapperInjectingHook", Severity.Debug),

      WRAPPER_INJECTING_MESSAGE_BRIDGE("wrapperInjectingMessageBridge", Severity.Debug),

      WRAPPER_INJECTED_MESSAGE_BRIDGE("wrapperInjectedMessageBridge", Severity.Debug),

      WRAPPER_INJECTED_HOOK("wrapperInjectedHook", Severity.Debug),

      WRAPPER_RUNNING_INIT_SCRIPT("wrapperRunningInitScript", Severity.Debug),

      WRAPPER_PAGE_LOAD("wrapperPageLoad", Severity.Debug),

      ADDING_WEB_VIEW("addingWebView", Severity.Debug),

      NEW_PAGE_WILL_LOAD_REJECTED("newPageWillLoadRejected", Severity.Debug),

      NEW_PAGE_WILL_LOAD_IN_WEB_VIEW("newPageWillLoadInWebView", Severity.Debug),

      FETCH_KP_WRAPPER_SUCCESS("fetchKpWrapperSuccess", Severity.Debug),

      UPDATE_KP_WRAPPER_SUCCESS("updateKpWrapperSuccess", Severity.Debug),

      LOADED_PERSISTED_KP_WRAPPER_SUCCESS("loadedPersistedKpWrapperSuccess", Severity.Debug),

      LOADED_PERSISTED_KP_WRAPPER_PRECONDITION_SUCCESS(
         "loadedPersistedKpWrapperPreconditionSuccess",
         Severity.Debug
      ),

      RETURN_URL_SET("returnUrlSet", Severity.Debug),

      SET_EXPERIMENT("setExperiment", Severity.Debug),

      CARD_SCANNING_REQUESTED("cardScanningRequested", Severity.Info),

      /**
       * The string adds "ByUser", and the next constant's string adds "Date", so match reported
       * names against eventName rather than the constant.
       */
      CARD_SCANNING_PERMISSION_REJECTED(
         "cardScanningPermissionRejectedByUser",
         Severity.Info
      ),

      CARD_SCANNING_EXPIRATION_DETECTED(
         "cardScanningExpirationDateDetected",
         Severity.Info
      ),

      CARD_SCANNING_SUCCESS("cardScanningSuccess", Severity.Info),

      CARD_SCANNING_CLOSED_BY_USER("cardScanningClosedByUser", Severity.Info),

      MERCHANT_USED_DEBUG("merchantUsedDebug", Severity.Info),

      /**
       * Ranked Error while the debug-use event above it is Info; its string shortens PRODUCTION to
       * "Prod".
       */
      MERCHANT_USED_DEBUG_IN_PRODUCTION("merchantUsedDebugInProd", Severity.Error),

      OSM_RENDER_DISABLED("osmRenderDisabled", Severity.Info),

      OSM_FETCH_PLACEMENT_SUCCESS("osmFetchPlacementSuccess", Severity.Debug),

      OSM_ENDPOINT_OVERRIDE_SUCCESS("osmEndpointOverrideSuccess", Severity.Debug),

      OSM_RENDER_SUCCESS("osmRenderSuccess", Severity.Info),

      OSM_OPEN_URL_SUCCESS("osmOpenUrlSuccess", Severity.Debug),

      /**
       * Severity follows the validation outcome: success is Debug, uncertain is Info, and failure
       * and error are Error.
       */
      ASSET_VALIDATION_SUCCESS("assetValidationSuccess", Severity.Debug),

      ASSET_VALIDATION_UNCERTAIN("assetValidationUncertain", Severity.Info),

      ASSET_VALIDATION_FAILURE("assetValidationFailure", Severity.Error),

      ASSET_VALIDATION_ERROR("assetValidationError", Severity.Error),

      COMPONENT_STATUS("componentStatus", Severity.Info),

      HTTP_REQUEST("httpRequest", Severity.Debug),

      HTTP_RESPONSE("httpResponse", Severity.Debug),

      CHECKOUT_CONTROLLER_INIT("checkoutControllerInit", Severity.Debug),

      APPLICATION_LIFECYCLE("applicationLifecycle", Severity.Debug),

      APPLICATION_FOREGROUNDED("applicationForegrounded", Severity.Info),

      APPLICATION_BACKGROUNDED("applicationBackgrounded", Severity.Info);
   }

   /**
    * Declared from least to most severe, so ordinals run Debug 0, Info 1, Error 2 and compareTo
    * ranks Error highest; inserting a level shifts the ordinals after it.
    */
   enum class Severity {
      Debug,
      Info,
      Error
   }
}
