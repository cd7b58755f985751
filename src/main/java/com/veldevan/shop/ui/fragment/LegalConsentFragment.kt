/*
 * Shows a login-only tile screen for the loyalty terms slug, where the user can accept the terms
 * or log out. It closes itself when the user is logged out at refresh time or when
 * shouldShowTermsOfUse is false on resume. On an unexpired auth status change it opens "/login"
 * unless a Login action is already queued. The toolbar navigation icon is hidden while the screen
 * is shown and restored as a back arrow on stop. The route handler claims "/accept_terms_of_use"
 * and "/logout", and acts on them only when not asked to skip the thread check.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouteHandler
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.TileType
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory
import com.veldevan.shop.ui.view.tile.DummyViewHolder
import com.veldevan.shop.ui.view.tile.ITileFactoryRegistry
import com.veldevan.shop.ui.view.tile.TileFactoryRegistry
import com.veldevan.shop.util.CallingContext

import java.util.Date

class LegalConsentFragment : DefaultTileViewFragment() {

    override fun requiresLogin(): Boolean = true

    override fun shouldCheckLegalConsent(): Boolean = false

    override fun getSlugs(): List<String> =
        listOf("loyalty_terms_and_conditions")

    override fun refreshModel() {
        if (LoginStatus.isLoggedIn()) {
            super.refreshModel()
        } else {
            AppHelpers.openRoute("/close", this, null, 2)
        }
    }

    override fun onStatusChanged(authActionStatus: AuthActionStatus) {
        super.onStatusChanged(authActionStatus)
        // Both conditions must hold: the action is not expired and its authority has no queued
        // Login action.
        if (!authActionStatus.action.isExpired && !authActionStatus.action.authority.getQueuedActionTypes().contains(AuthAction.AuthActionType.Login)) {
            AppHelpers.openRoute("/login", this, null, 2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as? BaseActivity)?.toolbar?.run {
            // Hidden here and again in onResume, so returning to the screen hides it once more.
            navigationIcon = null
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (!shouldShowTermsOfUse()) {
            AppHelpers.openRoute("/close", this, null, 2)
        }
        (activity as? BaseActivity)?.toolbar?.run {
            navigationIcon = null
        }
    }

    override fun onStop() {
        (activity as? BaseActivity)?.supportActionBar?.run {
            // Restores the back arrow and up button for whatever screen shows the toolbar next.
            setHomeAsUpIndicator(R.drawable.template_back_arrow)
            setDisplayHomeAsUpEnabled(true)
        }
        super.onStop()
    }

    override val routeHandler: RouteHandler = RouteHandler(
        emptyList(),
        false,
        false
    ) handler@{ route: Route, skipThreadCheck: Boolean ->
        val mainLooper = Looper.getMainLooper()
        // True when the caller asks to skip or the call is already on the main thread; off the
        // main thread without skipping, the route is refused.
        val skipJavaTest = skipThreadCheck || Thread.currentThread() == mainLooper.thread
        if (!skipJavaTest) {
            return@handler false
        }
        when (route.path) {
            "/accept_terms_of_use" -> {
                // With skipThreadCheck true the route is claimed by returning true, but nothing is
                // done.
                if (!skipThreadCheck) {
                    // Records the current time as the acceptance date, then closes the screen.
                    ProfileInfo(null).singleton().updateAcceptedTermsOfUseDate(
                        Date(),
                        CallingContext(this@LegalConsentFragment)
                    )
                    AppHelpers.openRoute("/close", this@LegalConsentFragment, null, 2)
                }
                return@handler true
            }

            "/logout" -> {
                if (!skipThreadCheck) {
                    showProgressDialog(0, true)
                    val logoutRoute = Route("/logout", CallingContext(this@LegalConsentFragment))
                    // Builds a fresh "/logout" route and forwards it to whichever handler the
                    // router finds; if none is found, only the progress dialog is shown.
                    RouterService.getInstance().findHandler(logoutRoute)?.handle(logoutRoute)
                }
                return@handler true
            }
        }
        // Any other path is reported as not handled.
        return@handler false
    }

    companion object

    /**
     * Lazy because context!! needs an attached fragment; the default factories are copied, so
     * the shared map stays unchanged.
     */
    private val configuratorLazy: RecyclerViewConfigurator by lazy {
        object : DefaultRecyclerViewConfigurator(context!!) {
            // registers a dummy view holder for InfoCard tiles under key 57
            override val tileFactoryRegistry: ITileFactoryRegistry = TileFactoryRegistry(
                HashMap(TileFactoryRegistry.defaultFactories)
                    .apply { this[57] = DummyViewHolder.createViewHolderFactory(TileType.InfoCard) as ViewHolderFactory<ModelViewHolder<ModelHolder>> }
            )
        }
    }

    /**
     * Delegates to the lazy value so context!! is evaluated on first access, not at construction.
     */
    override val recyclerViewConfigurator: RecyclerViewConfigurator get() = configuratorLazy

}
