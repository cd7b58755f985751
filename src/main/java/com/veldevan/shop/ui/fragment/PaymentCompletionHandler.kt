package com.veldevan.shop.ui.fragment

import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.AlertController
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.service.GooglePayService

/**
 * Handler for completion of payment request via Google Pay
 */
class PaymentCompletionHandler(
        private val fragment: ProductFragment
) : GooglePayService.PaymentCompletionListener {
    /**
     * On payment completed
     */
    override fun onCompleted(success: Boolean, handlerError: AppError?, order: Order?) {
        // Runs for both outcomes, before anything else.
        fragment.dismissProgressDialog()
        // The stashed bag is merged back whether or not payment succeeded, with the success flag
        // passed on.
        Order(null).mergeStashedBag(null, success)
        if (!success) {
            // User was not able to pay via Google Pay
            handlerError?.let {
                AlertController.getInstance()
                        .showAlert(fragment.activity, it.localizedMessage, null)
                Logger.e(ProductFragment.TAG, "Could not present Google Pay - error: ${it.localizedMessage}")
            }
        } else {
            // User successfully completed payment via Google Pay
            Prefs.getInstance().setGooglePayDefaultPaymentMethod(true)

            val route = Route("/checkout_confirmation", null)
            // A null order gives a null uid; the route is still handled.
            route.order = order?.uid

            Controller.getInstance().handleRoute(route)
        }
    }
}
