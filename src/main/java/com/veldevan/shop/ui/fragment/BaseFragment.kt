package com.veldevan.shop.ui.fragment

import android.app.Activity
import android.app.Fragment
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouteHandler
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.profiler.EventType
import com.veldevan.shop.profiler.Profiler
import com.veldevan.shop.service.AnalyticsService
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.ProfilerService
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.CallingContext
import java.util.ArrayList

/**
 * The `BaseFragment` manages updating the loading/offline/error screens as well as updating page content
 * in a manner that is tied to the lifecycle of the `Fragment`. The `BaseFragment` manages its own `Handler`
 * for posting work to the main thread.
 */
abstract class BaseFragment : Fragment(), LoginStatus.Listener, AuthActionStatus.Listener {

    /**
     * outageBannerShown is shared by every fragment. While it is true, showBanner and hideBanner
     * do nothing, so ordinary errors cannot replace or hide the outage banner. Only
     * onStatusChanged clears it.
     */
    companion object {
        private val TAG = BaseFragment::class.java.simpleName

        // Shared by all fragments
        private var outageBannerShown: Boolean = false
    }

    //region Fields
    protected val instanceName = javaClass.simpleName + "-" + Integer.toString(hashCode(), 16)
    @JvmField protected var banner: Banner? = null
    @JvmField protected var emptyStateFlipper: EmptyStateViewFlipper? = null
    protected val profilers: MutableList<Profiler> = ArrayList()
    private lateinit var handler: Handler
    /**
     * Starts true so a refresh requested before the first onPause runs immediately instead of
     * being deferred.
     */
    private var resumed: Boolean = true
    /**
     * Whether an update of the model has been requested.
     */
    private var updateRequested: Boolean = true
    /**
     * True from the moment refreshModel starts an update until performUpdate runs. While set,
     * further refresh requests are only recorded.
     */
    private var updatePending: Boolean = false
    /**
     * The [Route] that was used to launch this `Fragment`. Setting it replaces the whole arguments
     * bundle with one holding only the route URI, so any earlier arguments are dropped.
     */
    open var route: Route? = null
        set(route) {
            field = route

            val arguments = Bundle()
            arguments.putParcelable("route_uri_key", route?.toUri())
            setArguments(arguments)
        }

    open val hostActivity: Activity?
        get() {
            val activity = activity
            // Null when the activity is not a BaseActivity or its state has been lost. Callers
            // must treat null as "do not touch the UI".
            return if (activity is BaseActivity && !activity.isStateLost) activity else null
        }

    /**
     * Get the `RouteHandler` for this `Fragment`
     */
    open val routeHandler: RouteHandler
        get() = RouteHandler.DoNothingRouteHandler

    /**
     * Get the routePath for this `Fragment`
     */
    open val routePath: String?
        get() = if (route == null) {
            null
        } else route!!.path
    //endregion

    /**
     * Set the current state of the loading indicator for the page.
     * @param loading true if the display is doing work and needs to show a loading indicator, false otherwise.
     */
    protected open fun setLoading(loading: Boolean) {
        val activity = activity
        if (activity is BaseActivity) {
            activity.setTitleVisible(loading)
        }
    }

    /**
     * Dismiss the progress dialog.
     */
    protected open fun dismissProgressDialog() {
        // dismissAllowingStateLoss avoids an exception when the dialog is dismissed after state
        // has been saved.
        val dialogFragment = childFragmentManager.findFragmentByTag("lulu_frag_progress_dialog") as GenericProgressDialogFragment?
        if (dialogFragment != null && dialogFragment.fragmentManager != null) {
            dialogFragment.dismissAllowingStateLoss()
        }
    }

    /**
     * Get the analytics page name that is used to identify this fragment.
     * @return the name of this page.
     */
    abstract fun getPageName(): String

    /**
     * Gets called when the model has been updated.
     */
    protected open fun onModelUpdated(userInitiated: Boolean) {}

    /**
     * Update the screen with new values from the model.
     */
    private fun performUpdate() {
        // Re-posts itself to the main thread so that model callbacks and flag changes happen only
        // there.
        if (Thread.currentThread() !== Looper.getMainLooper().thread) {
            handler.post { this.performUpdate() }
            return
        }
        updatePending = false
        onModelUpdated(false)
        showOrHideEmptyStateView(true)
        // Requests made during the pending update collapse into one follow-up. For example, three
        // refreshModel calls while pending lead to exactly one more update.
        if (updateRequested) {
            refreshModel()
        }
    }

    /**
     * Request a model update. The update runs when the fragment is resumed and no update is pending,
     * otherwise it is remembered as requested.
     */
    open fun refreshModel() {
        if (Thread.currentThread() !== Looper.getMainLooper().thread) {
            // handler is created in onCreate, so off-main-thread calls before onCreate would fail
            // here.
            handler.post(this::refreshModel)
            return
        }
        // Runs only when resumed and idle. Otherwise the request is remembered and replayed by
        // onResume or performUpdate.
        if (!updatePending && resumed) {
            updateRequested = false
            updatePending = true
            ProfilerService.logEvent(EventType.UpdateModel)
            // The default runAction runs synchronously, so performUpdate normally completes inside
            // this call.
            runAction { this@BaseFragment.performUpdate() }
        } else {
            updateRequested = true
        }
    }

    /**
     * Manage this `Fragment`'s resources during start as required.
     */
    override fun onStart() {
        super.onStart()

        // add listeners
        AuthActionStatus.addListener(this)
        LoginStatus.addListener(this)

        // Show the legal consent screen when no route was processed and consent has to be shown
        if (!RouterService.getInstance().processNextRoute() && shouldCheckLegalConsent() && shouldShowTermsOfUse()) {
            showLegalConsentScreen()
        }
    }

    /**
     * Manage this `Fragment`'s resources during destroy as required.
     */
    override fun onDestroy() {
        // Releases profiler events still held when the fragment goes away.
        for (i in profilers.indices) {
            ProfilerService.getInstance().doneWithEvent(profilers[i].profilerId)
        }
        super.onDestroy()
    }

    /**
     * Remove any listeners that will cause a reference to this `BaseFragment` to be retained.
     */
    override fun onStop() {
        super.onStop()

        // Mirrors the additions in onStart, so listeners are registered only between start and
        // stop.
        AuthActionStatus.removeListener(this)
        LoginStatus.removeListener(this)
    }

    /**
     * Manage this `Fragment`'s resources during resume as required.
     */
    override fun onResume() {
        super.onResume()
        for (i in profilers.indices) {
            ProfilerService.getInstance().doneWithEvent(profilers[i].profilerId)
        }
        // Must be set before refreshModel, which ignores requests while resumed is false.
        resumed = true
        if (updateRequested) {
            refreshModel()
        }

        // Apply FLAG_SECURE to application if route handler set it for it
        val activity = activity
        // The window flag belongs to the activity and is set or cleared on every resume, so it
        // follows the fragment currently shown. It is left untouched when debug is enabled. A
        // route with no resolved handler counts as not secure.
        if (activity is BaseActivity && route != null && !DebugService.isDebugEnabled()) {
            val window = activity.window
            val isSecure = RouterService.getInstance().resolveHandler(route!!)?.isSecure ?: false
            if (window != null) {
                if (isSecure) {
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE
                    )
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }
    }


    /**
     * Manage this `Fragment`'s resources during pause as required.
     */
    override fun onPause() {
        super.onPause()
        for (i in profilers.indices) {
            ProfilerService.getInstance().doneWithEvent(profilers[i].profilerId)
        }
        // Refresh requests while paused are deferred until onResume.
        resumed = false
    }

    /**
     * Manage this `Fragment`'s resources during create as required.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The no-argument Handler binds to the calling thread's Looper. onCreate runs on the main
        // thread, so posts land there.
        handler = Handler()

        // Pull out bundled route if we haven't explicitly set it
        val extras = arguments
        // A route set through setRoute wins. Otherwise the route is rebuilt from the URI saved in
        // the arguments, which also covers recreation.
        @Suppress("DEPRECATION")
        if (extras != null && route == null && extras.containsKey("route_uri_key")) {
            val uri = extras.getParcelable<Parcelable>("route_uri_key")
            if (uri is Uri) {
                route = Route(uri, CallingContext(this))
            }
        }

        Logger.d(TAG, StringBuilder().append("mRoute ").append(route ?: "null").toString()!!)

        ProfilerService.getInstance().onCreate(instanceName)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button behaves like back.
        if (item.itemId == android.R.id.home) {
            activity.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Show or hide the error banner.
     * @param showError false to show the error banner, true to hide the banner.
     * @param errorId string resource id to show in the banner when showError is false.
     */
    protected open fun showError(showError: Boolean, errorId: Int) {
        if (showError) {
            hideBanner()
        } else {
            showBanner(Banner.Style.ERROR, errorId)
        }
    }

    /**
     * Override this method to indicate that when this fragment is visible the user must be logged in.
     * @return true if the user is required to be logged in or false otherwise.
     */
    open fun requiresLogin(): Boolean {
        return false
    }

    /**
     * Gets a Boolean telling this class to check Legal Consent
     * @return true to check the legal consent
     */
    open fun shouldCheckLegalConsent(): Boolean {
        return true
    }

    /*
    Shows title text.
    @param resourceId Id of the string resource for title text.
    */
    protected open fun showMessageResource(resourceId: Int) {
        showTitle(getString(resourceId))
    }

    /**
     * The names callers use for [showTitle] and [showMessageResource].
     */
    protected open fun showMessage(message: String?) {
        showTitle(message)
    }

    protected open fun showMessage(resourceId: Int) {
        showMessageResource(resourceId)
    }

    /**
     * Show the specified message.
     *
     * @param message The message to show.
     */
    protected open fun showTitle(message: String?) {
        val activity = activity
        if (activity is BaseActivity) {
            activity.showTitle(message)
        }

        // add an accessibility announcement for the message that's displayed in the title
        val view = view
        if (view != null && !TextUtils.isEmpty(message)) {
            view.post { view.announceForAccessibility(message) }
        }
    }

    /**
     * Shows the specified banner.
     * @param style the style to apply to the banner.
     * @param text the text to display in the banner; nothing is shown if null.
     */
    protected open fun showBanner(style: Banner.Style, text: String?) {
        // A null text leaves the banner unchanged.
        if (banner != null && !outageBannerShown && text != null) {
            banner!!.setStyle(style)
            banner!!.setText(text)
            banner!!.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the specified banner.
     * @param style the style to apply to the banner.
     * @param resourceId the string resource id of the text to display in the banner.
     */
    protected open fun showBanner(style: Banner.Style, resourceId: Int) {
        if (banner != null && !outageBannerShown) {
            banner!!.setStyle(style)
            banner!!.setText(resourceId)
            banner!!.visibility = View.VISIBLE
        }
    }

    /**
     * The name callers use for [showBanner] with a string resource id.
     */
    protected open fun showBannerResource(style: Banner.Style, resourceId: Int) {
        showBanner(style, resourceId)
    }

    /**
     * Hide the banner.
     */
    protected open fun hideBanner() {
        if (banner != null && !outageBannerShown) {
            banner!!.visibility = View.GONE
        }
    }

    /**
     * Hide the empty state view flipper.
     */
    protected open fun hideEmptyState() {
        if (emptyStateFlipper == null) {
            Logger.e(this, "Hide empty state requested but no view flipper has been set.")
            return
        }
        // child 1 is the content
        if (emptyStateFlipper!!.displayedChild != 1) {
            emptyStateFlipper!!.displayedChild = 1
        }
    }

    /**
     * Shows the subtitle under the activity's title; null removes it.
     */
    open fun updateSubtitle(subtitle: String?) {
        (activity as? BaseActivity)?.supportActionBar?.subtitle = subtitle
    }

    /**
     * Shows the content or the empty state for the fragment's current results. Does nothing here;
     * fragments with a result list override it.
     */
    protected open fun showOrHideEmptyStateView(success: Boolean) {}

    /**
     * Show the empty state view flipper.
     * @param title the title to use in the empty state, can be null.
     * @param buttonText the text to use on the button in the empty state, can be null.
     * @param onClickListener the listener to use on the button in the empty state, can be null.
     */
    protected open fun showEmptyState(title: String?, buttonText: String?, onClickListener: View.OnClickListener?) {
        if (emptyStateFlipper == null) {
            Logger.e(this, "Empty state requested but no view flipper has been set.")
            return
        }
        emptyStateFlipper!!.showEmptyState(title, buttonText, onClickListener, null)
    }

    /**
     * Show the empty state view flipper with an icon.
     * @param title the title to use in the empty state, can be null.
     * @param buttonText ignored.
     * @param onClickListener ignored.
     * @param icon the icon to use in the empty state, can be null.
     */
    protected open fun showEmptyStateWithIcon(title: String?, buttonText: String?, onClickListener: View.OnClickListener?, icon: Drawable?) {
        if (emptyStateFlipper == null) {
            Logger.e(this, "Empty state requested but no view flipper has been set.")
            return
        }
        emptyStateFlipper!!.showEmptyState(title, null, null, icon)
    }

    /**
     * Show the empty state view flipper, with a given [Route] to route onClick.
     * @param title the title to use in the empty state, can be null.
     * @param buttonText the text to use on the button in the empty state, can be null.
     * @param route the [Route] to route onClick.
     */
    protected open fun showEmptyStateWithRoute(title: String?, buttonText: String?, route: Route) {
        showEmptyState(title, buttonText, object : View.OnClickListener {
            override fun onClick(view: View) {
                Controller.getInstance().handleRoute(route)
            }
        })
    }

    /**
     * Show the content loading view flipper with an optional message.
     *
     * @param messageResourceId the string resource id of the message to display.
     */
    protected open fun showLoading(messageResourceId: Int) {
        if (emptyStateFlipper == null) {
            Logger.e(this, "Show loading requested but no view flipper has been set.")
            return
        }
        emptyStateFlipper!!.showCount(messageResourceId)
    }


    /**
     * Show a progress dialog.
     * @param messageResourceId the string resource identifier to display.
     * @param cancelable true if the dialog should be cancelable, false otherwise.
     */
    open fun showProgressDialog(messageResourceId: Int, cancelable: Boolean) {
        // The tag keeps at most one progress dialog per fragment.
        val existingDialog = childFragmentManager.findFragmentByTag("lulu_frag_progress_dialog") as GenericProgressDialogFragment?
        if (existingDialog != null) {
            return
        }
        val activity = hostActivity
        val fragmentManager = childFragmentManager

        // Skipped when the host is missing, has lost state, or is finishing.
        if (fragmentManager != null && activity != null && !activity.isFinishing) {
            val progressDialog = GenericProgressDialogFragment()
            val args = Bundle()
            args.putInt("message_resource_id", messageResourceId)
            args.putBoolean("cancellable", cancelable)
            progressDialog.setArguments(args)
            progressDialog.show(fragmentManager, "lulu_frag_progress_dialog")
            // Commits the show immediately so a quick second call finds the tagged dialog and
            // returns early.
            fragmentManager.executePendingTransactions()
        }
    }

    /**
     * Run an action. Classes that derive from `BaseFragment` may override this to delay or gate the action.
     * @param runnable the runnable to run.
     */
    protected open fun runAction(runnable: Runnable) {
        // Subclasses may defer or drop the runnable. Doing so also postpones clearing
        // updatePending.
        runnable.run()
    }

    /**
     * Track a tap event.
     * @param name analytics tap name.
     */
    open fun trackTap(name: String?) {
        val route = Route("/tap", CallingContext(this))
        route.analyticsInvokerName = name
        AnalyticsService.getInstance().trackRoute(route, true)
    }

    /**
     * Called when authentication status changes.
     *
     * @param status [AuthActionStatus]
     */
    override fun onStatusChanged(status: AuthActionStatus) {
        val error = status.error
        if (error != null && error.errorCode == "atg_down") {
            // The outage banner is shown once across all fragments, and only while the auth action
            // is running or this fragment is visible.
            if ((status.action.authority.isActionRunning(status.action) || isVisible) && !outageBannerShown) {

                //This creates 2 different strings for normal v. planned outage message
                var message: String?
                val endDate = Config.instance.plannedOutageEndDateTime
                // An empty end date selects the generic service-down message instead of the
                // planned-outage one.
                if (TextUtils.isEmpty(endDate)) {
                    message =  Controller.getInstance().getString(R.string.error_service_down)
                } else {
                    message =  Controller.getInstance().getString(R.string.error_planned_service_down, endDate)
                }

                // The shared flag is set only when this fragment actually has a banner. Otherwise
                // another fragment can still show it.
                if (banner != null) {
                    showBanner(Banner.Style.SMALLER, message)
                    outageBannerShown = true
                }
            }
        } else {
            // Any other status clears the shared flag and hides the banner in this fragment.
            if (outageBannerShown) {
                outageBannerShown = false
                hideBanner()
            }
        }
    }

    /**
     * Called when login status changes. When the user is logged out the progress dialog is dismissed
     * and the app returns to the shop home.
     *
     * @param status [LoginStatus]
     */
    override fun onLoginStatusChanged(status: LoginStatus) {
        // On logout, any progress dialog is dismissed and navigation returns to the shop home.
        if (!LoginStatus.isLoggedIn()) {
            dismissProgressDialog()
            RouterService.getInstance().popToRoute("/shop_home")
        }
    }
}
