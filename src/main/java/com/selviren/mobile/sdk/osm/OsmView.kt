/*
 * Shows on-site messaging content as a horizontal row: a logo image on the left and a text block
 * on the right. Nothing meaningful appears until bindViewModel receives an OsmController. That
 * call hides both children when the controller has no placement config or content. Otherwise it
 * sets the background and logo, then builds one spannable text of up to three newline-joined
 * parts: main text with a logo word, the action links, and the legal text. Colours and typefaces
 * come from resolveTheme, and link taps go back to the controller through openUrl.
 */
package com.selviren.mobile.sdk.osm

import android.content.Context
import android.content.res.Configuration
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.selviren.mobile.R
import com.selviren.mobile.sdk.api.osm.KlarnaOSMTheme
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.ui.style.CustomTypefaceSpan

internal class OsmView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    parentComponent: SdkComponent
) : LinearLayout(context, null, defStyleAttr), SdkComponent {

    private val logoView: AppCompatImageView

    private val textView: TextView

    /**
     * Stays null until bindViewModel runs; until then resolveTheme falls back to LIGHT, and a link
     * tap only logs a failure.
     */
    private var viewModel: OsmController? = null

    override var parentComponent: SdkComponent? by WeakDelegate<SdkComponent?>(parentComponent)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        logoView = AppCompatImageView(context).apply {
            id = R.id.klarna_osm_logo
            scaleType = ImageView.ScaleType.FIT_CENTER
            minimumHeight = context.resources.getDimensionPixelSize(R.dimen.klarna_osm_logo_min_height)
        }

        textView = TextView(context).apply {
            id = R.id.klarna_osm_text
        }

        // A newly created layout has no children, so both checks pass here; they only guard
        // against adding the same child twice.
        if (indexOfChild(logoView) == -1) {
            // The logo gets a fixed width and an end margin from resources, while the text view is
            // given MATCH_PARENT width next to it.
            val logoWidth = context.resources.getDimensionPixelSize(R.dimen.klarna_osm_logo_width)
            val layoutParams = LayoutParams(logoWidth, LayoutParams.WRAP_CONTENT).apply {
                marginEnd = context.resources.getDimensionPixelSize(R.dimen.klarna_osm_logo_text_margin)
            }
            addView(logoView, layoutParams)
        }

        if (indexOfChild(textView) == -1) {
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            addView(textView, layoutParams)
        }
    }

    /**
     * Rebuilds all text on every call, and sets each child's visibility again, so a later bind
     * with content undoes an earlier hideChildren.
     */
    fun bindViewModel(osmViewModel: OsmController) {
        this.viewModel = osmViewModel

        val config = osmViewModel.placementConfig
        // A missing config or content hides both children and leaves the background colour as it
        // was.
        if (config == null) {
            this.hideChildren()
            return
        }

        val content = config.content
        if (content == null) {
            this.hideChildren()
            return
        }

        val theme = this.resolveTheme()
        setBackgroundColor(theme.getBackgroundColor(context))

        // The logo shows only when the content carries a badge; otherwise it is GONE and the text
        // takes its place.
        if (content.klarnaBadge != null) {
            getLogoView().visibility = View.VISIBLE
            getLogoView().setImageResource(R.drawable.ic_osm_klarna_gradient)
        } else {
            getLogoView().visibility = View.GONE
        }

        // Message
        val spannableString = SpannableStringBuilder()

        // Message - Line 1
        val spannableString1 = SpannableStringBuilder()

        // Message - Line 1 - Main
        val textMain = content.textMain
        if (textMain?.value.isNullOrBlank().not()) {
            val spannableStringMessage = SpannableString(textMain?.value)
            spannableString1.append(spannableStringMessage)
        }

        // Message - Line 1 - Klarna logo
        val klarnaLogo = content.klarnaLogo
        // The logo word uses the primary typeface at 16sp, larger than the 14sp body set below; a
        // space is added only when main text precedes it.
        if (klarnaLogo != null) {
            val spannableStringKlarnaLogo = SpannableString("Klarna.")
            val theme = resolveTheme()
            val typeface = theme.loadPrimaryTypeface(context)
            val typefaceSpan = CustomTypefaceSpan(typeface).apply {
                setTextSize(context, TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            spannableStringKlarnaLogo.setSpan(typefaceSpan, 0, spannableStringKlarnaLogo.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (spannableString1.isNotEmpty()) {
                spannableString1.append(" ")
            }
            spannableString1.append(spannableStringKlarnaLogo)
        }

        // Message - Line 1 - Done
        spannableString.append(spannableString1)

        // Message - Line 2
        val spannableString2 = SpannableStringBuilder()

        // Message - Line 2 - Learn more
        val learnMoreAction = content.actionLearnMore
        // An action is shown only when both its label and url are non-blank, and these checks back
        // the !! below.
        if (learnMoreAction != null) {
            val learnMoreActionLabel = learnMoreAction.label
            val learnMoreActionUrl = learnMoreAction.url
            if (learnMoreActionLabel.isNullOrBlank().not() &&
                learnMoreActionUrl.isNullOrBlank().not()
            ) {
                val linkSpan = this.createLink(learnMoreActionLabel!!, learnMoreActionUrl!!)
                spannableString2.append(linkSpan)
            }
        }

        // Message - Line 2 - Prequalify
        val prequalifyAction = content.actionPrequalify
        if (prequalifyAction != null) {
            val prequalifyActionLabel = prequalifyAction.label
            val prequalifyActionUrl = prequalifyAction.url
            if (prequalifyActionLabel.isNullOrBlank().not() &&
                prequalifyActionUrl.isNullOrBlank().not()
            ) {
                val linkSpan = this.createLink(prequalifyActionLabel!!, prequalifyActionUrl!!)
                // A space separates the two links only when the learn-more link was added first.
                if (spannableString2.isNotEmpty()) {
                    spannableString2.append(" ")
                }
                spannableString2.append(linkSpan)
            }
        }

        // Message - Line 2 - Done
        if (spannableString.isNotEmpty() && spannableString2.isNotEmpty()) {
            spannableString.append("\n")
            spannableString.append(spannableString2)
        }

        // Disclaimer
        val spannableString3 = SpannableStringBuilder()

        // Disclaimer - Legal
        val legalText = content.textLegal
        // The legal text starts a new line only when something comes before it, so the text never
        // begins with a newline.
        if (legalText?.value.isNullOrBlank().not()) {
            spannableString3.append(legalText?.value)
        }

        // Disclaimer - Done
        if (spannableString3.isNotEmpty()) {
            if (spannableString.isNotEmpty()) {
                spannableString.append("\n")
            }
            spannableString.append(spannableString3)
        }

        // LinkMovementMethod is what lets ClickableSpan taps reach onClick. Setting the link
        // colour to the text colour leaves links visually marked only by the underline that
        // ClickableSpan draws by default.
        getTextView().apply {
            val secondaryTypeface = resolveTheme().loadSecondaryTypeface(context)
            typeface = secondaryTypeface
            val textColor = resolveTheme().getForegroundColor(context)
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            textAlignment = TextView.TEXT_ALIGNMENT_TEXT_START
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(textColor)
            text = spannableString
            // When all parts are empty, the text view is hidden, while the logo may still be
            // shown.
            visibility = if (getText().isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Wraps the whole label in one ClickableSpan. The secondary typeface is resolved once here, so
     * a later theme change does not restyle links already built.
     */
    private fun createLink(label: String, url: String): SpannableString {
        val linkSpan = SpannableString(label)
        val theme = this@OsmView.resolveTheme()
        val typeface = theme.loadSecondaryTypeface(context)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) = openUrl(url)
            override fun updateDrawState(ds: TextPaint) {
                // super sets the link colour and underline first; only the typeface is overridden
                // after it.
                super.updateDrawState(ds)
                ds.typeface = typeface
            }
        }
        linkSpan.setSpan(clickableSpan, 0, linkSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return linkSpan
    }

    private fun getLogoView(): AppCompatImageView {
        return logoView
    }

    private fun getTextView(): TextView {
        return textView
    }

    /**
     * Marks every child GONE but does not remove it, so a later bind can show the children again.
     */
    private fun hideChildren() {
        for (i in 0 until childCount) {
            getChildAt(i).visibility = View.GONE
        }
    }

    /**
     * Neither failure case throws: each one logs to the console and sends an osmFailedToOpenUrl
     * event through ComponentAccessor.
     */
    private fun openUrl(url: String?) {
        if (url == null) {
            val message = "placement parameters can not be null"
            Log.e(OSM_LOG_TAG, message)
            ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "osmFailedToOpenUrl", "OSM tried to open a url which was null."))
            return
        }

        viewModel?.let {
            it.openUrl(url)
        } ?: run {
            val message = "OSMViewModel can not be null"
            Log.e(OSM_LOG_TAG, message)
            ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "osmFailedToOpenUrl", "OSM tried to open a url but the OSMViewModel was null."))
        }
    }

    /**
     * Returns LIGHT when the controller, its state or its theme is missing. Example for automatic:
     * uiMode masked with UI_MODE_NIGHT_MASK equal to UI_MODE_NIGHT_YES gives DARK, while NIGHT_NO
     * or UNDEFINED gives LIGHT.
     */
    private fun resolveTheme(): OsmTheme {
        val theme = viewModel?.osmState?.theme
        return when (theme) {
            KlarnaOSMTheme.light -> OsmTheme.LIGHT
            KlarnaOSMTheme.dark -> OsmTheme.DARK
            KlarnaOSMTheme.automatic -> {
                val isNightMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                        Configuration.UI_MODE_NIGHT_YES
                when (isNightMode) {
                    true -> OsmTheme.DARK
                    false -> OsmTheme.LIGHT
                }
            }
            null -> OsmTheme.LIGHT
        }
    }

    companion object {
        private const val OSM_LOG_TAG = "KlarnaOSM"
    }
}
