/*
 * Builds the app's list of services and passes each lifecycle call on to every entry. initialize
 * must run first: it creates or fetches each service, stores several in package-level or static
 * holders, sets up the Marketing Cloud SDK for push when configured, and then initializes every
 * service in list order. start, detach, release and onDataChanged walk the list forward, while
 * pause and resume walk it backward, and resume does nothing until start has run.
 */
package com.veldevan.shop.service

import android.content.Context
import com.veldevan.kernel.AppError
import com.veldevan.kernel.KernelSingletons
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.Model
import com.veldevan.shop.network.Network
import com.veldevan.shop.service.analytics.AppLogAnalyticsSystem
import com.salesforce.marketingcloud.MCLogListener
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

/*
 * Manages initialization, start, pause, resume, detach and release
 * of the app's services.
 */

open class ServiceStateManager : IService {

    /**
     * Set by start and never cleared here; it gates only resume.
     */
    private var started = false
    /**
     * Registration order is lifecycle order: forward for initialize and start, reverse for pause
     * and resume.
     */
    private var services = ArrayList<IService>()

    companion object {
        @JvmField
        val instance = ServiceStateManager()

        @JvmStatic
        fun getInstance() : ServiceStateManager {
           return instance
        }
    }

    /**
     * Only services implementing IReinitiableService are reinitialized; before initialize the list
     * is empty, so nothing happens.
     */
    fun reinitiate(context: Context) {
        services.filterIsInstance(IReinitiableService::class.java).forEach { it.reinitialize(context) }
    }

    override fun initialize(context: Context) {
        // DebugService is registered first and KlarnaService last; each add fixes when that
        // service is initialized and started.
        services.add(DebugService.getInstance())

        Model.setInstance(Model())
        services.add(Model.getInstance())
        services.add(RouterService.resetInstance())
        services.add(AnalyticsService.init(context))
        services.add(AppLogAnalyticsSystem.getInstance())
        BrainTreeService.setInstance(BrainTreeService())
        services.add(BrainTreeService.getInstance() as BrainTreeService)
        services.add(GooglePayService.createInstance())
        services.add(DeepLinkService.getInstance())
        services.add(ImageService.createInstance())
        services.add(LocationService.createInstance())
        LogService.setInstance(LogService())
        // Kernel code gets the same LogService instance that is registered below.
        KernelSingletons.logService = LogService.getInstance()
        services.add(LogService.getInstance() as LogService)
        services.add(Network.newInstance())
        // Filling package-level holders such as oktaService before registering lets other code
        // reach the registered object through them.
        oktaService = OktaService()
        services.add(oktaService as OktaService)
        services.add(PhoneService.createInstance())
        services.add(ProfilerService.instance)
        services.add(ReauthService.createInstance())
        selectedStoreService = SelectedStoreService()
        services.add(selectedStoreService as SelectedStoreService)
        shapeSecurityService = ShapeSecurityService()
        services.add(shapeSecurityService as ShapeSecurityService)
        services.add(ShakeDetectionService.createInstance(context))

        // Created before the SDK setup because the init callback passes this instance to
        // onInitialized; it is registered below whether or not the SDK is set up.
        userNotificationService = UserNotificationService()

        userNotificationService?.let { notificationService ->

            // Marketing Cloud is set up only when push is enabled and the SDK is not ready yet
            if (Config.instance.sfmcPushEnabled && !MarketingCloudSdk.isReady()) {

                // Each missing Config value clears this flag and uses an empty string instead, so
                // a single missing value out of four skips init and records "sfmc_config_missing".
                var has_configuration_data = true

                val app_id = Config.instance.sfmcAppId
                        ?: run {
                            has_configuration_data = false
                            ""
                        }
                val access_token = Config.instance.sfmcAccessToken
                        ?: run {
                            has_configuration_data = false
                            ""
                        }
                val app_endpoint = Config.instance.sfmcAppEndpoint
                        ?: run {
                            has_configuration_data = false
                            ""
                        }
                val marketing_cloud_id = Config.instance.sfmcMid
                        ?: run {
                            has_configuration_data = false
                            ""
                        }
                val sender_id = "YOUR_FCM_SENDER_ID"

                if (has_configuration_data) {
                    MarketingCloudSdk.setLogLevel(MCLogListener.VERBOSE)
                    MarketingCloudSdk.setLogListener(MCLogListener.AndroidLogListener())
                    // An IllegalArgumentException from building the config is recorded as
                    // "sfmc_config_failed", and the SDK is then not initialized.
                    try {
                        val config_payload = MarketingCloudConfig.builder()
                                .setApplicationId(app_id)
                                .setAccessToken(access_token)
                                .setSenderId(sender_id)
                                .setMarketingCloudServerUrl(app_endpoint)
                                .setMid(marketing_cloud_id)
                                .setInboxEnabled(Config.instance.sfmcPushInboxEnabled)
                                .setAnalyticsEnabled(Config.instance.sfmcPushAnalyticsEnabled)
                        val iconResId = 2131231069
                        // The pending-intent factory uses initialize's context as well as the
                        // appContext the SDK passes in.
                        val customizationOptions = NotificationCustomizationOptions.create(iconResId,
                                { appContext, notificationMessage -> UserNotificationService.getPendingIntent(context, appContext, notificationMessage) },
                                null)
                        config_payload.setNotificationCustomizationOptions(customizationOptions)
                        // The completion callback hands the initialization status to
                        // UserNotificationService.onInitialized together with this instance.
                        MarketingCloudSdk.init(context, config_payload.build(context)) { initializationStatus ->
                            UserNotificationService.onInitialized(notificationService, initializationStatus)
                        }
                    } catch (e: IllegalArgumentException) {
                        AppError("Failed to build SFMC configuration ${e.message}", "sfmc_config_failed")
                    }
                } else {
                    AppError("Missing SFMC push config", "sfmc_config_missing")
                }
            }
        }

        services.add(userNotificationService as UserNotificationService)

        CyberSourceService.setInstance(CyberSourceService())
        // The !! throws if getInstance returns null right after setInstance.
        services.add(CyberSourceService.getInstance()!!)
        services.add(KlarnaService.getInstanceLazy())


        // Initialize all registered services

        services.forEach {
            // Every service is initialized only after all of them are registered, in registration
            // order.
            it.initialize(context)
        }
    }

    override fun resume() {
        // A resume before start returns without resuming any service.
        if (!started) {
            return
        }

        // Indices run from size-1 down to 0; with three services that is 2, 1, 0, and an empty
        // list runs no iterations.
        for (i in services.size downTo 1) {
            services[i - 1].resume()
        }
    }

    override fun detach() {
        services.forEach {
            it.detach()
        }
    }

    override fun release() {
        services.forEach {
            it.release()
        }
    }

    override fun onDataChanged(contextChanged: Boolean, contextBearer: DataObject) {
        services.forEach {
            it.onDataChanged(contextChanged, contextBearer)
        }
    }

    override fun pause() {
        // Unlike resume, pause is not gated by started, so it reaches every service even before
        // start.
        for (i in services.size downTo 1) {
            services[i - 1].pause()
        }
    }

    override fun start() {
        // started is set before any service starts, so a resume that arrives during this loop
        // already passes the gate.
        started = true
        services.forEach {
            it.start()
        }
    }
}
