/*
 * Keeps Marketing Cloud registration, meaning the contact key and attributes, in step with app
 * state. Profile and address changes arrive through the DataObjectStatus listener, login changes
 * through the LoginStatus listener, and the latest context object through onDataChanged. start
 * must run to send the first attributes and register both listeners. All writes pass through
 * putAttribute or syncContactKey, which do nothing when sfmcPushEnabled is off or the SDK is
 * neither ready nor initializing. The companion handles SDK callbacks: it builds the PendingIntent
 * for a notification tap, and after initialization it syncs the contact key and the push state
 * from the system notification settings.
 */
package com.veldevan.shop.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import app.gateway.TextUtils2
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.ProfileAddress
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Region
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.ui.activity.StartupActivity
import com.okta.sdk.impl.resource.URIParseException
import com.salesforce.marketingcloud.InitializationStatus
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationMessage
import java.net.URISyntaxException
import kotlin.random.Random

private var instance: UserNotificationService? = null
private val logTag: String = TextUtils2.getKotlinClassName(UserNotificationService::class.java)

class UserNotificationService : IService, DataObjectStatus.DataObjectStatusListener, LoginStatus.Listener {
    // The SDK counts as available while it is still initializing as well as once it is ready.
    private val isSdkAvailable: Boolean
        get() = MarketingCloudSdk.isReady() || MarketingCloudSdk.isInitializing()

    // Holds the last context passed to onDataChanged with updated true, and is used as the profile
    // source on login and logout.
    private var dataObject: DataObject? = null
    override fun start() {
        // With no stored tab an empty string is sent, so the attribute is set rather than cleared;
        // the region is sent only when it is non-null.
        setAttribute("last_selected_shop_home_tab", Prefs.getInstance().lastSelectedShopHomeTab ?: "")
        Prefs.getInstance().selectedRegionUid?.let { setAttribute("app_region", it) }

        DataObjectStatus.addListener(this)
        LoginStatus.addListener(this)
    }

    // City and zip come from the address but Country comes from the selected region, so a null
    // address clears city and ZipCode while Country is still set.
    private fun syncAddressAttributes(address: ProfileAddress?) {
        putAttribute("city", address?.city)
        putAttribute("ZipCode", address?.postalCode)
        val countryCode = Region().getSelectedRegion()?.getCountryCode()
        putAttribute("Country", countryCode)
    }

    // A null value clears the attribute. Each call opens and commits its own edit.
    private fun putAttribute(key:String, value:String?) {
        if(!Config.instance.sfmcPushEnabled || !isSdkAvailable) return
        if(value != null) {
            MarketingCloudSdk.getInstance()?.registrationManager?.edit()?.setAttribute(key, value)?.commit()
        } else {
            MarketingCloudSdk.getInstance()?.registrationManager?.edit()?.clearAttribute(key)?.commit()
        }
    }

    // An existing profile's non-empty subscriber key wins; an empty one becomes null and falls
    // back to the configured contact key. Nothing is written when the chosen key equals the SDK's
    // current key. Address attributes follow only when the key came from the profile and a primary
    // address exists.
    private fun syncContactKey(dataObject: DataObject?) {
        if(!Config.instance.sfmcPushEnabled || !isSdkAvailable) return

        var subscriberKey:String? = if(ProfileInfo(dataObject).exists()) ProfileInfo(dataObject).singleton().subscriberKey else null
        if(subscriberKey.isNullOrEmpty()) subscriberKey = null

        var targetKey = subscriberKey ?: Config.instance.sfmcContactKey
        if(targetKey != null && targetKey != MarketingCloudSdk.getInstance()?.registrationManager?.contactKey) {
            MarketingCloudSdk.getInstance()?.registrationManager?.edit()?.setContactKey(targetKey)?.commit()
            val address = ProfileAddress.newProfileFromObject(dataObject).primaryAddress
            if(subscriberKey != null && address != null) { syncAddressAttributes(address) }
        }
    }

    // Only primary addresses trigger an address sync, and profile info triggers a key sync only
    // when its subscriber key is non-empty.
    override fun onStatusChanged(status: DataObjectStatus) {
        if(!Config.instance.sfmcPushEnabled) return

        if (status.dataObject is ProfileAddress) {
            val address = status.dataObject as ProfileAddress
            if (address.isPrimaryAddress) {
                syncAddressAttributes(address)
            }
        }
        else if(status.dataObject is ProfileInfo) {
            val profileInfo = status.dataObject as ProfileInfo
            val subscriberKey:String? = profileInfo.subscriberKey
            if(!subscriberKey.isNullOrEmpty()) {
                syncContactKey(profileInfo)
            }
        }
    }

    // loggedIn requeues an AuthAction of type SubscriberKey with the stored data object. loggedOut
    // re-syncs the contact key and clears city and zip.
    override fun onLoginStatusChanged(loginStatus: LoginStatus) {
        if(!Config.instance.sfmcPushEnabled) return

        when(loginStatus.loginType) {
            LoginStatus.LoginType.loggedIn -> {
                AuthAction(AuthAction.AuthActionType.SubscriberKey, dataObject, null, null).requeue()
            }
            LoginStatus.LoginType.loggedOut -> {
                syncContactKey(dataObject)
                syncAddressAttributes(null)
            }
            // reauthed returns early, so logged_in is left unchanged.
            LoginStatus.LoginType.reauthed -> return
        }
        // Writes "true" only for loggedIn, so loggedOut writes "false".
        putAttribute("logged_in", (loginStatus.loginType == LoginStatus.LoginType.loggedIn).toString())
    }
    override fun onDataChanged(updated: Boolean, contextBearer: DataObject) {
        if(updated) dataObject = contextBearer
    }

    fun setAttribute(attribute:String, value:String) {
        putAttribute(attribute, value)
    }

    companion object {
        fun getPendingIntent(context: Context, unused: Context, notificationMessage: NotificationMessage): PendingIntent? {
            return buildPendingIntent(context, unused, notificationMessage)
        }

        /**
         * Opens StartupActivity in a new, cleared task with the notification URL as data, or with
         * no data when the URL is absent or fails to parse. A random request code keeps each
         * notification's PendingIntent distinct, and FLAG_CANCEL_CURRENT replaces any matching
         * one.
         */
        private fun buildPendingIntent(
            context: Context,
            unused: Context,
            notificationMessage: NotificationMessage
        ): PendingIntent {
            var uri: Uri? = null
            if (notificationMessage.url() != null) {
                try {
                    uri = Uri.parse(notificationMessage.url())
                } catch (e: URIParseException) {
                    Logger.e(logTag, "Cannot parse notification url", e)
                } catch (e: URISyntaxException) {
                    Logger.e(logTag, "Cannot parse notification url", e)
                }
            }
            val intent = Intent(context, StartupActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.data = uri
            return PendingIntent.getActivity(
                context,
                Random.nextInt(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun onInitialized(notificationService: UserNotificationService, status: InitializationStatus) {
            onSdkInitialized(notificationService, status)
        }

        /**
         * A failed status only constructs an AppError. Otherwise the contact key is synced with no
         * data object, and the push state is then decided.
         */
        private fun onSdkInitialized(notificationService: UserNotificationService, status: InitializationStatus) {
            val analyticsService = AnalyticsService.Service.pushNotifications
            if (status.status() == InitializationStatus.Status.FAILED){
                AppError("Failed to build SFMC configuration", "sfmc_config_failed")
            } else {
                notificationService.syncContactKey(null)
                val context = Controller.getInstance()
                // On Android O and later, notifications must be enabled for the app and the
                // "Marketing" channel must not be IMPORTANCE_NONE; a missing channel gives null,
                // which counts as enabled. Older versions check only the app-level setting.
                val isEnabled =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        with(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager) {
                            areNotificationsEnabled() && getNotificationChannel("Marketing")?.importance != NotificationManager.IMPORTANCE_NONE
                        }
                    } else {
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    }

                // The push state is mirrored as "true" or "false" under the push-notifications
                // service name.
                if (isEnabled) {
                    MarketingCloudSdk.getInstance()?.pushMessageManager?.enablePush()
                    notificationService.setAttribute(analyticsService.serviceName, "true")
                } else {
                    MarketingCloudSdk.getInstance()?.pushMessageManager?.disablePush()
                    notificationService.setAttribute(analyticsService.serviceName, "false")
                }
            }
        }
    }
    
    // These lifecycle hooks and initialize have empty bodies; setup happens in start.
    override fun pause() {
    }

    override fun resume() {
    }

    override fun detach() {
    }

    override fun release() {
    }

    override fun initialize(context: Context) {

    }
}
