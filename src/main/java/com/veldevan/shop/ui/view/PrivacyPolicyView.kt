/*
 * Shows up to three legal link sections: privacy policy, CCPA and do-not-sell personal
 * information. initView runs from every constructor: it reads three boolean XML attributes,
 * inflates the binding into this view and shows or hides each section. A section appears only when
 * its attribute allows it and the Config flag for it is on; do-not-sell also needs the selected
 * region to be the US. Tapping a link opens its route as a modal through TextUtils2.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.gateway.TextUtils2
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.databinding.PrivacyPolicyBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Region
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show
import java.util.Locale

class PrivacyPolicyView : FrameLayout {

    /**
     * With no attributes, all three flags default to true, so Config and the region alone decide
     * which sections show.
     */
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int)
            : super(context, attrs, attributeSetId) {
        initView(context, attrs, attributeSetId)
    }

    /**
     * No constructor passes defStyleRes, so it is always 0.
     */
    private fun initView(
        context: Context,
        attrs: AttributeSet? = null,
        attributeSetId: Int = 0,
        defStyleRes: Int = 0
    ) {

        // Read attributes from the xml
        val typedArray =
            this.context.obtainStyledAttributes(
                attrs,
                R.styleable.PrivacyPolicyView,
                attributeSetId,
                defStyleRes
            )
        val shouldShowPrivacyPolicy = typedArray.getBoolean(R.styleable.PrivacyPolicyView_showPrivacy, true)
        val shouldShowCCPAPolicy = typedArray.getBoolean(R.styleable.PrivacyPolicyView_showCcpa, true)
        val shouldShowDoNotSellPolicy = typedArray.getBoolean(R.styleable.PrivacyPolicyView_showDoNotSell, true)
        // The typed array is recycled right after the last read and must not be touched
        // afterwards.
        typedArray.recycle()

        // Binding
        val bindings =
            PrivacyPolicyBinding.inflate(LayoutInflater.from(context), this, /*attachToRoot*/ true)

        // Strings come from the Controller instance's resources, not from this view's context.
        val resources = Controller.getInstance().resources

        if (shouldShowPrivacyPolicy) {
            if (Config.instance.isPrivacyPolicyRequired) {
                bindings.linkText.apply {
                    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    setOnClickListener { onPrivacyPolicyClick(this@PrivacyPolicyView, it) }
                }
                val date = Config.instance.lastUpdatedPrivacyPolicy
                // With no date, actionText keeps whatever text the layout gave it.
                if (date != null) {
                    bindings.actionText.text = resources.getString(R.string.privacy_policy_last_updated, date)
                }
                bindings.privacyPolicy.show()
            } else {
                bindings.privacyPolicy.hide()
            }
        } else {
            bindings.privacyPolicy.hide()
        }

        // The CCPA section repeats the privacy block's pattern with its own Config flag, date and
        // views.
        if (shouldShowCCPAPolicy) {
            if (Config.instance.isCCPAPrivacyPolicyRequired) {
                bindings.bodyText.apply {
                    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    setOnClickListener { onCcpaPolicyClick(this@PrivacyPolicyView, it) }
                }
                val date = Config.instance.lastUpdatedCCPAPrivacyPolicy
                if (date != null) {
                    bindings.titleText.text = resources.getString(R.string.privacy_policy_last_updated, date)
                }
                bindings.ccpa.show()
            } else {
                bindings.ccpa.hide()
            }
        } else {
            bindings.ccpa.hide()
        }

        // The do-not-sell section has no date line; it needs only the attribute and the region
        // check.
        if (shouldShowDoNotSellPolicy && isDoNotSellEnabled()) {
            bindings.footerText.apply {
                paintFlags = bindings.linkText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setOnClickListener { onDoNotSellClick(this@PrivacyPolicyView, it) }
            }

            bindings.doNotSellPersonalInfoContainer.show()
        } else {
            bindings.doNotSellPersonalInfoContainer.hide()
        }
    }

    companion object {
        /**
         * Lives in the companion so it can be called without a view; it is true only when the
         * Config flag is on and the selected region's country code equals "US", so a missing
         * region gives false.
         */
        fun isDoNotSellEnabled(): Boolean {
            return Config.instance.isLegalDoNotSellPersonalInfoEnabled &&
                    Region().selectedRegion?.countryCode == Locale.US.country
        }

        private fun onPrivacyPolicyClick(policyView: PrivacyPolicyView, view: View) {
            // The privacy and CCPA links open the same route; this view is wrapped in a
            // CallingContext, and the route is passed as both arguments to handleAsModal.
            val route = Route("/privacy_policy", CallingContext(policyView))
            TextUtils2.handleAsModal(route, route)
        }

        private fun onCcpaPolicyClick(policyView: PrivacyPolicyView, view: View) {
            val route = Route("/privacy_policy", CallingContext(policyView))
            TextUtils2.handleAsModal(route, route)
        }

        private fun onDoNotSellClick(policyView: PrivacyPolicyView, view: View) {
            // Do-not-sell opens its own route, built the same way as the other two.
            val route = Route("/legal_do_not_sell_personal_info_policy", CallingContext(policyView))
            TextUtils2.handleAsModal(route, route)
        }
    }
}
