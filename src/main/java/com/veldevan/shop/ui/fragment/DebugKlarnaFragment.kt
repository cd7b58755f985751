/*
 * Drives a manual Klarna payment flow through three buttons. The second button requests a token
 * for the current bag, and the result is posted into tokenData, whose observer shows the token and
 * enables the third button. The third button initializes the payment view with that token. The
 * view's first loaded callback then loads the bag's payment, and a later loaded callback enables
 * the first button, which opens the authorize route. On resume, any error or result code left in
 * KlarnaService is shown as a dialog.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.gateway.TextUtils2
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.AppError
import com.veldevan.shop.AlertController
import com.veldevan.shop.databinding.DebugKlarnaFragmentBinding
import com.veldevan.shop.model.Order
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.action.KlarnaTokenAction
import com.veldevan.shop.service.KlarnaService
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.LoggerKt

/**
 * Debug screen: second button fetches a Klarna token, third button initializes the payment view
 * with it, first button opens the authorize screen.
 */
class DebugKlarnaFragment : BaseFragment() {
	private var binding: DebugKlarnaFragmentBinding? = null
	override fun getPageName(): String =
		DebugKlarnaFragment::class.java.simpleName
	private val callingContext = CallingContext(this, true)
	/**
	 * Set by the first loaded callback, so every later loaded callback enables the first button
	 * instead of loading the payment again.
	 */
	private var klarnaLoaded = false

	private val tokenData = MutableLiveData<String>().apply { setValue("") }
	private val tokenObserver = Observer<String> { data: String -> onTokenChanged(data) }

	private fun fetchKlarnaToken(view: View) {
		KlarnaTokenAction(TextUtils2.getCurrentBag(null), callingContext, null) { action: AuthAction, _: Boolean, _: AppError? ->
			onKlarnaTokenResult(
				action
			)
		}.requeue()
	}

	/**
	 * Returns silently when the calling fragment is gone or is not a DebugKlarnaFragment, and logs
	 * instead of posting when the action carries no token.
	 */
	private fun onKlarnaTokenResult(action: AuthAction) {
		val fragment = action.callingContext.fragment as? DebugKlarnaFragment ?: return
		val token = (action as? KlarnaTokenAction)?.token ?: run {
			LoggerKt.error("error getting klarna token")
			return
		}
		// postValue lets the callback hand the token to LiveData from any thread; the token is
		// also stored on the KlarnaService singleton.
		fragment.tokenData.postValue(token)
		KlarnaService.instance.token = token
	}

	private fun onTokenChanged(data: String) {
		// An empty token leaves the third button's state unchanged, but the info text is always
		// replaced.
		if (!data.isNullOrEmpty()) {
			binding!!.thirdButton.setEnabled(true)
		}
		binding!!.infoText.text = data
	}

	private fun onLoadClick(view: View) {
		val token = tokenData.value
		if (token != null) {
			binding!!.klarnaPaymentView.initializeWithToken(token)
		}
	}

	private fun onAuthorizeClick(view: View) {
		if (tokenData.value != null) {
			AppHelpers.openRoute("/klarna_authorize_screen", this, null, 2)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = DebugKlarnaFragmentBinding.inflate(inflater, container, false)
		return binding!!.root
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()
		// Pairs with tokenData.removeObserver in onStop; both take the same tokenObserver instance.
		tokenData.observeForever(tokenObserver)
		var resultCode = KlarnaService.instance.resultCode
		// A stored error takes precedence; the success alert appears only when there is no error
		// and resultCode is non-empty.
		if (KlarnaService.instance.error != null) {
			AlertController.instance.showErrorDialog(context, KlarnaService.instance.error!!, null)
		} else if (!KlarnaService.instance.resultCode.isNullOrEmpty()) {
			AlertController.instance.showAlert(context, "Success, klarna authorized", "Success")
		}
	}

	override fun onStop() {
		super.onStop()
		tokenData.removeObserver(tokenObserver)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		binding!!.klarnaPaymentView.apply {
			loadedActionCallback = {
				LoggerKt.debug("Loaded")
				if (klarnaLoaded) {
					binding!!.firstButton.setEnabled(true)
				} else {
					// Runs once per fragment instance, on the first load of the view, loading the
					// payment for the current bag.
					binding!!.klarnaPaymentView.loadPaymentWithOrder(Order(null).currentBag)
					klarnaLoaded = true
				}
			}
			authorizedActionCallback = { _, _, _ ->
			}
			// Any failure disables the first button until a later loaded callback enables it
			// again.
			failedActionCallback = { _, error ->
				LoggerKt.error(error.localizedMessage)
				binding!!.firstButton.setEnabled(false)
			}
		}

		binding!!.secondButton.setOnClickListener { view1: View -> fetchKlarnaToken(view1) }
		binding!!.thirdButton.setOnClickListener { view1: View -> onLoadClick(view1) }
		binding!!.firstButton.setOnClickListener { view1: View -> onAuthorizeClick(view1) }
	}
}
