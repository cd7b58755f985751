/*
 * Modal checkout screen opened from a Route; the route travels as a URI extra, and each newly
 * delivered intent replaces the current one.
 */
package com.veldevan.shop.ui.activity

import android.content.Intent
import com.veldevan.shop.Controller
import com.veldevan.shop.Route

class CheckoutActivity : ModalActivity() {
	override fun onNewIntent(newIntent: Intent?) {
		super.onNewIntent(newIntent)
		// Later getIntent calls then return the newest route, not the one the activity started
		// with.
		setIntent(newIntent)
	}

	companion object {
		@JvmStatic
		fun createIntent(route: Route): Intent {
			val intent = Intent(Controller.instance, CheckoutActivity::class.java)
			// Needed because the intent is started from the Controller.instance context and not
			// from an activity.
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			intent.putExtra("route_uri_key", route.toUri())
			return intent
		}
	}
}
