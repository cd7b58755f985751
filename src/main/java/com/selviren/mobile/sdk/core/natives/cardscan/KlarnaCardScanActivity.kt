/*
 * Customizes an inherited card scan screen: it moves and hides parts of the inherited layout, puts
 * a custom overlay in place of the card view, and shows instruction text that moves through hold,
 * scanning and success states. Texts come from the config asset for the device locale, with string
 * resources as the fallback, and their placeholders are filled in by regex. The overrides w and p
 * drive the scanning and success states, and p finishes with its arguments as result extras after
 * a short delay. Failures in the UI and text steps are caught, logged and sent as analytics events
 * through the manager created in onCreate.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.os.ConfigurationCompat
import com.getbouncer.cardscan.base.ScanActivityImpl
import com.getbouncer.cardscan.base.f
import com.getbouncer.cardscan.base.h
import com.selviren.mobile.R
import com.selviren.mobile.sdk.analytics.AnalyticsContext
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.event.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.base.analytics.util.LocaleFormatter
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.logging.KlarnaLogger as SdkLogger
import com.selviren.mobile.sdk.a.params.codec.DensityUtils
import java.util.Locale

open class KlarnaCardScanActivity : ScanActivityImpl() {

    companion object {
        /**
         * This result code is set when the user leaves through the camera access dialog; no data
         * intent is attached.
         */
        const val RESULT_CODE_CANCELED = 51000
    }

    private lateinit var analyticsHandler: AnalyticsManager

    /**
     * These are keys into the config text objects; the same key names are tried as string resource
     * names when the config has no value for them.
     */
    private var holdInstructionKey = "paymentView.card.instructions.hold"
    private var scanningInstructionKey = "paymentView.card.instructions.scanning"
    private var successInstructionKey = "paymentView.card.instructions.success"
    private var accessTitleKey = "paymentView.card.access.title"
    private var accessDescriptionKey = "paymentView.card.access.description"
    private var accessActionKey = "paymentView.card.access.action"

    /**
     * The state starts at HOLD; each show method sets its new state before touching views, so a
     * failure partway through still blocks a second attempt at that state.
     */
    private var scanState: CARD_SCAN_STATE = CARD_SCAN_STATE.HOLD
    /**
     * Milliseconds that the success text stays visible before the activity finishes.
     */
    private val successDelayMillis = 700
    /**
     * Stays -1 until showScanningState creates the spinner; until then findViewById finds nothing,
     * and showSuccessState skips hiding it.
     */
    private var scanningViewId = -1

    private enum class CARD_SCAN_STATE {
        HOLD,
        SCANNING,
        SUCCESS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The session id may be absent, in which case null goes into the analytics context.
        val sessionId: String? = intent.getStringExtra(CardScanningConstants.SESSION_ID_KEY)
        val analyticsContext = AnalyticsContext.create(null, sessionId)
        // This must be assigned before setupCardScanningView runs, because that method's failure
        // path calls reportError, which reads this lateinit field.
        analyticsHandler = AnalyticsManager(null, analyticsContext)

        setupCardScanningView()
    }

    // Dynamically changing the Scan Activity UI from the base library
    private fun setupCardScanningView() {
        // All steps share one runCatching, so a missing view or a failed cast stops the remaining
        // steps and leaves the layout partly changed; the error is then reported and logged.
        runCatching {
            // Adjust the torch button
            val scanActivityLayout = findViewById<View>(R.id.torch_button).parent as ConstraintLayout
            val torchButtonLayoutConstraintSet = ConstraintSet()
            torchButtonLayoutConstraintSet.clone(scanActivityLayout)
            val torchButton = findViewById<Button>(R.id.torch_button)
            val torchButtonLayoutParams = torchButton.layoutParams as ConstraintLayout.LayoutParams
            // Pins the button to the parent's end edge and clears its start link, which moves it
            // to the end side.
            torchButtonLayoutConstraintSet.connect(torchButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0)
            torchButtonLayoutConstraintSet.clear(torchButton.id, ConstraintSet.START)
            torchButtonLayoutConstraintSet.applyTo(scanActivityLayout)
            torchButtonLayoutParams.marginEnd = DensityUtils.dpToPx(20)
            torchButtonLayoutParams.marginStart = 0
            // At density 2.0, the 20 dp top margin becomes 40 px.
            torchButtonLayoutParams.setMargins(0, DensityUtils.dpToPx(20), 0, 0)
            torchButton.layoutParams = torchButtonLayoutParams

            // Adjust the scan camera
            val scanCamera = findViewById<View>(R.id.surface_container)
            val scanCameraLayoutParams = scanCamera.layoutParams as ConstraintLayout.LayoutParams
            scanCameraLayoutParams.setMarginEnd(DensityUtils.dpToPx(28))
            scanCameraLayoutParams.setMarginStart(DensityUtils.dpToPx(28))
            scanCamera.layoutParams = scanCameraLayoutParams

            // Hide the scan camera container and the logo
            findViewById<View>(R.id.surface_container).visibility = View.INVISIBLE
            findViewById<View>(R.id.layoutLogo).visibility = View.INVISIBLE

            // Adding text above camera
            val cameraTextView = findViewById<TextView>(R.id.manual_scan_button)
            val topTextViewLayoutParams = cameraTextView.layoutParams as ConstraintLayout.LayoutParams
            topTextViewLayoutParams.setMargins(topTextViewLayoutParams.leftMargin, DensityUtils.dpToPx(28), topTextViewLayoutParams.rightMargin, topTextViewLayoutParams.bottomMargin)
            cameraTextView.layoutParams = topTextViewLayoutParams
            cameraTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
            // If getLocalizedText returns null, the view is left empty.
            cameraTextView.text = getLocalizedText(holdInstructionKey)

            findViewById<View>(R.id.debug_text).visibility = View.GONE

            // Replace the card overlay with a custom one
            val oldView: View = findViewById(R.id.card_scan_view)
            val customView: View = KlarnaCardScanOverlay(this, null)
            // Copying the id and layout params keeps every constraint that pointed at the old
            // overlay valid for the new one.
            customView.id = oldView.id
            customView.layoutParams = oldView.layoutParams

            (oldView.parent as ViewGroup).run {
                removeView(oldView)
                // addView appends the overlay as the last child, so it draws over the views added
                // before it.
                addView(customView)
            }
            // Bring the top text to the front so that it's not blocked by newly added view
            findViewById<View>(R.id.manual_scan_button).bringToFront()

        }.onFailure { error ->
            val errorMessage = "Error setting up the card scanning view. " + "Error: ${error.message}"
            reportError(ComponentAccessor.createErrorEvent(null, "failedToSetupCardScanningView", errorMessage))
            SdkLogger.log(this, errorMessage)
        }
    }

    /**
     * Returns the text for key in the current locale, or null when neither source has the text or
     * any step throws.
     */
    private fun getLocalizedText(key: String, vararg replacements: String): String? {
        return runCatching {
            // Gets the phrases from the config file depending on the user's language
            val configManager = ConfigManager.getOrCreateInstance(null)
            val configFile = configManager.loadAssetData()
            val textItem = configFile?.readTextObject(key)
            var value: String? = if (textItem != null) {
                val configuration = resources?.configuration
                val localeString = if (configuration != null) {
                    // Uses the first locale of the resource configuration, formatted by
                    // LocaleFormatter; a null locale passes null on to readLocalizationValue.
                    ConfigurationCompat.getLocales(configuration).get(0)?.toString()?.let { LocaleFormatter.formatLocale(it) }
                } else {
                    LocaleFormatter.formatLocale(Locale.getDefault().toString())
                }
                textItem.readLocalizationValue(localeString)
            } else {
                null
            }

            if (value.isNullOrEmpty()) {
                // Fall back to the string resources
                value = runCatching { getString(resources.getIdentifier(key, "string", packageName)) }.getOrNull()
                if (value.isNullOrEmpty()) {
                    // runCatching is inline, so this return leaves getLocalizedText itself with
                    // null and skips placeholder handling.
                    return null
                }
            }

            val placeholders = getTextPlaceholders(key)

            // Placeholder i is treated as a regex and replaced by replacement i. The placeholders
            // list must have at least as many entries as replacements; otherwise the index error
            // sends the whole call to getOrElse. For example, "Found %s" with placeholder "%s" and
            // replacement "Card" gives "Found Card".
            if (placeholders != null && placeholders.size > 0 && replacements.isNotEmpty()) {
                for (i in replacements.indices) {
                    value = value!!.replace(Regex(placeholders[i]), replacements[i])
                }
            }
            value
        }.getOrElse { error ->
            val errorMessage = "Error getting the text value in card scanning. " + "Error: ${error.message}"
            // Every failure path in this class reports under the same event name, so only the
            // message text tells them apart.
            reportError(ComponentAccessor.createErrorEvent(null, "failedToSetupCardScanningView", errorMessage))
            SdkLogger.log(this, errorMessage)
            null
        }
    }

    /**
     * Reloads the config asset and returns the text object's placeholder list; it returns null
     * when the config or the object is missing, or when loading throws.
     */
    private fun getTextPlaceholders(key: String): ArrayList<String>? {
        return runCatching {
            val configManager = ConfigManager.getOrCreateInstance(null)
            val configFile = configManager.loadAssetData()

            configFile?.readTextObject(key)?.placeholders

        }.getOrElse { error ->
            val errorMessage = "Error reading the text placeholder from config file in card scanning. " + "Error: ${error.message}"
            reportError(ComponentAccessor.createErrorEvent(null, "failedToSetupCardScanningView", errorMessage))
            SdkLogger.log(this, errorMessage)
            null
        }
    }

    /**
     * Depends on analyticsHandler, so it must not run before onCreate assigns that field.
     */
    private fun reportError(builder: AnalyticsEvent.Builder) {
        analyticsHandler.logEvent(builder)
    }

    /**
     * Click handler for the dialog button; its arguments are unused, and the activity returns
     * RESULT_CODE_CANCELED without data.
     */
    private fun finishWithCancel(dialog: DialogInterface, which: Int) {
        setResult(RESULT_CODE_CANCELED)
        finish()
    }

    /**
     * Sends RESULT_OK with the three values as string extras under fixed names; any of them may be
     * null.
     */
    private fun finishWithResult(number: String?, expiryMonth: String?, expiryYear: String?) {
        val resultIntent = Intent().apply {
            putExtra("cardNumber", number)
            putExtra("expiryMonth", expiryMonth)
            putExtra("expiryYear", expiryYear)
        }
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Runs once on entering SCANNING: it switches the text to the scanning message and adds an
     * animated icon to the left of it.
     */
    private fun showScanningState() {
        runCatching {
            if (scanState != CARD_SCAN_STATE.SCANNING) {
                scanState = CARD_SCAN_STATE.SCANNING
                val scanActivityLayout = findViewById<View>(R.id.torch_button).parent as ConstraintLayout
                val cameraTextView = findViewById<TextView>(R.id.manual_scan_button)
                cameraTextView.text = getLocalizedText(scanningInstructionKey)
                // A wrap-content width lets the packed chain below keep the icon and the text
                // together instead of the text filling the row.
                cameraTextView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT

                // Place the spinning icon to the left of the text
                val successCardConstraintSet = ConstraintSet()

                val successImageCheckView = AppCompatImageView(this)
                successImageCheckView.id = View.generateViewId()
                // The id is saved so that showSuccessState can find this icon, stop it and hide
                // it.
                scanningViewId = successImageCheckView.id
                scanActivityLayout.addView(successImageCheckView)
                successCardConstraintSet.clone(scanActivityLayout)
                successImageCheckView.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_rotating_border))
                val anim = successImageCheckView.drawable
                if (anim is Animatable) anim.start()

                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.TOP, cameraTextView.id, ConstraintSet.TOP)
                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.BOTTOM, cameraTextView.id, ConstraintSet.BOTTOM)
                // Linking icon end to text start, icon start to parent start, and text start back
                // to icon end forms a horizontal chain; CHAIN_PACKED keeps the icon and the text
                // side by side as one group.
                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.END, cameraTextView.id, ConstraintSet.START)
                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                successCardConstraintSet.setHorizontalChainStyle(successImageCheckView.id, ConstraintSet.CHAIN_PACKED)

                successCardConstraintSet.connect(cameraTextView.id, ConstraintSet.START, successImageCheckView.id, ConstraintSet.END)
                successCardConstraintSet.applyTo(scanActivityLayout)

            }
        }.onFailure { error ->
            val errorMessage = "Error showing the scanning state in card scanning. " + "Error: ${error.message}"
            reportError(ComponentAccessor.createErrorEvent(null, "failedToSetupCardScanningView", errorMessage))
            SdkLogger.log(this, errorMessage)
        }
    }

    /**
     * Repeated calls while the state is already SCANNING do nothing, because showScanningState
     * checks the state first.
     */
    override fun w(topEdge: Long) {
        showScanningState()
    }

    /**
     * Hides the spinner if one exists, then shows the success text and a drawable picked from the
     * card number, in the same chained position.
     */
    private fun showSuccessState(cardNumber: String?) {
        runCatching {
            if (scanState != CARD_SCAN_STATE.SUCCESS) {
                scanState = CARD_SCAN_STATE.SUCCESS

                // Hide the spinning icon
                val spinningView = findViewById<ImageView>(scanningViewId)
                if (spinningView != null) {
                    val anim = spinningView.drawable
                    if (anim is Animatable) anim.stop()
                    spinningView.visibility = View.GONE
                }

                val scanActivityLayout = findViewById<View>(R.id.torch_button).parent as ConstraintLayout
                val cameraTextView = findViewById<TextView>(R.id.manual_scan_button)
                val creditCardNetwork = h.d(cardNumber)
                // The label stays "Card" when the value from h.d equals f.UNKNOWN; otherwise it
                // comes from a() on that value. Either way, it fills the success text's first
                // placeholder.
                var localizedCreditCardNetwork = "Card"
                if (creditCardNetwork != f.UNKNOWN) {
                    localizedCreditCardNetwork = creditCardNetwork.a()
                }

                cameraTextView.text = getLocalizedText(successInstructionKey, localizedCreditCardNetwork)

                cameraTextView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT

                // Place the card network icon to the left of the text
                val successCardConstraintSet = ConstraintSet()

                val successImageCheckView = AppCompatImageView(this)
                successImageCheckView.id = View.generateViewId()

                // This icon takes the spinner's place in the chain; the spinner is GONE, and the
                // constraints below reconnect the text's start to this icon.
                scanActivityLayout.addView(successImageCheckView)
                successCardConstraintSet.clone(scanActivityLayout)
                successImageCheckView.setImageDrawable(AppCompatResources.getDrawable(this, h.c(h.d(cardNumber))))

                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.TOP, cameraTextView.id, ConstraintSet.TOP)
                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.BOTTOM, cameraTextView.id, ConstraintSet.BOTTOM)
                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.END, cameraTextView.id, ConstraintSet.START)
                successCardConstraintSet.connect(successImageCheckView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                successCardConstraintSet.setHorizontalChainStyle(successImageCheckView.id, ConstraintSet.CHAIN_PACKED)

                successCardConstraintSet.connect(cameraTextView.id, ConstraintSet.START, successImageCheckView.id, ConstraintSet.END)
                successCardConstraintSet.applyTo(scanActivityLayout)
            }
        }.onFailure { error ->
            val errorMessage = "Error showing the successful state in card scanning. " + "Error: ${error.message}"
            reportError(ComponentAccessor.createErrorEvent(null, "failedToSetupCardScanningView", errorMessage))
            SdkLogger.log(this, errorMessage)
        }
    }

    /**
     * Shows the success state at once, then finishes after successDelayMillis on the calling
     * thread's looper, so the result is sent 700 ms later.
     */
    override fun p(pan: String?, expiry: String?, name: String?) {
        showSuccessState(pan)
        Handler(Looper.myLooper()).postDelayed({
            finishWithResult(pan, expiry, name)
        }, successDelayMillis.toLong())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        runCatching {
            // Only the first grant result is checked. An empty grantResults throws here; the error
            // is caught and reported, and neither flag is set nor the dialog shown.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                D = true
            } else {
                // The denied branch sets the inherited flag w and shows a dialog whose single
                // button finishes with RESULT_CODE_CANCELED.
                w = true

                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setMessage(getLocalizedText(accessDescriptionKey)).setTitle(getLocalizedText(accessTitleKey))

                builder.setPositiveButton(getLocalizedText(accessActionKey)) { dialog: DialogInterface, which: Int ->
                    finishWithCancel(dialog, which)
                }

                val dialog: AlertDialog = builder.create()
                dialog.setCanceledOnTouchOutside(false)
                // Neither an outside touch nor the back key closes the dialog, so its button is
                // the only way out.
                dialog.setCancelable(false)
                dialog.show()
            }
        }.onFailure { error ->
            val errorMessage = "Error processing the camera permission result in card scanning. " + "Error: ${error.message}"
            reportError(ComponentAccessor.createErrorEvent(null, "failedToSetupCardScanningView", errorMessage))
            SdkLogger.log(this, errorMessage)
        }
    }

}
