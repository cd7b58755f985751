/*
 * Provides top-level helpers for fragments. shouldShowTermsOfUse is true only when debug
 * suppression is off, the user is logged in, the updated-terms screen is enabled, the last terms
 * update is before now, and the profile has not accepted the current terms, with null counting as
 * not accepted. The other helpers open routes from any BaseFragment.
 */
package com.veldevan.shop.ui.fragment

import android.view.MenuItem
import android.view.View
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.service.DebugService
import java.util.Date

/**
 *
 * @return Whether the terms of use screen should be displayed
 */
fun shouldShowTermsOfUse(): Boolean =
	if (DebugService.isTermsOfUseSuppressed()) false
	else LoginStatus.isLoggedIn() && Config.instance.isUpdatedTermsOfUseScreenEnabled && Config.instance.lastUpdatedTermsOfUse?.before(Date()) == true && ProfileInfo(null).singleton().hasAcceptedCurrentTerms != true

fun BaseFragment.handleShoppingBagClick(v: View?) {
	openShoppingBag(v)
}

fun BaseFragment.handleProductSearchSelected(item: MenuItem): Boolean = openProductSearch(item)

private fun BaseFragment.openShoppingBag(v: View?) {
	// If the shopping bag route is already on the stack, popping back to it avoids pushing a
	// second copy. Only when nothing was popped is it opened as a modal.
	val popped = RouterService.getInstance().popToRoute("/shopping_bag")
	if (!popped) {
		AppHelpers.openRoute("/shopping_bag", this) { route: Route ->
			route.enableModal()
		}
	}
}

/**
 *
 * @return always true
 */
private fun BaseFragment.openProductSearch(item: MenuItem): Boolean {
	AppHelpers.openRoute("/product_search", this) { route: Route ->
		route.enableModal()
	}
	return true
}

/**
 * Opens the legal consent screen as a modal route.
 */
fun BaseFragment.showLegalConsentScreen() {
	AppHelpers.openRoute("/legal_consent", this, ShowLegalConsentScreenRoute)
}
