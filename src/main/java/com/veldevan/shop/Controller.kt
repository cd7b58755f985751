/*
 * Application subclass that wires up the app at process start: it loads emoji fonts, starts
 * watching activity lifecycles, initializes the kernel's logger and database, starts the service
 * manager and installs the Calibre font only if its asset opens. The lifecycle callbacks work out
 * foreground and background with a two-second delay, then call ServiceStateManager resume or
 * pause. The cached root activity is used for routing and is rebuilt by reading ActivityThread
 * through reflection when it goes stale. The other helpers forward to RouterService or enqueue
 * auth and coupon actions.
 */
package com.veldevan.shop

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.core.provider.FontRequest
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import com.veldevan.kernel.KernelSingletons
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import app.gateway.TextUtils2
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.ServiceStateManager
import com.veldevan.shop.service.ShakeDetectionService
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.activity.MainNavActivity
import com.veldevan.shop.ui.activity.StartupActivity
import com.veldevan.shop.util.ApplicationUtil
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.IntentUtil
import com.veldevan.shop.util.MarketingRoute
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException

class Controller : Application() {
    companion object {
        private val TAG = Controller::class.java.simpleName

        /**
         * Set only in onCreate, so reading instance or getInstance() before onCreate runs throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var sInstance : Controller

        /**
         * The getter is renamed to instance() for Java because its default name would clash on the
         * JVM with the explicit getInstance() below; both return sInstance.
         */
        @get:JvmName("instance")
        val instance : Controller
            get() = sInstance

        @JvmStatic
        fun getInstance() : Controller = sInstance
    }

    /**
     * Starts true so the first resume counts as leaving the background and calls resume().
     */
    private var isInBackground = true
    /**
     * The no-argument Handler binds to the looper of the thread that builds the Application, so
     * delayed pause checks run on that thread.
     */
    private val handler = Handler()
    /**
     * At most one check is pending: each resume or pause cancels the previous one first.
     */
    private var pendingPauseCheck : Runnable? = null
    /**
     * A cache that may hold a destroyed activity; getRootActivity checks it before returning it.
     */
    private var rootActivity : BaseActivity? = null
    /** A shake goes to /shaken, which opens the debug screen while debugging is on; held here, as the service keeps its listeners weakly. */
    private val shakeListener = ShakeDetectionService.Listener { handleRoute(Route(Route.Path.shaken, null)) }

    private val activityLifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // Cancelling here means a pause followed by a resume within two seconds never marks
            // the app as in the background, so switching activities fires no pause and resume
            // pair.
            pendingPauseCheck?.apply { handler.removeCallbacks(this) }

            //only report a resume if the app was considered in the background
            if (isInBackground) {
                Logger.d(this,"Application resumed.")
                ServiceStateManager.getInstance().resume()
            }

            isInBackground = false
        }

        override fun onActivityPaused(activity: Activity) {
            // Cancelling the earlier check makes the two-second wait count from the latest pause.
            pendingPauseCheck?.apply { handler.removeCallbacks(this) }

            //don't update the app's state immediately, as another activity may be resuming right after this one pauses
            val pauseCheck = object : Runnable {
                override fun run() {
                    // Example: a pause at 0 s with no resume runs this at 2 s and calls pause()
                    // once; a resume at 0.5 s cancels it, and isInBackground stays false.
                    if (!isInBackground) {
                        Logger.d(this,"Application paused.")
                        ServiceStateManager.getInstance().pause()
                    }
                    isInBackground = true
                }
            }
            // Stored so the next resume or pause can cancel it.
            pendingPauseCheck = pauseCheck
            //wait two seconds before considering the app paused
            handler.postDelayed(pauseCheck, 2000)
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        }
    }

    override fun onCreate() {
        super.onCreate()

        // load emoji through the downloadable fonts provider
        val config: EmojiCompat.Config = FontRequestEmojiCompatConfig(this,
            FontRequest("com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs))
        // With replaceAll set, EmojiCompat replaces every emoji it finds, not only the ones the
        // system font lacks.
        config.setReplaceAll(true)
        EmojiCompat.init(config)
        // From here on, Controller.instance works for the callbacks and services set up below.
        sInstance = this

        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // initialize the kernel
        val debugLogLevel = Logger.Level.WARNING
        // context and application are set before Logger and SqliteDB start, and the font check
        // below reads application back from here.
        KernelSingletons.context = applicationContext
        KernelSingletons.application = this
        Logger.initialize(debugLogLevel)
        SqliteDB.initialize(this.applicationContext)

        // initialize the ServiceStateManager
        ServiceStateManager.getInstance().initialize(this)
        // Registered once per process; shakeListener is a field, so the listener stays reachable
        // for the app's lifetime.
        ShakeDetectionService.getInstance().addListener(shakeListener)

        // start the services unless debugging has paused them
        if (!DebugService.isPaused()) {
            // When debugging has paused the services, they stay unstarted here.
            ServiceStateManager.getInstance().start()
        }

        // use the Calibre font only if the asset can be opened
        var useCalibre = false
        val application = KernelSingletons.application
        if (application == null) {
            Logger.e("FileUtil", "Missing application")
        } else {
            val assets = application.resources.assets
            // Set optimistically and cleared only if opening the asset throws, so opening it is
            // the test for whether the font exists.
            useCalibre = true
            var stream: InputStream? = null
            try {
                stream = assets.open("fonts/Calibre-Regular.otf")
            } catch (e: IOException) {
                Logger.e("FileUtil", Logger.currentMethodName(), e)
                useCalibre = false
            }
            try {
                // The stream is opened only for that test; a failure to close it is logged and
                // does not change useCalibre.
                stream?.close()
            } catch (e: IOException) {
                Logger.e("FileUtil", Logger.currentMethodName(), e)
            }
        }
        if (useCalibre) {
            // ViewPump intercepts view inflation so Calligraphy applies Calibre as the default
            // font and reads a per-view fontPath attribute; without the asset, views keep the
            // system font.
            ViewPump.init(ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/Calibre-Regular.otf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
            )
        }

        ApplicationUtil.applyLocale(this)
    }

    override fun onLowMemory() {
        // Services are released before the framework's own low-memory handling runs.
        ServiceStateManager.getInstance().release()
        super.onLowMemory()
    }

    fun getRootActivity() : BaseActivity? {
        // The cache is trusted unless it is null or reports a lost state; only then is the
        // reflection lookup run.
        if (rootActivity == null || rootActivity?.isStateLost == true) {
            Logger.v(TAG, "cleaning out old root activity which is destroyed and should not be valid ${rootActivity?.javaClass?.simpleName ?: "null"}")

            try {
                // If the lookup throws, the catch below logs it and the old stale or null value is
                // returned; a lookup that returns null stores null.
                rootActivity = findResumedBaseActivity()
                setRootActivity(rootActivity)
            } catch (e:Exception) {
                Logger.e(TAG, "could not determine current Base Activity", e)
            }
        }
        return rootActivity
    }

    /*
     * Use reflection to find the first non-paused activity, returned only if it is a BaseActivity
     */
    @Throws(ClassNotFoundException::class, NoSuchFieldException::class, IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    private fun findResumedBaseActivity() : BaseActivity? {
        // Reads the hidden static currentActivityThread(), then its mActivities map, whose records
        // each hold paused and activity fields; a missing name throws one of the declared
        // exceptions.
        val activityThreadClass = Class.forName("android.app.ActivityThread")
        val activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null)
        val activitiesField = activityThreadClass.getDeclaredField("mActivities")
        activitiesField.isAccessible = true

        var activities: Map<*, *>? = null
        // If the field is not a Map, activities stays null and the method returns null.
        if (activitiesField.get(activityThread) is Map<*, *>) {
            activities = activitiesField.get(activityThread) as? Map<*, *>
        }

        activities?.values?.forEach {
            // A null record throws NullPointerException here, which getRootActivity catches.
            val activityRecordClass = it?.javaClass!!
            val pausedField = activityRecordClass.getDeclaredField("paused")
            pausedField.isAccessible = true
            // The search stops at the first unpaused record in map order; if that record's
            // activity is not a BaseActivity, the result is null even when another record might
            // qualify.
            if (!pausedField.getBoolean(it)) {
                val activityField = activityRecordClass.getDeclaredField("activity")
                activityField.isAccessible = true
                val activity = activityField.get(it) as Activity?
                if (activity is BaseActivity) {
                    return activity
                } else {
                    return null
                }
            }
        }
        return null
    }

    /**
     * Replaces the cache outright, and getRootActivity keeps returning this value until it becomes
     * null or reports isStateLost.
     */
    fun setRootActivity(root:BaseActivity?) {
        Logger.v(TAG, "set root activity ${root?.javaClass?.simpleName ?: "null"}")
        rootActivity = root
    }

    fun openMainNav(shouldOpen:Boolean) {
        if (shouldOpen) {
            val intent = Intent(this, MainNavActivity::class.java)
            // Starting from the Application context needs NEW_TASK, and CLEAR_TASK removes the
            // task's other activities, so MainNav is left alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    fun restartToStartup(shouldKill:Boolean){
        if (shouldKill) {
            // Services are reinitiated before the startup screen launches, and only when asked to.
            ServiceStateManager.getInstance().reinitiate(this)
        }

        val intent = Intent(this, StartupActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    fun handleRoute(route: Route):Boolean {
        // The returned flag is the dispatcher's own answer on whether the route was handled.
        return RouterService.instance.dispatchRoute(route)
    }

    /**
     * Applies a discount code to the current bag; a null code removes the bag's code.
     */
    fun redeemDiscountCode(code: String?, callingContext: CallingContext?) {
        TextUtils2.getCurrentBag(null).findCouponCode().submitCode(code, false, false, callingContext)
    }

    /**
     * Logs the user out through the authority of a logout action.
     */
    fun logout() {
        val action = AuthAction(AuthAction.AuthActionType.Logout)
        action.authority.enqueueAction(action, false)
    }

    /**
     * Asks the user to sign in again.
     */
    fun reauthForLogin(canBeThrottled: Boolean, callingContext: CallingContext?) {
        // Unlike logout, this action carries the calling context and the throttling flag.
        val action = AuthAction(AuthAction.AuthActionType.Reauth, null, callingContext, canBeThrottled, null)
        action.authority.enqueueAction(action, false)
    }

    /**
     * A shake opens the debug screen while the debug service is enabled.
     */
    fun handleShaken(route: Route): Boolean {
        // Returning false reports the shake as unhandled when debugging is off.
        if (!DebugService.instance.isEnabled()) {
            return false
        }
        // The debug route keeps the shake route's calling context.
        return handleRoute(Route(Route.Path.debug, route.callingContext))
    }

    /**
     * A marketing link that names no screen of the app opens in the browser.
     */
    fun handleMarketingRoute(route: Route?) {
        // A null route or one that is not a MarketingRoute is ignored silently.
        val marketingRoute = route as? MarketingRoute ?: return
        // The activity is null when the route has no calling context, and it is passed on as it
        // is.
        IntentUtil.openInBrowser(marketingRoute.callingContext?.activity, marketingRoute.uri.toString())
    }
}
