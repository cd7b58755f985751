/*
 * Holds the app's debug switches in one process-wide instance that the app's services and the
 * kernel both read. Whether debug features are on combines a flag read from the application info
 * at initialize with the debug mode preference. That preference is read again on every call, so
 * switching it takes effect without a restart. The instance flags and the companion's static flags
 * are plain fields that the debug screen and tests set. The deep link history is the only
 * collection, and the instance's lock guards it.
 */
package com.veldevan.shop.service

import android.content.Context
import android.content.pm.ApplicationInfo
import com.veldevan.kernel.IKernelDebugService
import com.veldevan.kernel.KernelSingletons
import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.Prefs

/**
 * Debug switches of the app. The service is enabled in a debuggable build or while debug mode,
 * the switch on the debug screen, is on. The other switches are held here for the debug screen
 * and tests to set; each is off unless set.
 *
 * Registered first by ServiceStateManager, and the kernel's IKernelDebugService.
 */
class DebugService private constructor() : IService, IKernelDebugService {

    /**
     * The debug auto-login that Authority uses: with isEnabled() true, a login runs without UI
     * using the stored username usernameOrEmpty() and password passwordOrEmpty().
     */
    class AutoLogin {
        /**
         * Volatile, so a value set on one thread is seen by a login that runs on another.
         */
        @Volatile var username: String? = null
        @Volatile var password: String? = null

        /**
         * All three conditions must hold: debug features on and both credentials stored. Clearing
         * either credential turns auto-login off.
         */
        fun isEnabled(): Boolean = instance.isEnabled() && username != null && password != null

        fun usernameOrEmpty(): String = username ?: ""

        fun passwordOrEmpty(): String = password ?: ""
    }

    /** Set from the application's flags when the service initializes. */
    @Volatile private var debuggable = false
    /**
     * Set through setDebugScreenActive and reported to the kernel as whether the debug panel is
     * visible.
     */
    @Volatile private var debugScreenActive = false

    /**
     * Each flag below is read through its matching getter and stays off until the debug screen or
     * a test sets it.
     */
    var isLocalDbEncryptionDisabledFlag = false
    var isShippingInfoMigrationDisabledFlag = false
    var isGriffonDisabledFlag = false
    var isFirebaseDisabledFlag = false
    var skipSplashAnimation = false
    var keepLoadingView = false
    var isInjectEnabledFlag = false
    var isCrashSuppressedFlag = false
    var keyStoreDisabled = false

    /** Each handled deep link's results, one list per link, oldest first. */
    private val deepLinkResults = ArrayList<List<DeepLinkService.DeepLinkResult>>()

    /** The debug features are on: in a debuggable build, or once debug mode is switched on. */
    fun isEnabled(): Boolean = debuggable || isDebugEnabled()

    /** Debug mode, the switch on the debug screen. */
    fun isDebugEnabled(): Boolean = Prefs.getInstance().isDebugModeEnabled()

    /**
     * Reads the companion's isUnitTest flag, the same flag that isRunningInTest reports.
     */
    fun isRunningUnitTests(): Boolean = isUnitTest

    /** Prefs keeps unit tests' values apart from the app's: "" in the app, else separator + "unit_test". */
    fun getDomainSuffix(separator: String): String = if (isUnitTest) separator + "unit_test" else ""

    fun setDebugScreenActive(active: Boolean) {
        debugScreenActive = active
    }

    fun isLocalDbEncryptionDisabled(): Boolean = isLocalDbEncryptionDisabledFlag

    fun isShippingInfoMigrationDisabled(): Boolean = isShippingInfoMigrationDisabledFlag

    fun isGriffonDisabled(): Boolean = isGriffonDisabledFlag

    fun isFirebaseDisabled(): Boolean = isFirebaseDisabledFlag

    fun shouldSkipSplashAnimation(): Boolean = skipSplashAnimation

    fun shouldKeepLoadingView(): Boolean = keepLoadingView

    fun isInjectEnabled(): Boolean = isInjectEnabledFlag

    fun isCrashSuppressed(): Boolean = isCrashSuppressedFlag

    /**
     * Synchronized together with getDeepLinkResults, so no list is added while a copy is being
     * taken.
     */
    @Synchronized
    fun addDeepLinkResults(results: List<DeepLinkService.DeepLinkResult>) {
        deepLinkResults.add(results)
    }

    /**
     * Returns a copy, so the caller can iterate while DeepLinkService keeps adding. The inner
     * lists are shared with the history, not copied.
     */
    @Synchronized
    fun getDeepLinkResults(): List<List<DeepLinkService.DeepLinkResult>> = ArrayList(deepLinkResults)

    /**
     * IKernelDebugService
     */

    override fun canDebugDatabase(sqlDB: SqliteDB): Boolean = isEnabled()

    override fun resolveDebugValue(value: String): String = value

    /**
     * This answer and the strict mode answer below are always false, so this service never turns
     * on the kernel's inspection or strict mode.
     */
    override fun getIsInspectionEnabled(): Boolean = false

    override fun getIsDebugPanelVisible(): Boolean = debugScreenActive

    override fun getIsDebugEnabled(): Boolean = isDebugEnabled()

    override fun getIsStrictMode(): Boolean = false

    override fun isKeyStoreDisabled(): Boolean = keyStoreDisabled

    /** SQL arguments, HTTP commands and verbose logs are written in debug mode only. */
    override fun shouldLogQueryArgs(): Boolean = isDebugEnabled()

    override val isVerboseLogging: Boolean
        get() = isDebugEnabled()

    override val isDebugLoggingEnabled: Boolean
        get() = isDebugEnabled()

    /**
     * This service handles no database corruption; the answer is always false.
     */
    override fun isCorruptionHandled(sqlDB: SqliteDB): Boolean = false

    init {
        // The kernel asks for the debug service from the first preferences on, before the
        // services initialize.
        KernelSingletons.debugService = this
    }

    /**
     * IService
     */

    override fun initialize(context: Context) {
        // A bit test on the application flags: any build with FLAG_DEBUGGABLE set turns isEnabled
        // on for the life of the process, whatever the debug mode preference says.
        debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun start() {}

    override fun resume() {}

    override fun pause() {}

    override fun detach() {}

    override fun release() {}

    override fun onDataChanged(postExecute: Boolean, delta: DataObject) {}

    companion object {
        /**
         * Created when the companion is first touched, which also runs the init block and
         * registers the instance with the kernel. The constructor is private, so this is the only
         * instance.
         */
        @JvmField
        val INSTANCE = DebugService()

        /**
         * instance, shared and getInstance all name this same object, for Kotlin and Java callers
         * alike.
         */
        @JvmField
        val instance = INSTANCE

        @JvmField
        val shared = INSTANCE

        @JvmStatic
        fun getInstance(): DebugService = INSTANCE

        /** The debug auto-login. */
        @JvmField
        val autoLogin = AutoLogin()

        /** The text that opens a typed route from the search screen's debug dialog. */
        const val password = "veldevan-debug"

        /** Set by unit tests: the app then keeps its stored values apart and runs actions inline. */
        @JvmStatic
        @Volatile
        var isUnitTest = false

        /** Set while the app runs in a debugging session of the IDE. */
        @JvmStatic
        var studioSession = false

        /** Set to stream HTTP bodies while debugging. */
        @JvmStatic
        var debug = false

        /** Set to answer the Klarna payment API with mock data. */
        @JvmStatic
        var isMockEnabled = false

        /** Set to keep the services from starting when the application starts. */
        @JvmStatic
        var paused = false

        @JvmStatic
        fun isPaused(): Boolean = paused

        fun isDebugEnabled(): Boolean = INSTANCE.isDebugEnabled()

        @JvmStatic
        fun isRunningInTest(): Boolean = isUnitTest

        /**
         * The log service is skipped under unit tests; this is the same flag that isRunningInTest
         * reports.
         */
        @JvmStatic
        fun shouldSkipLogService(): Boolean = isUnitTest

        @JvmStatic
        var versionFilterDisabled = false

        @JvmStatic
        fun isVersionFilterDisabled(): Boolean = versionFilterDisabled

        @JvmStatic
        var termsOfUseSuppressed = false

        @JvmStatic
        fun isTermsOfUseSuppressed(): Boolean = termsOfUseSuppressed

        @JvmStatic
        var imageLoadingDisabled = false

        @JvmStatic
        fun isImageLoadingDisabled(): Boolean = imageLoadingDisabled
    }
}
