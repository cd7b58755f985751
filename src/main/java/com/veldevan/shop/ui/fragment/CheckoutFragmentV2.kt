/*
 * Runs the checkout screen for the current shopping bag. It rebuilds a flat list of model holders
 * (shipping or pickup sections, payment methods with optional installment breakdowns, gift cards,
 * items and subtotal) for a RecyclerView adapter, then chooses which purchase button to show and
 * whether it is enabled. Card, PayPal, Afterpay and Klarna purchases go through startCheckout or
 * the Braintree callbacks and end in handleCheckoutFinalizeCallback, which clears the finalizing
 * flag and either routes to confirmation or re-evaluates the button. The Google Pay path routes to
 * confirmation from its own completion listener. Status listeners added in onStart and removed in
 * onStop drive refreshes, and a few flags plus a pending finalize result are carried through the
 * saved instance state bundle.
 */
package com.veldevan.shop.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gateway.TextUtils2
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalCheckoutRequest
import com.braintreepayments.api.UserCanceledException
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentsClient
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.Logger
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.AuthActionStatus
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ModelContextStatus
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderCreditCard
import com.veldevan.shop.model.OrderPaymentFlow
import com.veldevan.shop.model.OrderShippingAddress
import com.veldevan.shop.model.OrderType
import com.veldevan.shop.model.PaymentMethodType
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.model.Region
import com.veldevan.shop.model.Validation
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.model.formatCardNumberSuffix
import com.veldevan.shop.model.isGiftingEligible
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.network.atgapi.action.AndroidPayFinalizeAction
import com.veldevan.shop.network.atgapi.action.KlarnaTokenAction
import com.veldevan.shop.network.atgapi.action.ShoppingBagCheckoutFinalizeAction
import com.veldevan.shop.network.atgapi.api.ATGCheckoutFinalizeAPI
import com.veldevan.shop.service.BrainTreeService
import com.veldevan.shop.service.GooglePayService
import com.veldevan.shop.service.KlarnaService
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutAddressModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutAddressViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutAfterpayBreakdownModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutAfterpayBreakdownViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutGiftCardsModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutGiftCardsViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutItemTabsModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutItemTabsViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutKlarnaBreakdownModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutKlarnaBreakdownViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutPaymentMethodModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutPaymentMethodViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutShippingOptionsModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutShippingOptionsViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutStorePickupModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutStorePickupViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutSubtotalModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutSubtotalViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutTitleModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutTitleViewHolder
import com.veldevan.shop.ui.adapter.checkout.KlarnaState
import com.veldevan.shop.ui.view.Banner
import com.veldevan.shop.ui.view.CenteredImageSpan
import com.veldevan.shop.ui.view.DiscountCodeView
import com.veldevan.shop.ui.view.LuluEditText
import com.veldevan.shop.ui.view.ProgressButton
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.InstallmentChecker
import com.veldevan.shop.util.SnackbarUtil
import com.veldevan.shop.util.ViewUtil
import com.veldevan.shop.util.getMaximumAmount
import com.veldevan.shop.util.getMinimumAmount
import com.veldevan.shop.util.getVendorName
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.isInstallmentEnabled
import com.veldevan.shop.util.joinWithSeparator
import com.veldevan.shop.util.LoggerKt
import com.veldevan.shop.util.show
import java.util.Date


/**
 * Computed once from the fragment class and also returned as the page name by getPageName.
 */
private val TAG: String = TextUtils2.getKotlinClassName(CheckoutFragmentV2::class.java)

/**
 * Of the four interfaces, the data object, model context and network listeners are attached in
 * onStart and detached in onStop, together with the auth action status listener, so no change
 * notifications reach a stopped fragment.
 */
class CheckoutFragmentV2 : BaseFragment(), BaseActivity.ActivityResultHandler, DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener, NetworkStatus.Listener {
  class CheckoutFields {
    companion object
  }

  // Holds a finalize result that arrived while another fragment was on top. It is kept in
  // finalizeResponse, written to the saved state bundle under checkoutResponseKey, and replayed
  // once in onViewCreated by looking the bag up by uid.
  data class CheckoutFinalizeResponse(val success: Boolean, val shoppingBagUid: String) : Parcelable {
    // Written out as the Parcelize compiler plugin, which this build does not run, would write it.
    override fun describeContents(): Int = 0

    /**
     * Writes success as the int 1 or 0 followed by the uid; createFromParcel must read the same
     * two fields in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeInt(if (success) 1 else 0)
      dest.writeString(shoppingBagUid)
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<CheckoutFinalizeResponse> {
        // Any non-zero int reads back as true. The uid is asserted non-null because writeToParcel
        // always writes the non-null shoppingBagUid.
        override fun createFromParcel(source: Parcel) = CheckoutFinalizeResponse(source.readInt() != 0, source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<CheckoutFinalizeResponse>(size)
      }
    }
  }

  private var discountCodeView: DiscountCodeView? = null
  private var priceText: TextView? = null
  private var placeOrderButton: ProgressButton? = null
  private var afterpayButton: ProgressButton? = null
  private var googlePayButton: ProgressButton? = null
  private var klarnaButton: ProgressButton? = null
  private var modelAdapter: ModelAdapter? = null
  private var afterpayBreakdownHolder: CheckoutAfterpayBreakdownModelHolder? = null
  // Built by startCheckout. In the Klarna flow it is held unqueued so onResume can put the
  // returned order id on it and requeue it, and a non-null value is what tells onResume that a
  // Klarna checkout is in flight. handleCheckoutFinalizeCallback and the Klarna failure path in
  // onResume set it back to null.
  private var checkoutFinalizeAction: ShoppingBagCheckoutFinalizeAction? = null
  // Set once populateDefaults has run on the bag, so later rebuilds in runAction and rebuilds
  // after recreation (the flag is saved) do not populate defaults again.
  private var bagDefaultsSet = false
  // True from the start of a purchase until its result is handled. While true,
  // updatePlaceOrderButton keeps every purchase button disabled; it is saved under loadingKey.
  private var finalizing = false
  // Set when a submitted coupon has not synced yet. While it is set, updateDiscountCode keeps the
  // view in Loading and returns early, and it clears the flag once the coupon reports synced.
  private var discountPending = false
  // While true, bag change notifications only mark modelChanged instead of rebuilding the list.
  // Here it is only restored from and written to the saved state.
  private var finalizationPending = false
  private var modelChanged = false
  // Pending finalize result for a finalize that completed while this fragment was not the action's
  // calling fragment; cleared after one replay.
  private var finalizeResponse: CheckoutFinalizeResponse? = null
  private lateinit var paymentsClient: PaymentsClient
  // Bundle keys for onSaveInstanceState and onViewCreated; loadingKey stores the finalizing flag.
  private val bagDefaultsKey = "keyBagDefaults"
  private val finalizationKey = "keyCheckoutFinalization"
  private val checkoutResponseKey = "keyCheckoutResponse"
  private val loadingKey = "keyIsLoading"
  private val modelChangedKey = "keyModelChanged"
  private val modelHolders = ArrayList<ModelHolder>()
  // Chooses the text of the logged-out empty state. It is set from the failed finalize action's
  // data object in onCheckoutAuthResult and reset to Standard on login.
  private var logoutErrorState = LogoutErrorState.Standard
  // Calls updateLoginState on each login change. It is registered in onStart and unregistered in
  // onStop, and its isLoggedIn value also gates error dialogs and the state reapplied in
  // onModelUpdated.
  private val loginStatusListener = ManagedLoginListenerFactory.create { loggedIn ->
    updateLoginState(loggedIn)
  }
  // The two contexts differ only in the boolean argument. This false one goes with most actions
  // and routes; the true one is used for the login route and the Klarna token request.
  private val callingContextDisallowLogin by lazy {
    CallingContext(this, false)
  }
  private val callingContextAllowLogin by lazy {
    CallingContext(this, true)
  }
  // Called with the payment method row just chosen. It walks the adapter's current items and gives
  // every payment method row an onSelected callback that sets that row's selected flag by
  // comparing the row passed in with the chosen holder, then redraws the row. The installment
  // banner is recomputed once for each payment row visited.
  private val paymentRadioUpdater: (CheckoutPaymentMethodModelHolder) -> Unit = { selectedHolder: CheckoutPaymentMethodModelHolder ->
    modelAdapter?.let { adapter ->
      adapter.getItems()?.let { models ->
        for (noInstallmentHolder in models) {
          // Only payment method rows get the callback; every other holder kind falls through the
          // when untouched.
          when (noInstallmentHolder) {
            is CheckoutPaymentMethodModelHolder -> {
              noInstallmentHolder.onSelected = { paymentMethodModel: CheckoutPaymentMethodModelHolder ->
                noInstallmentHolder.selected = paymentMethodModel == selectedHolder
                modelAdapter?.let { itemAdapter ->
                  itemAdapter.notifyItemChanged(itemAdapter.indexOfItem(paymentMethodModel))
                }
                Unit
              }
              updateInstallmentMessage()
            }
          }
        }
      }
    }
    Unit
  }
  // Klarna token state. It starts as Loading and moves to Success, Failed or FeatureDisabled only
  // through setKlarnaState, which triggers onModelUpdated on every real change.
  internal var klarnaState: KlarnaState = KlarnaState.Loading
  // Created on first use with view type 6 (the Klarna breakdown factory). One instance is reused
  // for the fragment's lifetime so that adapter index lookups and expand or collapse toggles find
  // the same object. onModelUpdated refreshes its order and state, and runAction copies the Klarna
  // row's position onto it.
  private val klarnaBreakdownModel by lazy {
    CheckoutKlarnaBreakdownModelHolder(6, state = KlarnaState.Loading, cardPosition = CardPosition.Bottom).also {
      val order = Order().getCurrentBag()
      it.order = order
    }
  }
  // Flips installmentExpanded on the tapped row and then inserts or removes that vendor's
  // breakdown directly beneath it. For any other payment type the flag is still flipped, but the
  // list is not touched.
  private val installmentsExpansionListener: (CheckoutPaymentMethodModelHolder) -> Unit = callbackFor@{ model: CheckoutPaymentMethodModelHolder ->
    val toBeAdded = !model.installmentExpanded

    model.installmentExpanded = toBeAdded
    when (model.paymentMethodType) {
      PaymentMethodType.AFTER_PAY -> {

        // The Afterpay breakdown exists only after runAction has built an available Afterpay row;
        // until then nothing is inserted.
        afterpayBreakdownHolder?.let {
          toggleInstallmentModel(model, it)
        }
      }
      PaymentMethodType.KLARNA -> {

        toggleInstallmentModel(model, klarnaBreakdownModel)
      }

      else -> return@callbackFor
    }
  }
  // Both actions switch the view to Loading at once. Removal submits a null code, which
  // applyDiscountCode treats as clearing the coupon.
  private val discountCodeListener = object : DiscountCodeView.DiscountCodeListener {
    override fun onApply(code: String?) {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Loading)
      applyDiscountCode(code)
    }

    override fun onRemove() {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Loading, "", null)
      applyDiscountCode(null)
    }
  }

  // The breakdown always sits at index + 1, straight after its payment row, so insert and remove
  // use the same slot. modelHolders and the adapter change together so the next replaceItems keeps
  // them aligned. For example, a row at index 5 expanding puts the breakdown at 6, and collapsing
  // removes index 6. An index of -1 changes nothing. Collapsing assumes the previous expand
  // inserted the breakdown.
  private fun toggleInstallmentModel(model: CheckoutPaymentMethodModelHolder, installmentModel: ModelHolder) {
    modelAdapter?.indexOfItem(model)?.let { index ->
      if (index >= 0) {
        if (model.installmentExpanded) {
          modelHolders.add(index + 1, installmentModel)
          modelAdapter?.insertItem(index + 1, installmentModel)
        } else {
          modelHolders.removeAt(index + 1)
          modelAdapter?.removeItem(index + 1)
        }
      }
    }
  }

  // Re-enables the place order button first, because onPlaceOrderClick disabled it and the dialog
  // may be cancelled. voiceEnabledCardId is 3 for a card type whose ordinal is non-zero, 4 for
  // ordinal zero, and null when the card type is unknown. That one value fills the message and the
  // hint and is also handed to showInputDialog. A missing card type label falls back to a default
  // display name.
  private fun showCvvDialog(creditCard: OrderCreditCard) {
    placeOrderButton?.isEnabled = true
    val voiceEnabledCardId = creditCard.cardType?.let { cardType ->
      if (cardType.ordinal != 0) 3 else 4
    }
    val cardTypeString = creditCard.cardType?.label
        ?: resources.getString(R.string.checkout_cvv_default_display_name)
    val cardNumberSuffix = creditCard.formatCardNumberSuffix()
    val message = getString(R.string.dialog_message_cvv_confirm_with_suffix, voiceEnabledCardId, cardTypeString, cardNumberSuffix ?: "")
    AlertController.getInstance().showInputDialog(hostActivity,
        message,
        getString(R.string.app_cvv),
        getString(R.string.cvv_hint, voiceEnabledCardId),
        voiceEnabledCardId,
        getString(R.string.purchase),
        getString(R.string.cancel),
        DialogInterface.OnClickListener callback@{ dialog: DialogInterface?, _: Int ->
          val cardVerificationValue = (dialog as AlertDialog).findViewById<LuluEditText>(R.id.alert_input_text).text.toString()
          // Validation runs in the UI namespace. Only an error-free value is stored on the card
          // and starts checkout; otherwise the first error's message goes to the banner and no
          // checkout starts.
          val cardVerificationErrors = Validation.validateCvv(cardVerificationValue, creditCard, Validation.NAMESPACE_UI, callingContextDisallowLogin, false)
          if (cardVerificationErrors.isEmpty()) {
            creditCard.setCardVerificationValue(cardVerificationValue, callingContextDisallowLogin)
            startCheckout()
          } else {
            showBanner(Banner.Style.ERROR, cardVerificationErrors.first().message)
          }
        },
        null)
  }

  // Used by the Google Pay path. It sets finalizing, toggles only the Google Pay button and shows
  // or dismisses the blocking progress dialog. It does not call updatePlaceOrderButton, so the
  // other buttons keep their state until the next refresh.
  private fun setProcessing(processing: Boolean) {
    finalizing = processing
    googlePayButton?.isEnabled = !processing
    if (processing) {
      showProgressDialog(0, false)
    } else {
      dismissProgressDialog()
    }
  }

  // Only a change triggers onModelUpdated(true); assigning the current state again, for example
  // Loading while already Loading, rebuilds nothing.
  private fun setKlarnaState(state: KlarnaState) {
    val oldState = klarnaState
    klarnaState = state
    if (state != oldState) {
      onModelUpdated(true)
    }
  }

  // Disabled at once. Each branch below then re-enables it through the CVV dialog, or leaves
  // re-enabling to updatePlaceOrderButton after finalizing clears.
  private fun onPlaceOrderClick(@Suppress("UNUSED_PARAMETER") view: View) {
    placeOrderButton?.isEnabled = false
    val order = Order().getCurrentBag()
    when (order.paymentFlow()) {

      // shopper is checking out using PayPal
      OrderPaymentFlow.PAY_PAL -> {

        // With the Braintree switch off, PayPal is handed to a modal /paypal route, and finalizing
        // is not set on this path.
        if (!Config.instance.isPayPalBraintreeEnabled()) {
          // braintree has been disabled, so fall back to the PayPal route
          val route = Route("/paypal", callingContextDisallowLogin)
          TextUtils2.handleAsModal(route, route)
        } else {
          // now we can start the paypal dance
          AuthAction(AuthAction.AuthActionType.BraintreeClientId, order, callingContextDisallowLogin, AuthAction.Callback callback@{ action, success, error ->
            onBraintreeAuthResult(order, action, success, error)
          }).requeue()
          placeOrderButton?.isEnabled = false
          finalizing = true
          showProgressDialog(0, false)
        }
      }

      else -> {
        // shopper just entered payment details using regular checkout
        // the CC may not have been validated against the server yet.
        val creditCard = order.findCreditCard()
        // A CVV is asked for only when the card is not yet verified and its full number is not
        // held locally; every other case goes straight to startCheckout. For example, a verified
        // card checks out directly, while an unverified card with an empty number and a currency
        // with 2 minor units gets the dialog.
        if (creditCard != null && !creditCard.isCardVerified() && creditCard.cardNumber.isNullOrEmpty()) {
          val currency = creditCard.getCurrency()
          // ask for the CVV unless the card currency is known and has no minor units
          if (currency == null || (currency.minorUnits > 0)) {
            showCvvDialog(creditCard)
          } else {
            startCheckout()
          }
        } else {
          startCheckout()
        }
      }
    }
  }

  // Afterpay only disables its own button and reuses startCheckout; the flow value sent with the
  // finalize action comes from the bag's payment flow.
  private fun onAfterpayClick(@Suppress("UNUSED_PARAMETER") view: View) {
    afterpayButton?.isEnabled = false
    startCheckout()
  }

  // Marks Google Pay as the preferred method, then queues a finalize action with two true flags.
  // The payment sheet is requested only in onAndroidPayFinalized, after that action succeeds.
  private fun onGooglePayClick(@Suppress("UNUSED_PARAMETER") view: View) {
    Prefs.getInstance().isGooglePayDefaultPaymentMethod = true
    setProcessing(true)
    val shoppingBag = Order().getCurrentBag()
    AndroidPayFinalizeAction(true, true, shoppingBag, callingContextDisallowLogin,
        AuthAction.Callback { action: AuthAction, success: Boolean, error: AppError? -> onAndroidPayFinalized(shoppingBag, action, success, error) }).requeue()
  }

  // A failed action, or a missing region or activity, ends processing without showing the sheet;
  // an alert appears only when an AppError was supplied. On success the payment data request
  // carries the bag's order type and pickup store, and its completion always ends processing
  // before it either alerts and logs or routes.
  private fun onAndroidPayFinalized(shoppingBag: Order, action: AuthAction,
                                    success: Boolean, error: AppError?) {
    if (!success) {
      if (error != null) {
        AlertController.getInstance().showAlert(activity, error.localizedMessage, null)
      }
      setProcessing(false)
      return
    }
    val region = TextUtils2.getSelectedRegion(null)
    val activity = activity
    if (region == null || activity == null) {
      setProcessing(false)
      return
    }
    GooglePayService.getInstance().requestPaymentData(paymentsClient, shoppingBag, region,
        shoppingBag.orderType, shoppingBag.findPickupStore(), object : GooglePayService.PaymentCompletionListener {
      override fun onCompleted(success: Boolean, error: AppError?, completedOrder: Order?) {
        setProcessing(false)
        if (!success) {
          if (error != null) {
            AlertController.getInstance().showAlert(this@CheckoutFragmentV2.activity, error.localizedMessage, null)
            Logger.e(this, "Could not present Android Pay: " + error.localizedMessage)
          } else {
            Logger.e(this, "Error is null but payment complete is not a success Google Pay")
          }
        } else {
          Logger.e(this, "Error is null but payment complete is not a success Google Pay")
          // The confirmation route uses the finalize action's calling context and is modal; its
          // order uid is null if no completed order came back.
          val route = Route("/checkout_confirmation", action.callingContext)
          route.order = completedOrder?.uid
          route.enableModal()
          Controller.getInstance().handleRoute(route)
        }
      }
    }, activity, false)
  }

  // The login route uses the context that allows login, unlike the checkout actions.
  private fun onLoginClick(@Suppress("UNUSED_PARAMETER") view: View) {
    AppHelpers.openRoute("/login", callingContextAllowLogin, null)
  }

  // When logged in, the empty state is hidden and the error kind is reset. When logged out, an
  // empty state with a login button is always shown, and its text depends on logoutErrorState.
  // MissingEmailSnackbar fires once: it shows the snackbar and downgrades itself to MissingEmail,
  // so later calls show the reauthenticate text without another snackbar.
  private fun updateLoginState(loggedIn: Boolean) {
    if (loggedIn) {
      hideEmptyState()
      logoutErrorState = LogoutErrorState.Standard
    } else {
      val message = when (logoutErrorState) {
        LogoutErrorState.MissingEmail -> R.string.error_shipping_information_reauthenticate
        LogoutErrorState.MissingEmailSnackbar -> {
          SnackbarUtil.createSnackbarFromResource(view, R.string.error_missing_email).show()
          logoutErrorState = LogoutErrorState.MissingEmail
          R.string.error_shipping_information_reauthenticate
        }
        else -> R.string.error_empty_bag_logout
      }
      showEmptyState(getString(message), getString(R.string.error_login),
          View.OnClickListener callback@{ view: View ->
            onLoginClick(view)
          })
    }
  }

  // Shows at most one banner. With no network, the no-network banner wins and nothing else is
  // checked. Otherwise a Klarna error is preferred, then a vendor threshold message, and when
  // neither yields text the banner is hidden.
  private fun updateInstallmentMessage() {
    if (!NetworkStatus.isNetworkAvailable()) {
      showBannerResource(Banner.Style.ERROR, R.string.error_no_network)
      return
    }
    val order = TextUtils2.getCurrentBag(null)
    // The Klarna error applies only when the bag's flow is KLARNA and either the token failed or
    // the bag is not Klarna-eligible. The failure's own message is preferred, then the
    // invalid-address text, then the fixed fallback sentence.
    val errorBanner = if (order.paymentFlow() == OrderPaymentFlow.KLARNA && (klarnaState is KlarnaState.Failed || !order.isKlarnaEligible())) {
      val currentState = klarnaState
      val message = (if (currentState is KlarnaState.Failed) {
        currentState.getError()?.localizedMessage
      } else {
        AppError(getString(R.string.klarna_invalid_address), "klarna_invalid_address").message
      }) ?: "Klarna could not be used as your payment method. Please select another payment method to continue."
      Pair(Banner.Style.ERROR, message)
    } else {
      null
    }

    val breakdownBanner = errorBanner ?: run {
      val installmentChecker = createInstallmentChecker()
      val afterpayState = installmentChecker.getEnabledState(InstallmentChecker.Vendor.AFTERPAY)
      val afterpayDisabledReason = installmentChecker.getDisabledReason(afterpayState)

      // This local klarnaState shadows the field: it holds the checker's enabled state for the
      // Klarna vendor, not the token state.
      val klarnaState = installmentChecker.getEnabledState(InstallmentChecker.Vendor.KLARNA)
      val klarnaDisabledReason = installmentChecker.getDisabledReason(klarnaState)

      var message: String? = null
      // When both vendors are under their minimum, the message is built only if gift cards fully
      // cover the bag; every other combination builds it unconditionally. For example, both
      // vendors under the minimum with no gift cards leaves message null, so the banner is hidden.
      when {
        afterpayDisabledReason == InstallmentChecker.DisabledReason.AMOUNT_UNDER_MINIMUM_THRESHOLD &&
          klarnaDisabledReason == InstallmentChecker.DisabledReason.AMOUNT_UNDER_MINIMUM_THRESHOLD -> {
          if (order.isFullyCoveredByGiftCards) {
            val checker = createInstallmentChecker()
            message = getMessageForInstallmentState(checker)
          }
        }

        else -> {
          val checker = createInstallmentChecker()
          message = getMessageForInstallmentState(checker)
        }
      }

      message?.let {
        Pair(Banner.Style.ERROR, it)
      }
    }
    if (breakdownBanner == null) {
      hideBanner()
    } else {
      showBanner(breakdownBanner.first, breakdownBanner.second)
    }
  }

  // Builds a new checker for each call, so it reflects the current bag as stored at that moment.
  internal fun createInstallmentChecker(): InstallmentChecker {
    val order = Order().getCurrentBag()
    return InstallmentChecker(InstallmentChecker.Context.Checkout(order))
  }

  // Checks reasons in a fixed priority: gift-card ineligibility, then under the minimum, then over
  // the maximum. It returns null when neither vendor has any of these. Each branch lists only the
  // vendors with that reason, sorted by enum name so the order is stable. The and and comma
  // separators are padded with a space on each side.
  private fun getMessageForInstallmentState(installmentChecker: InstallmentChecker): String? {
    val reasonAfterpay = installmentChecker.getDisabledReason(installmentChecker.getEnabledState(InstallmentChecker.Vendor.AFTERPAY))
    val reasonKlarna = installmentChecker.getDisabledReason(installmentChecker.getEnabledState(InstallmentChecker.Vendor.KLARNA))
    val andContext = Controller.getInstance().applicationContext

    val and = " ${andContext.getString(R.string.and)} "
    val comma = " ${andContext.getString(R.string.comma)} "
    val amountFormat = andContext.getString(R.string.vendor_amount_format)

    return when {
      reasonKlarna == InstallmentChecker.DisabledReason.GIFT_CARD_NOT_ELIGIBLE ||
        reasonAfterpay == InstallmentChecker.DisabledReason.GIFT_CARD_NOT_ELIGIBLE -> {

        val vendors = listOf(Pair(InstallmentChecker.Vendor.AFTERPAY, reasonAfterpay), Pair(InstallmentChecker.Vendor.KLARNA, reasonKlarna))
            .filter { it.second == InstallmentChecker.DisabledReason.GIFT_CARD_NOT_ELIGIBLE }
            .sortedBy { it.first.name }
            .toMap()

        // The gift-card message uses the enum names themselves rather than getVendorName, joined
        // with the and separator. For example, both vendors ineligible fill the template with
        // AFTERPAY, the and separator, then KLARNA.
        String.format(andContext.getString(R.string.installments_dual_no_gift_card), vendors.map {
          it.key.name
        }.joinWithSeparator(and))
      }

      reasonKlarna == InstallmentChecker.DisabledReason.AMOUNT_UNDER_MINIMUM_THRESHOLD ||
        reasonAfterpay == InstallmentChecker.DisabledReason.AMOUNT_UNDER_MINIMUM_THRESHOLD -> {

        val vendors = listOf(Pair(InstallmentChecker.Vendor.AFTERPAY, reasonAfterpay), Pair(InstallmentChecker.Vendor.KLARNA, reasonKlarna))
            .filter { it.second == InstallmentChecker.DisabledReason.AMOUNT_UNDER_MINIMUM_THRESHOLD }
            .sortedBy { it.first.name }
            .toMap()

        val template = andContext.getString(R.string.installments_dual_under_min_threshold)
        // With two vendors sharing one minimum, a single formatted amount is printed with both
        // vendor names joined by and. Otherwise each vendor gets its own amount and name pair, and
        // the pairs are joined by the comma separator. A single vendor always takes the per-vendor
        // form.
        val vendorsString = {
          if (vendors.size > 1) {
            // if all the values are common then combine them
            val inner = vendors.map {
              it.key.getMinimumAmount()
            }
            // Whether two minimums count as equal depends on equality of the objects
            // getMinimumAmount returns.
            if (inner.distinctBy { it }.size == 1) {
              val value = (vendors.entries.first().key).getMinimumAmount()
              val vendorsString = vendors.entries.map { entry ->
                entry.key.getVendorName(andContext)
              }.joinWithSeparator(and)

              String.format(amountFormat, value.displayValue(), vendorsString)
            } else {
              vendors.map { vendor ->
                String.format(amountFormat, vendor.key.getMinimumAmount().displayValue(),
                    vendor.key.getVendorName(andContext))
              }.joinWithSeparator(comma)
            }
          } else {
            vendors.map { vendor ->
              String.format(amountFormat, vendor.key.getMinimumAmount().displayValue(),
                  vendor.key.getVendorName(andContext))
            }.joinWithSeparator(comma)
          }
        }()

        String.format(template, vendorsString)
      }

      reasonKlarna == InstallmentChecker.DisabledReason.AMOUNT_OVER_MAXIMUM_THRESHOLD ||
        reasonAfterpay == InstallmentChecker.DisabledReason.AMOUNT_OVER_MAXIMUM_THRESHOLD -> {

        val vendors = listOf(Pair(InstallmentChecker.Vendor.AFTERPAY, reasonAfterpay), Pair(InstallmentChecker.Vendor.KLARNA, reasonKlarna))
          .filter { it.second == InstallmentChecker.DisabledReason.AMOUNT_OVER_MAXIMUM_THRESHOLD }
          .sortedBy { it.first.name }
          .toMap()

        // index holds the finished message text. It is set here only when two vendors share the
        // same maximum, and that message shows the shared amount without vendor names.
        var index: String? = null

        if (vendors.size > 1) {
          // if all the values are common then combine them
          val inner = vendors
              .map { vendor ->
                vendor.key.getMaximumAmount()
              }
          if (inner.distinctBy { it }.size == 1) {
            val maximumAmount = vendors.entries.first()

            val template1 = andContext.getString(R.string.installments_dual_over_max_threshold)
            index = String.format(template1, maximumAmount.key.getMaximumAmount().displayValue())
          }
        }

        if (index == null) {
          // The fallback lists every over-maximum vendor with its own maximum, including the case
          // where only one vendor is over.
          val template = andContext.getString(R.string.installments_afterpay_over_max_threshold)
          index = String.format(template, vendors.map {
            String.format(amountFormat, it.key.getMaximumAmount().displayValue(),
                it.key.getVendorName(andContext))
          }.joinWithSeparator(comma))
        }

        index
      }

      else -> {
        null
      }
    }
  }

  // The view is hidden when no employee or other profile discount is enabled and the bag has no
  // coupon code; a hidden view comes back as Enter once a discount could apply. It then shows
  // Enter or Display, switches to Error carrying the coupon's first error, and shows the amount as
  // "- " plus the formatted discounted price only for a synced, error-free code.
  private fun updateDiscountCode() {
    val order = TextUtils2.getCurrentBag(null)
    val couponCode = order.findCouponCode()
    val profile = ProfileInfo(null).singleton()
    val isEmployeeDiscount = profile.isEmployee && Config.instance.isEmployeeDiscountEnabled()
    val isSweatCollective = profile.isSweatCollectiveDiscountEnabled && Config.instance.isSweatCollectiveDiscountEnabled()
    // Each profile discount counts only when its matching Config switch is also on.
    if (!(isEmployeeDiscount || isSweatCollective) && TextUtils.isEmpty(couponCode.getCode())) {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Gone)
      return
    } else if (discountCodeView?.state == DiscountCodeView.DiscountViewState.Gone) {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Enter)
    }
    if (discountPending) {
      if (!couponCode.isSynced()) {
        discountCodeView?.setState(DiscountCodeView.DiscountViewState.Loading)
        return
      } else {
        discountPending = false
      }
    }
    val code = couponCode.getCode()
    if (code.isNullOrEmpty()) {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Enter)
    } else {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Display, code, null)
    }
    val error = CollectionUtil.first(couponCode.getErrors())
    if (error != null) {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Error,
          code, error.message)
    }
    if (!code.isNullOrEmpty() && couponCode.isSynced() && !couponCode.hasErrors()) {
      order.discountedPrice?.let { discountedAmount ->
        var amountString = FormattingUtils.formattedBasicPrice(discountedAmount, order.currencyCode(), null, false)
        amountString = "- $amountString"
        discountCodeView?.setDiscountAmount(amountString)
      }
    }
  }

  // Removing a synced coupon that the finalize API reports as invalid is done locally by resetting
  // its server state, with no submission. Every other apply or remove submits the code, where null
  // means remove. discountPending is set only if the coupon is still unsynced right after
  // submitting. The method ends with updateDiscountCode so the view reflects the result.
  private fun applyDiscountCode(code: String?) {
    val order = TextUtils2.getCurrentBag(null)
    val orderCouponCode = order.findCouponCode()

    if (code == null && orderCouponCode.isSynced() && ATGCheckoutFinalizeAPI.isCouponInvalid(orderCouponCode)) {
      // Resets the coupon with null values, an empty error list and the current time.
      orderCouponCode.applyServerState(null, null, "network", ArrayList(), Date(), true, null)
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Enter, null, null)
    } else {
      discountCodeView?.setState(DiscountCodeView.DiscountViewState.Loading, code, null)
      orderCouponCode.submitCode(code, false, false, callingContextDisallowLogin)
      if (!order.findCouponCode().isSynced()) {
        discountPending = true
      }
    }

    updateDiscountCode()
  }

  // Hides all four buttons, then shows the one for the bag's payment flow and sets it through
  // updateButtonState. The price text always shows the bag's computed total. Purchase is held back
  // while finalizing, while any throttled action type is queued on the shopping bag's network
  // authority, or while a DbUpdate is queued on its authority.
  @SuppressLint("UseCompatLoadingForDrawables")
  internal fun updatePlaceOrderButton() {
    val throttledActions = Network.getInstance().getAuthorityFor(AuthAction(AuthAction.AuthActionType.ShoppingBagSync)).getQueuedActionTypes()
        .intersect(AuthAction.AuthActionType.throttledTypes).isNotEmpty()
    val addressUpdateActions = Network.getInstance().getAuthorityFor(AuthAction(AuthAction.AuthActionType.DbUpdate)).getQueuedActionTypes().contains(AuthAction.AuthActionType.DbUpdate)

    val shoppingBag = TextUtils2.getCurrentBag(null)
    val shippingAddress = shoppingBag.shippingAddress
    val profileAddress = shippingAddress?.profileAddress

    ViewUtil.setPriceText(priceText, FormattingUtils.formattedBasicPrice(shoppingBag.computeTotalPrice(), null, null, false), false)

    // Always true for store pickup orders. Any other order type needs a shipping address, a
    // selected shipping method and no errors on either the address or its linked profile address.
    val bopisAndShippingInfoCorrect = !(shoppingBag.orderType != OrderType.Bopis &&
        (shippingAddress == null ||
            shoppingBag.selectedShippingMethod?.shippingMethod == null ||
            shippingAddress.hasErrors() ||
            profileAddress?.hasErrors() == true))
    // the button is enabled when these conditions are true:
    // not currently finalizing the order
    // there are no network actions currently queued for the shopping bag
    // there are no pending network actions that involve PUTting the shipping data
    val enableButton = !finalizing && !throttledActions && !addressUpdateActions

    // hide all buttons and then determine which one we need to show
    placeOrderButton?.hide()
    afterpayButton?.hide()
    googlePayButton?.hide()
    klarnaButton?.hide()

    when (shoppingBag.paymentFlow()) {
      OrderPaymentFlow.KLARNA -> {

        updateButtonState(klarnaButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
          bopisAndShippingInfoCorrect && enableButton
        }
        klarnaButton?.show()
      }
      OrderPaymentFlow.AFTERPAY -> {

        afterpayButton?.show()
        updateButtonState(afterpayButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
          bopisAndShippingInfoCorrect && enableButton
        }
      }
      // The Google Pay button is shown only when no gift cards are applied, but its enabled state
      // is still updated either way.
      OrderPaymentFlow.ANDROID_PAY -> {
        if (shoppingBag.findGiftCards().isEmpty()) {
          googlePayButton?.show()
        }
        updateButtonState(googlePayButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
          bopisAndShippingInfoCorrect && enableButton
        }
      }
      OrderPaymentFlow.PAY_PAL -> {

        placeOrderButton?.show()
        updateButtonState(placeOrderButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
          bopisAndShippingInfoCorrect && enableButton
        }
        // The PayPal flow labels this button place order, while the default branch relabels the
        // same button purchase.
        placeOrderButton?.setText(R.string.place_order)
      }
      else -> {
        // Card and gift card checkout: the button is made visible directly and its loading state
        // cleared before enablement is decided.
        placeOrderButton?.visibility = View.VISIBLE
        placeOrderButton?.setText(R.string.purchase)
        placeOrderButton?.setLoading(false)
        when {
          !bopisAndShippingInfoCorrect -> {
            placeOrderButton?.isEnabled = false
          }
          // An error-free card enables the button, subject only to the finalizing and
          // queued-action checks.
          shoppingBag.findCreditCard()?.hasErrors() == false -> {
            updateButtonState(placeOrderButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
              enableButton
            }
          }
          else -> {
            // Without a clean card, the gift cards must cover the bag. Each card's available
            // amount is subtracted from the remaining total, and the button is enabled only if
            // nothing remains and no card has errors. For example, a remaining 100 with cards of
            // 60 and 40 available leaves 0 and can enable; with only the 60 card, 40 remains and
            // the button stays disabled.
            val giftCards = shoppingBag.findGiftCards()
            val amountRemaining = shoppingBag.totalPrice
            // check to make sure that our gift card instances are synced
            if (amountRemaining == null) {
              updateButtonState(placeOrderButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
                false
              }
            } else {
              // A running balance seeded from the remaining total; the loop below lowers it card
              // by card, and its final amount decides the button.
              val primaryCurrency = Currency(amountRemaining.minorUnits)
              var errorsPresent = false
              for (giftCard in giftCards) {
                if (!errorsPresent && giftCard.hasErrors()) {
                  errorsPresent = true
                }
                val appliedAmount = giftCard.amountAvailable
                if (appliedAmount != null) {
                  primaryCurrency.subtract(appliedAmount)
                }
              }
              if (primaryCurrency.amount > 0 || errorsPresent) {

                placeOrderButton?.isEnabled = false
              } else {
                updateButtonState(placeOrderButton, bopisAndShippingInfoCorrect, throttledActions, addressUpdateActions) {
                  enableButton
                }
              }
            }
          }
        }
      }
    }

  }

  // The lambda decides enablement. When it is false the button is disabled, and if the shipping
  // info is valid but throttled or address actions are queued, the button also shows loading
  // unless it already does. For example, valid shipping with a bag sync queued gives a disabled
  // button with a spinner, while invalid shipping gives a disabled button without one.
  private fun updateButtonState(button: ProgressButton?,
                                bopisAndShippingInfoCorrect: Boolean,
                                throttledActions: Boolean,
                                addressUpdateActions: Boolean,
                                function: () -> Boolean) {
    button?.also {
      it.setLoading(false)

      val enableButton = function()
      when {
        enableButton -> {
          it.isEnabled = true
        }

        !bopisAndShippingInfoCorrect -> {
          it.isEnabled = false
        }
        else -> {
          if (!it.isLoading && (throttledActions || addressUpdateActions)) {
            it.setLoading(true)
          }
          it.isEnabled = false
        }
      }
    }
  }

  // Rebuilds modelHolders from scratch for the current bag, then runs the supplied runnable.
  // Sections come in this order: shipping and/or store pickup, payment title, payment methods with
  // any breakdowns, gift cards, item tabs, subtotal. View type ids 0 to 9 match the factories
  // registered in onViewCreated.
  override fun runAction(runnable: Runnable) {
    val shoppingBag = Order(null).getCurrentBag()
    if (!bagDefaultsSet) {
      shoppingBag.populateDefaults(callingContextDisallowLogin)
      bagDefaultsSet = true
    }
    modelHolders.clear()
    // Mixed orders list shipping before pickup; order types not named here add neither section.
    when (shoppingBag.orderType) {
      OrderType.Bopis -> {
        addStorePickupModels(shoppingBag)
      }
      OrderType.Mixed -> {
        addShippingModels(shoppingBag)
        addStorePickupModels(shoppingBag)
      }
      OrderType.Default -> {
        addShippingModels(shoppingBag)
      }
      else -> {}
    }

    // first we need to see if klarna is eligible
    val kingShoppingBag = Order(null).getCurrentBag()
    // An ineligible bag forces Failed. A Loading or Success state is left alone, and
    // FeatureDisabled or Failed requests a new token. Any state change can trigger onModelUpdated
    // while this list is still being rebuilt.
    if (!kingShoppingBag.isKlarnaEligible()) {
      setKlarnaState(KlarnaState.Failed(AppError(getString(R.string.klarna_invalid_address), "klarna_invalid_address")))
    } else {
      val checkoutState = klarnaState
      if (checkoutState is KlarnaState.Loading || checkoutState is KlarnaState.Success) {
        // hold on the breakdown status until we find out what's happening with klarna
        LoggerKt.debug("Loading or Success $klarnaState")
      } else if (checkoutState is KlarnaState.FeatureDisabled || checkoutState is KlarnaState.Failed) {
        // request a new auth token
        refreshKlarnaState()
      }
    }

    modelHolders.add(CheckoutTitleModelHolder(0, getString(R.string.payment_details)))

    val enabledPaymentMethodTypes = PaymentMethodType.getAvailableTypes(Region().selectedRegion)

    // Passed as the second constructor argument of each payment row except Klarna's. Non-pickup
    // orders need only an address to be present, while pickup orders use isShippingAddressValid.
    val enableCheckout = when {

      shoppingBag.orderType != OrderType.Bopis -> {
        shoppingBag.shippingAddress != null
      }

      else -> shoppingBag.isShippingAddressValid()
    }
    // An expanded breakdown stays expanded across rebuilds. Before the adapter exists it defaults
    // to expanded; afterwards it counts as expanded only if the current breakdown holder is in the
    // adapter. For example, after the shopper collapses it, indexOfItem returns -1 and the rebuild
    // keeps it collapsed.
    val isAfterpayAvailable = isInstallmentAvailable(InstallmentChecker.Vendor.AFTERPAY, shoppingBag)
    val isAfterpayInstallmentEnabled = isAfterpayAvailable &&
      (modelAdapter == null || modelAdapter!!.indexOfItem(afterpayBreakdownHolder) != -1)
    val isKlarnaAvailable = isInstallmentAvailable(InstallmentChecker.Vendor.KLARNA, shoppingBag)
    val isKlarnaInstallmentEnabled = isKlarnaAvailable &&
        (modelAdapter == null || modelAdapter!!.indexOfItem(klarnaBreakdownModel) != -1)
    // Positions come from the index in the full type list, which includes the skipped GIFT_CARD
    // entry. A lone type is Single, index 0 is Top, CREDIT_CARD elsewhere is Bottom and anything
    // else is Middle. For example, [AFTER_PAY, KLARNA, CREDIT_CARD] gives Top, Middle, Bottom.
    for ((index, paymentMethodType) in enabledPaymentMethodTypes.withIndex()) {

      if (paymentMethodType == PaymentMethodType.GIFT_CARD) {
        continue
      }

      val position = when {
        enabledPaymentMethodTypes.size == 1 -> {
          CardPosition.Single
        }
        index == 0 -> {
          CardPosition.Top
        }

        paymentMethodType == PaymentMethodType.CREDIT_CARD -> {
          CardPosition.Bottom
        }

        else -> {
          CardPosition.Middle
        }
      }

      when (paymentMethodType) {
        PaymentMethodType.AFTER_PAY -> {
          if (isAfterpayAvailable) {
            // A new breakdown holder is created for the current bag on every rebuild, with view
            // type 5.
            afterpayBreakdownHolder = CheckoutAfterpayBreakdownModelHolder(5, shoppingBag)
            modelHolders.add(CheckoutPaymentMethodModelHolder(4,
                enableCheckout, paymentMethodType, shoppingBag, position, paymentRadioUpdater,
                installmentsExpansionListener, isAfterpayInstallmentEnabled))
            if (isAfterpayInstallmentEnabled) {
              afterpayBreakdownHolder?.let {
                modelHolders.add(it)
              }
            }
          }
        }
        PaymentMethodType.KLARNA -> {
          if (isKlarnaAvailable) {
            // The Klarna row is marked selected only when checkout is enabled and a token exists,
            // and the final argument is true only while the token is loading. onModelUpdated later
            // overwrites these when the token state changes.
            val selected = enableCheckout && klarnaState is KlarnaState.Success
            val enabled = klarnaState is KlarnaState.Loading
            modelHolders.add(CheckoutPaymentMethodModelHolder(4,
                selected, paymentMethodType, shoppingBag, position, paymentRadioUpdater,
                installmentsExpansionListener, isKlarnaInstallmentEnabled, enabled))
            // The breakdown takes its row's position.
            klarnaBreakdownModel.cardPosition = position
            if (isKlarnaInstallmentEnabled) {
              modelHolders.add(klarnaBreakdownModel)
            }
          }
        }
        else -> {
          // Every other method uses the plain payment row with its radio visible.
          modelHolders.add(CheckoutPaymentMethodModelHolder(4,
              enableCheckout, paymentMethodType, shoppingBag, position, paymentRadioUpdater, radioVisible = true))
        }
      }
    }
    // handle gift cards
    val giftCards = shoppingBag.findGiftCards()
    // With no gift cards, one Single row with a null card is added. Otherwise each card is
    // positioned by index, so three cards become Top, Middle and Bottom, and one card becomes
    // Single.
    if (giftCards.isEmpty()) {
      modelHolders.add(CheckoutGiftCardsModelHolder(7,
          shoppingBag.hasCompleteShipping(), null, shoppingBag.uid, CardPosition.Single))
    } else {
      for ((i, giftCardOrder) in giftCards.withIndex()) {
        val giftCardPosition: CardPosition = when {
          giftCards.size == 1 -> {
            CardPosition.Single
          }
          i == 0 -> {
            CardPosition.Top
          }

          i == giftCards.size - 1 -> {
            CardPosition.Bottom
          }

          else -> {
            CardPosition.Middle
          }
        }
        modelHolders.add(CheckoutGiftCardsModelHolder(7,
            shoppingBag.hasCompleteShipping(), giftCardOrder, shoppingBag.uid, giftCardPosition))
      }
    }

    // Item tabs
    modelHolders.add(CheckoutItemTabsModelHolder(8, shoppingBag, route))

    // The subtotal row is always last.
    modelHolders.add(CheckoutSubtotalModelHolder(9, shoppingBag))
    runnable.run()
  }

  // Points the Klarna breakdown at the current bag. When the token state has changed since it was
  // last applied, the Klarna row is patched in place: selected only with a token and an eligible
  // bag, enabled until a token exists, highlighted on failure. return@run leaves only this block
  // when there is no Klarna row, so the refresh steps below still run. The method then refreshes
  // the button, banner and discount view, replaces the adapter items and reapplies the login
  // state.
  override fun onModelUpdated(hasLocalChanges: Boolean) {
    val order = Order().getCurrentBag()
    // update our model
    klarnaBreakdownModel.run {
      this.order = order
      if (state != klarnaState) {
        state = klarnaState
        // need to select the payment method here and pass it to the PaymentMethodHolder
        val klarnaPaymentMethodHolder = modelHolders.firstOrNull { it is CheckoutPaymentMethodModelHolder && it.paymentMethodType == PaymentMethodType.KLARNA } ?: return@run
        val position = modelHolders.indexOf(klarnaPaymentMethodHolder)
        if (position >= 0) {
          val updatedOrder = Order().getCurrentBag()
          val updatedPaymentMethodHolder = klarnaPaymentMethodHolder as CheckoutPaymentMethodModelHolder
          updatedPaymentMethodHolder.apply {
            selected = klarnaState is KlarnaState.Success && updatedOrder.isKlarnaEligible()
            enabled = klarnaState !is KlarnaState.Success
            highlighted = klarnaState is KlarnaState.Failed
          }

          modelHolders[position] = updatedPaymentMethodHolder
          modelAdapter?.notifyItemChanged(position)
        }
      }
    }

    updatePlaceOrderButton()
    updateInstallmentMessage()
    updateDiscountCode()
    modelAdapter?.replaceItems(modelHolders)
    updateLoginState(loginStatusListener.isLoggedIn)
  }

  override fun getPageName(): String {
    return TAG
  }

  // Only request code 1004 is handled. OK with data parses PaymentData and hands it, with the
  // bag's shipping address, to GooglePayService, leaving processing on; OK with null data does
  // nothing. Cancel ends processing, and any other result ends processing and shows the intent's
  // status code, or 0 when there is no status.
  override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      1004 -> when (resultCode) {
        Activity.RESULT_OK -> data?.let { originalData ->
          setProcessing(true)
          val shoppingBag = TextUtils2.getCurrentBag(null)
          val shipAddress = shoppingBag.shippingAddress

          GooglePayService.getInstance().onPaymentDataReceived(PaymentData.getFromIntent(originalData),
              shipAddress, shoppingBag)
        }
        Activity.RESULT_CANCELED -> setProcessing(false)
        AutoResolveHelper.RESULT_ERROR -> {
          setProcessing(false)
          val status = AutoResolveHelper.getStatusFromIntent(data)

          GooglePayService.getInstance().showPaymentError(status?.statusCode ?: 0, activity)
        }
        else -> {
          setProcessing(false)
          val status = AutoResolveHelper.getStatusFromIntent(data)

          GooglePayService.getInstance().showPaymentError(status?.statusCode ?: 0, activity)
        }
      }
    }
  }

  /**
   * Handles the result of the checkout finalize action.
   * @param callingContext The calling context
   * @param success True if was a success error otherwise
   * @param error An error if it exists
   * @param shoppingBag The order
   */
  fun handleCheckoutFinalizeCallback(callingContext: CallingContext, success: Boolean, error: AppError?, shoppingBag: Order) {
    // finalizing, the held action and the PayPal attempt are cleared before branching, so the
    // updatePlaceOrderButton call on failure sees the button as free again.
    dismissProgressDialog()
    finalizing = false
    checkoutFinalizeAction = null
    BrainTreeService.getInstance().reset()
    if (success) {
      // On success the profile copy of the bag's card is updated from the current card before
      // routing modally to confirmation for this bag's uid.
      shoppingBag.findCreditCard()?.getProfileCreditCard()?.updateFromCurrent(true, callingContext)
      val route = Route("/checkout_confirmation", callingContext)
      route.order = shoppingBag.uid
      route.enableModal()
      Controller.getInstance().handleRoute(route)
    } else {
      // The error dialog appears only for a logged-in shopper; a logged-out shopper gets the empty
      // state from updateLoginState instead.
      if (error != null && loginStatusListener.isLoggedIn) {
        AlertController.getInstance().showErrorDialog(activity, error, null)
      }
      updatePlaceOrderButton()
    }
  }

  // Only throttled action types matter here, because those are the ones that gate the purchase
  // buttons.
  override fun onStatusChanged(authActionStatus: AuthActionStatus) {
    super.onStatusChanged(authActionStatus)
    if (AuthAction.AuthActionType.throttledTypes.contains(authActionStatus.action.type)) {
      updatePlaceOrderButton()
    }
  }

  override fun onStatusChanged(status: ModelContextStatus) {
    refreshModel()
  }

  // Only changes to the current bag trigger a rebuild. While finalization is pending, the change
  // is just recorded in modelChanged.
  override fun onStatusChanged(status: DataObjectStatus) {
    val order = status.dataObject as? Order
    if (order != null && order.isCurrentShoppingBag) {
      if (!finalizationPending) {
        refreshModel()
      } else {
        modelChanged = true
      }
    }
  }

  // Both the vendor's feature switch and the checker's eligibility for this order must pass.
  private fun isInstallmentAvailable(vendor: InstallmentChecker.Vendor, order: Order): Boolean {
    if (!vendor.isInstallmentEnabled()) {
      return false
    }

    val checker = InstallmentChecker(InstallmentChecker.Context.Checkout(order))
    return checker.isEnabled(vendor)
  }

  /**
   * Callback of the Braintree client id action; starts the PayPal
   * checkout when it succeeded.
   * @param shoppingBag The shopping bag
   * @param action The AuthAction that this is a call back on
   * @param success True if the action succeeded
   * @param error An error if it exists
   */
  private fun onBraintreeAuthResult(shoppingBag: Order, action: AuthAction, success: Boolean, error: AppError?) {
    // Returns silently when the host is not a BaseActivity. Each missing piece (client token,
    // PayPal client, region, currency, total) ends the attempt through
    // handleCheckoutFinalizeCallback with its own error code, which clears finalizing and
    // re-evaluates the button. A failed client-id action passes its own error the same way.
    val hostActivity = hostActivity as? BaseActivity ?: return
    if (success) {
      val token = BrainTreeService.getInstance().clientToken()
      if (token == null) {

        handleCheckoutFinalizeCallback(action.callingContext, false, AppError(action.sessionKey, "error.app.braintree", "missing_braintree_client_token"), shoppingBag)
        return
      }
      BrainTreeService.getInstance().initClient(hostActivity, token)

      // get the proxy client
      val paypalClient = BrainTreeService.getInstance().paypalClient
      if (paypalClient == null) {

        handleCheckoutFinalizeCallback(action.callingContext, false, AppError(action.sessionKey, "error.app.braintree", "missing_braintree_paypal_client"), shoppingBag)
        return
      }
      val region = TextUtils2.getSelectedRegion(null)
      if (region == null) {

        handleCheckoutFinalizeCallback(action.callingContext, false, AppError(action.sessionKey, "error.app.braintree", "missing_region"), shoppingBag)
        return
      }
      // The bag's currency code is preferred, and the region's currency is the fallback.
      var currentCurrency = shoppingBag.currencyCode()
      if (currentCurrency == null) {
        val currency = region.getCurrencyInfo()
        currentCurrency = currency?.getCode()
      }
      if (currentCurrency == null) {

        handleCheckoutFinalizeCallback(action.callingContext, false, AppError(action.sessionKey, "error.app.braintree", "missing_currency_code"), shoppingBag)
        return
      }
      val shoppingBagTotal = shoppingBag.totalPrice
      if (shoppingBagTotal == null) {
        handleCheckoutFinalizeCallback(action.callingContext, false, AppError(action.sessionKey, "error.app.braintree", "missing_amount"), shoppingBag)
        return
      }
      // The amount is the total's amount as a string, sent with the authorize intent. The tokenize
      // callback only reports errors; the nonce arrives later through the browser switch result
      // handled in onResume.
      val payPalPaymentFlow = PayPalCheckoutRequest(shoppingBagTotal.amount.toString())
      payPalPaymentFlow.setCurrencyCode(currentCurrency)
      payPalPaymentFlow.setIntent("authorize")
      paypalClient.tokenizePayPalAccount(hostActivity, payPalPaymentFlow) { error: Exception? ->
        onPayPalError(action, shoppingBag, error)
      }
    } else {
      handleCheckoutFinalizeCallback(action.callingContext, false, error, shoppingBag)
    }
  }

  /**
   * Triggered by the PayPal portion of the paymentFlow process if an error
   * occurs.
   * @param action The AuthAction that this is a call back on
   * @param shoppingBag The order
   * @param error An error if it exists
   */
  private fun onPayPalError(action: AuthAction, shoppingBag: Order, error: Exception?) {
    // A null error does nothing. Otherwise the attempt fails with the exception's message, or with
    // the action's session key when the exception has none.
    if (error != null) {
      val message = error.localizedMessage ?: action.sessionKey
      handleCheckoutFinalizeCallback(action.callingContext, false, AppError(message, "error.app.braintree", "payment_rejected"), shoppingBag)
    }
  }

  /**
   * Triggered by the PayPal portion of the paymentFlow process when an ack happens.
   * @param payPalNonce An object representing the nonce
   * @param error An error if it exists
   */
  private fun onPayPalResult(payPalNonce: PayPalAccountNonce?, error: Exception?) {
    // With no error, the nonce is stored and the normal finalize starts. A user cancellation, or
    // an error without a message, ends the attempt with a null AppError, so no dialog is shown;
    // other errors end it as payment_rejected.
    val appError: AppError? = if (error != null) {
      val localizedMessage = error.localizedMessage
      if ((error is UserCanceledException) || localizedMessage == null) {
        null
      } else {
        AppError(localizedMessage, "error.app.braintree", "payment_rejected")
      }
    } else {
      BrainTreeService.getInstance().setPayPalNonce(payPalNonce)
      startCheckout()
      return
    }
    handleCheckoutFinalizeCallback(callingContextDisallowLogin, false, appError, Order(null).getCurrentBag())
  }

  // The result goes to the CheckoutFragmentV2 in the action's calling context, if there is one. A
  // failure also records the logout error kind from the action's data object on this instance.
  // With no such fragment, the result is kept in finalizeResponse for replay.
  private fun onCheckoutAuthResult(shoppingBag: Order, action: AuthAction, success: Boolean, error: AppError?) {
    val fragment = action.callingContext.fragment
    if (fragment is CheckoutFragmentV2) {
      fragment.handleCheckoutFinalizeCallback(action.callingContext, success, error, shoppingBag)
      if (!success) {
        logoutErrorState = resolveLogoutErrorState(action.dataObject)
      }
    } else {
      // keep the result until this fragment is shown again
      finalizeResponse = CheckoutFinalizeResponse(success, shoppingBag.uid)
    }
  }

  // The shipping title row gets a click listener only when an address exists. The delivery heading
  // depends on gifting eligibility, and the shipping options row is enabled by whether an address
  // is present.
  private fun addShippingModels(shoppingBag: Order) {
    val shippingOrder = shoppingBag.shippingAddress
    val onShippingAddressClickListener: View.OnClickListener? = shippingOrder?.let {
      View.OnClickListener { view: View ->
        onShippingAddressClick(view)
      }
    }

    modelHolders.add(CheckoutTitleModelHolder(0, getString(R.string.profile_shipping_header), onShippingAddressClickListener))
    modelHolders.add(CheckoutAddressModelHolder(1, shippingOrder))
    val type = if (shoppingBag.isGiftingEligible()) R.string.checkout_delivery else R.string.checkout_options
    modelHolders.add(CheckoutTitleModelHolder(0, getString(type)))
    modelHolders.add(CheckoutShippingOptionsModelHolder(2, shippingOrder != null, shoppingBag.selectedShippingMethod?.shippingMethod, shoppingBag))
  }

  private fun onShippingAddressClick(@Suppress("UNUSED_PARAMETER") view: View) {
    val route = Route("/checkout_address_list", callingContextDisallowLogin)
    TextUtils2.handleAsModal(route, route)
  }

  private fun addStorePickupModels(shoppingBag: Order) {
    modelHolders.add(CheckoutTitleModelHolder(0, getString(R.string.bopis_store_pickup)))
    modelHolders.add(CheckoutStorePickupModelHolder(3, shoppingBag))
  }

  // Clears the Google Pay preference, enters finalizing with the progress dialog, and builds the
  // finalize action with the bag's flow value.
  private fun startCheckout() {
    Prefs.getInstance().isGooglePayDefaultPaymentMethod = false
    finalizing = true
    showProgressDialog(0, false)
    val order = Order().getCurrentBag()
    checkoutFinalizeAction = ShoppingBagCheckoutFinalizeAction(
        order, callingContextDisallowLogin, order.paymentFlow().value,
        callback = AuthAction.Callback { action: AuthAction, success: Boolean, error: AppError? -> onCheckoutAuthResult(order, action, success, error) })

    // For Klarna with the feature on and a token present, the authorize screen opens and the
    // action stays unqueued; onResume later sets its order id and requeues it. Every other case
    // queues it now.
    if (order.paymentFlow() == OrderPaymentFlow.KLARNA && InstallmentChecker.Vendor.KLARNA.isInstallmentEnabled() &&
        klarnaState is KlarnaState.Success) {
      AppHelpers.openRoute("/klarna_authorize_screen", this, null, 2)
    } else {
      checkoutFinalizeAction?.requeue()
    }
  }

  private fun onKlarnaClick(@Suppress("UNUSED_PARAMETER") view: View) {
    klarnaButton?.isEnabled = false
    startCheckout()
  }

  // Sets FeatureDisabled when Klarna is unavailable. Otherwise the state passes through Loading,
  // then becomes Success with a cached token, or waits for a newly requested one. For example,
  // from Failed with a cached token, this triggers two rebuilds: one to Loading and one to
  // Success.
  private fun refreshKlarnaState() {
    val order = TextUtils2.getCurrentBag(null)
    if (!isInstallmentAvailable(InstallmentChecker.Vendor.KLARNA, order)) {
      setKlarnaState(KlarnaState.FeatureDisabled)
      return
    }

    setKlarnaState(KlarnaState.Loading)
    if (!KlarnaService.getInstance().token.isNullOrEmpty()) {
      setKlarnaState(KlarnaState.Success(KlarnaService.getInstance().token!!))
    } else {
      // OAuth with Klarna
      KlarnaTokenAction(order, callingContextAllowLogin, null, AuthAction.Callback { action: AuthAction, success: Boolean, error: AppError? ->
        onKlarnaTokenResult(action, success, error)
      }).requeue()
    }
  }

  // Applies only when the calling fragment is a CheckoutFragmentV2. Success needs both a
  // successful action and a non-empty token; anything else becomes Failed with the supplied error.
  private fun onKlarnaTokenResult(action: AuthAction, success: Boolean, error: AppError?) {
    val fragment = action.callingContext.fragment
    if (fragment is CheckoutFragmentV2) {
      if (action is KlarnaTokenAction) {
        fragment.setKlarnaState(when (success && !action.token.isNullOrEmpty()) {
          true -> {
            KlarnaState.Success(action.token!!)
          }
          else -> {
            KlarnaState.Failed(error)
          }
        })
        // The cached token is overwritten even when the action's token is null.
        KlarnaService.getInstance().token = action.token
      } else {
        fragment.setKlarnaState(KlarnaState.Failed(error))
      }
    }
  }

  override fun onNetworkStatusChanged(networkStatus: NetworkStatus) {
    updateInstallmentMessage()
  }

  // The payments client comes from the hosting activity, and readiness to pay is checked straight
  // away.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    activity?.let {
      paymentsClient = GooglePayService.getInstance().createPaymentsClient(it)
    }
    GooglePayService.getInstance().checkReadyToPay(paymentsClient, null)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.checkout_fragment_v2, container, false)
  }

  // Clears Klarna service data when the fragment is destroyed.
  override fun onDestroy() {
    super.onDestroy()
    KlarnaService.getInstance().clear()
  }

  // Releases three of the button references and hides the banner.
  override fun onDestroyView() {
    super.onDestroyView()
    placeOrderButton = null
    afterpayButton = null
    googlePayButton = null
    hideBanner()
  }

  // Restores the flags from saved state, each defaulting to false, binds the views, registers the
  // view holder factories (ids 0 to 9 match the view types used in runAction), and wires the
  // buttons. It then replays any finalize result saved while another fragment was on top.
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    emptyStateFlipper = view.findViewById(R.id.empty_state_flipper)
    bagDefaultsSet = savedInstanceState?.getBoolean(bagDefaultsKey) ?: false
    finalizing = savedInstanceState?.getBoolean(loadingKey) ?: false
    finalizationPending = savedInstanceState?.getBoolean(finalizationKey) ?: false
    modelChanged = savedInstanceState?.getBoolean(modelChangedKey) ?: false
    finalizeResponse = savedInstanceState?.getParcelable(checkoutResponseKey)
    banner = view.findViewById(R.id.shopping_bag_banner)
    discountCodeView = view.findViewById(R.id.discount_code_view)
    discountCodeView?.setDiscountCodeListener(discountCodeListener)
    priceText = view.findViewById(R.id.place_order_price)
    placeOrderButton = view.findViewById(R.id.place_order_button)
    afterpayButton = view.findViewById(R.id.afterpay_button)
    afterpayButton?.setText(R.string.afterpay)
    afterpayButton?.setImageResource(R.drawable.afterpay_white)
    googlePayButton = view.findViewById(R.id.android_pay_button)
    googlePayButton?.setImageResource(R.drawable.gpay_white)
    klarnaButton = view.findViewById(R.id.payment_klarna_button)
    // The Klarna button text is the label, a space, then one more space carrying a centered image
    // span for the icon.
    klarnaButton?.run {
      // create the span for the icon that represents on the button
      // that we are using Klarna

      var spannableText = SpannableStringBuilder()
      spannableText.append(getString(R.string.klarna_continue))
      spannableText.append(" ")

      var span = CenteredImageSpan(context, R.drawable.klarna_cream_background)
      spannableText.append(" ", span, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
      setText(spannableText)
      setTextColor(resources.getColor(R.color.gb2k_header_black_charcoal))
    }
    // Each factory id pairs with the view type given to a model holder; ids 7 and 4 share the
    // payment method layout.
    modelAdapter = ModelAdapter(activity)
    modelAdapter?.apply {
      registerViewHolderFactory(CheckoutTitleViewHolder.createViewHolderFactory(0, R.layout.checkout_title_item))
      registerViewHolderFactory(CheckoutAddressViewHolder.createViewHolderFactory(1, R.layout.checkout_address_item))
      registerViewHolderFactory(CheckoutShippingOptionsViewHolder.createViewHolderFactory(2, R.layout.checkout_shipping_options_item))
      registerViewHolderFactory(CheckoutStorePickupViewHolder.createViewHolderFactory(3))
      registerViewHolderFactory(CheckoutPaymentMethodViewHolder.createViewHolderFactory(4, R.layout.checkout_payment_method_item))
      registerViewHolderFactory(CheckoutAfterpayBreakdownViewHolder.createViewHolderFactory(5, R.layout.checkout_afterpay_breakdown_item))
      registerViewHolderFactory(CheckoutKlarnaBreakdownViewHolder.createViewHolderFactory(6, R.layout.checkout_klarna_breakdown_item))
      registerViewHolderFactory(CheckoutGiftCardsViewHolder.createViewHolderFactory(7, R.layout.checkout_payment_method_item))
      registerViewHolderFactory(CheckoutItemTabsViewHolder.createViewHolderFactory(8, R.layout.checkout_item_tabs_item))
      registerViewHolderFactory(CheckoutSubtotalViewHolder.createViewHolderFactory(9, R.layout.checkout_subtotal_item))
    }

    val listView = view.findViewById<RecyclerView>(R.id.bag_recycler_view)
    listView?.let {
      it.layoutManager = LinearLayoutManager(context)
      it.adapter = modelAdapter
    }

    // === setup buttons ===
    placeOrderButton?.setOnClickListener(View.OnClickListener callback@{ view: View ->
      onPlaceOrderClick(view)
    })

    afterpayButton?.setOnClickListener(View.OnClickListener { view: View ->
      onAfterpayClick(view)
    })

    googlePayButton?.setOnClickListener(View.OnClickListener { view: View ->
      onGooglePayClick(view)
    })

    klarnaButton?.setOnClickListener(View.OnClickListener { view: View ->
      onKlarnaClick(view)
    })

    // Check if a checkout has completed while another fragment is on top
    finalizeResponse?.let { response ->
      val orders = Order()
      // The saved result is dropped if no order matches its uid. In either case it is cleared so
      // it replays at most once, and no error is passed, so no error dialog appears.
      val findByUid = findByUid(orders, response.shoppingBagUid)
      if (findByUid != null) {
        handleCheckoutFinalizeCallback(callingContextDisallowLogin, response.success, null, findByUid)
      }
      finalizeResponse = null
    }
  }

  // The button and discount view are refreshed from the current bag first, then the full model and
  // the Klarna token, and the listeners are attached last.
  override fun onStart() {
    super.onStart()
    showMessageResource(R.string.market_update_text)
    updatePlaceOrderButton()
    updateDiscountCode()
    refreshModel()
    refreshKlarnaState()
    loginStatusListener.register()
    AuthActionStatus.addListener(this)
    DataObjectStatus.addListener(this)
    ModelContextStatus.addListener(this)
    NetworkStatus.addListener(this)
  }

  // Detaches every listener attached in onStart.
  override fun onStop() {
    super.onStop()
    loginStatusListener.unregister()
    AuthActionStatus.removeListener(this)
    DataObjectStatus.removeListener(this)
    ModelContextStatus.removeListener(this)
    NetworkStatus.removeListener(this)
  }

  // Stores the flags and any pending finalize result under the keys onViewCreated reads back.
  override fun onSaveInstanceState(savedState: Bundle) {
    super.onSaveInstanceState(savedState)
    savedState.putBoolean(bagDefaultsKey, bagDefaultsSet)
    savedState.putBoolean(loadingKey, finalizing)
    savedState.putBoolean(finalizationKey, finalizationPending)
    savedState.putBoolean(modelChangedKey, modelChanged)
    savedState.putParcelable(checkoutResponseKey, finalizeResponse)
  }

  // When both Braintree clients exist, a pending browser switch result goes to onPayPalResult;
  // with no result and no stored nonce, the attempt fails as payment rejected.
  override fun onResume() {
    super.onResume()
    val braintreeClient = BrainTreeService.getInstance().braintreeClient
    val paypalClient = BrainTreeService.getInstance().paypalClient
    val activity = hostActivity as BaseActivity?
    if (paypalClient != null && braintreeClient != null && activity != null) {
      val browserSwitchResult = braintreeClient.deliverBrowserSwitchResult(activity)
      if (browserSwitchResult != null) {
        paypalClient.onBrowserSwitchResult(browserSwitchResult) { payPalNonce: PayPalAccountNonce?, error: Exception? ->
          onPayPalResult(payPalNonce, error)
        }
      } else if (BrainTreeService.getInstance().payPalNonce == null) {
        handleCheckoutFinalizeCallback(callingContextDisallowLogin,
            false,
            AppError(getString(R.string.error_payment_rejected), "error.app.braintree", "payment_rejected"),
            Order(null).getCurrentBag())
      }
    }
    // in this case we are using the shoppingBagFinalize action for Klarna
    // if it is not null then we have pushed the confirmation page and
    // we need to finish everything
    val order = Order(null).getCurrentBag()
    // The Klarna authorize screen's result code becomes the held action's order id and the action
    // is requeued. An error or a missing code abandons the checkout, re-enables the buttons and
    // shows the error banner, whose text is null when only the code is missing.
    if (order.paymentFlow() == OrderPaymentFlow.KLARNA && checkoutFinalizeAction != null) {
      val orderId = KlarnaService.getInstance().resultCode
      val error = KlarnaService.getInstance().error
      if (error != null || orderId.isNullOrEmpty()) {
        checkoutFinalizeAction = null
        finalizing = false
        dismissProgressDialog()
        updatePlaceOrderButton()

        showBanner(Banner.Style.ERROR, error?.localizedMessage)
      } else {
        if (!orderId.isNullOrEmpty()) {

          checkoutFinalizeAction?.let {
            it.orderId = orderId
            it.requeue()
          }
        }
      }
    }
  }

  companion object {
    /**
     * If the shopper returns to this screen after being logged out there may not be an email address
     * on the order's shipping address, which needs a different empty state.
     * @param object - DataObject that represents the order
     * @return LogoutErrorState - An enum describing the empty state upon logging out
     */
    @JvmStatic
    fun resolveLogoutErrorState(dataObject: DataObject?): LogoutErrorState {
      // Returns MissingEmailSnackbar only when the current bag's shipping address is found among
      // the data object's addresses and has no email; every other case returns Standard.
      val addresses = OrderShippingAddress.fromDataObject(dataObject)
      val shoppingBagAddress = findByUid(addresses, Order(dataObject).getCurrentBag().uid)
      return if (shoppingBagAddress != null && shoppingBagAddress.email.isNullOrEmpty()) {
        LogoutErrorState.MissingEmailSnackbar
      } else LogoutErrorState.Standard
    }
  }

  // Standard shows the logout text, MissingEmailSnackbar shows a snackbar once and then becomes
  // MissingEmail, and MissingEmail shows the reauthenticate text.
  enum class LogoutErrorState {
    Standard,
    MissingEmailSnackbar,
    MissingEmail
  }

  // A row's place within its group, assigned by index for payment methods and gift cards in
  // runAction.
  enum class CardPosition {
    Top, Middle, Bottom, Single
  }

}
