package com.veldevan.shop.ui.fragment

import com.veldevan.shop.network.LoginStatus

/** A listener that exits to the home screen when the user logs out  */
internal class ExitToHomeOnLogoutListener : ManagedListener {
	private val fragment: BaseFragment

	constructor(fragment: BaseFragment) {
		this.fragment = fragment
	}

	override fun register() {
		// The fragment itself is the login status listener, so logout handling stays in the
		// fragment.
		LoginStatus.addListener(fragment)
	}

	override fun unregister() {
		LoginStatus.removeListener(fragment)
	}

	override fun destroy() {}
}
