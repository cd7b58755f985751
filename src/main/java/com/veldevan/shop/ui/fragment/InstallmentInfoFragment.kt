/*
 * Shows installment payment information, filling labels from Config and choosing copy and buttons
 * by which installment vendors are enabled. The route's page title is captured in onCreate and, if
 * not blank, shown as a message once the view exists. When Klarna is enabled without Afterpay, the
 * three labels switch to Klarna wording. Each link button opens its URL as a modal web page route
 * through the Controller. The Afterpay button is hidden and disabled unless its URL is present and
 * Afterpay is enabled.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.FragmentInstallmentInfoBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.InstallmentChecker
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.isInstallmentEnabled
import com.veldevan.shop.util.show

class InstallmentInfoFragment : BaseFragment() {

    private var _binding: FragmentInstallmentInfoBinding? = null
    /**
     * Empty until onCreate copies the route's page title, and stays empty when there is no route
     * or title.
     */
    private var routeUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        routeUrl = route?.pageTitle ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentInstallmentInfoBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    override fun onDestroy() {
        _binding = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val url = routeUrl

        if (url.isNotBlank()) {
            showMessage(url)
        }

        _binding!!.amountLabel.text = Config.instance.payLaterTermsAndConditionsStatement
        // Each label's content description is copied from its text so screen readers announce the
        // same words, which is why it is repeated after every text change.
        _binding!!.amountLabel.contentDescription = _binding!!.amountLabel.text

        val afterpayVendor = InstallmentChecker.Vendor.AFTERPAY

        // Example: with Klarna on and Afterpay off, the Klarna strings replace the config
        // statement; with both on, the config statement stays.
        if (InstallmentChecker.Vendor.KLARNA.isInstallmentEnabled() && !afterpayVendor.isInstallmentEnabled()) {
            _binding!!.termLabel.text = getString(R.string.shop_installment_info_model_title_klarna)
            _binding!!.termLabel.contentDescription = _binding!!.termLabel.text
            _binding!!.feeLabel.text = getString(R.string.shop_installment_info_model_subtitle_klarna)
            _binding!!.feeLabel.contentDescription = _binding!!.feeLabel.text
            _binding!!.amountLabel.text = getString(R.string.shop_installment_approval_simple)
            _binding!!.amountLabel.contentDescription = _binding!!.amountLabel.text
        }

        val afterpayAboutUrl = Config.instance.afterpayAboutUrl;

        if (afterpayAboutUrl != null && afterpayAboutUrl.isNotBlank() && afterpayVendor.isInstallmentEnabled()) {
            _binding!!.btAfterpay.show()
            _binding!!.btAfterpay.setOnClickListener {
                val route = Route("/web_page", CallingContext(it))
                // The closure captures the URL read when the view was created, so later config
                // changes do not affect this click.
                route.targetUrl = afterpayAboutUrl
                route.enableModal()
                route.screenTitle = context!!.getString(R.string.shop_globals_nav_bar_title_afterpay)
                Controller.getInstance().handleRoute(route)
            }
        } else {
            _binding!!.btAfterpay.hide()
            _binding!!.btAfterpay.isEnabled = false
        }

        val klarnaTermsConditionsUrl = Config.instance.klarnaTermsConditionsUrl()
        // Unlike Afterpay, no vendor check applies here, and a missing or blank URL leaves the
        // button as the layout defines it.
        if (klarnaTermsConditionsUrl != null && klarnaTermsConditionsUrl.isNotBlank()) {
            _binding!!.btKlarna.show()
            _binding!!.btKlarna.setOnClickListener {
                val route = Route("/web_page", CallingContext(it))
                route.targetUrl = klarnaTermsConditionsUrl
                route.enableModal()
                route.screenTitle = context!!.getString(R.string.shop_home_entry_legal_terms_and_conditions)
                Controller.getInstance().handleRoute(route)
            }
        }
    }

    override fun getPageName(): String {
        return TAG
    }

    companion object {
        private val TAG: String = InstallmentInfoFragment::class.java.simpleName
    }
}
