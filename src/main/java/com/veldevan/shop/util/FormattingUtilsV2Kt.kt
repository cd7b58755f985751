package com.veldevan.shop.util

import android.os.Build

import com.veldevan.shop.model.Config

import java.util.Currency
import java.util.Locale

/*
 * sdkRange31To32 status constant.
 */
private val sdkRange31To32 = Build.VERSION.SDK_INT in 31..32

/**
 * Returns whether the device runs Android SDK 31 or 32.
 */
fun isSdkRange31To32(): Boolean {
    // The SDK range is read once, when this file's class is initialized.
    return sdkRange31To32
}

/**
 * Returns the symbol of the given currency, for the given locale if one is passed.
 *
 * @param currency The currency used to determine the symbol returned.
 * @param locale The locale used to determine the symbol returned.
 */
fun getCurrencySymbol(currency: Currency?, locale: Locale?): String? {
    // The locale-specific symbol is tried first. A null locale or null result falls back to the
    // default-locale symbol.
    val symbol = locale?.let { currency?.getSymbol(it) } ?: currency?.symbol

    if (symbol == null) {
        return null
    }

    // On SDK 31 and 32 only the part before the first non-breaking space is used.
    return if (sdkRange31To32) {
        // A symbol with no non-breaking space is returned whole.
        symbol.split("\u00A0")[0]
    } else {
        symbol
    }
}

/*
 * Returns the last four characters prefixed with eleven X's, or null if the value is missing or shorter than four.
 */
fun maskLastFour(value: String?): String? {
    if (value == null || value.length < 4) {
        return null
    }

    // The result is always 15 characters; for example, "123456789" gives "XXXXXXXXXXX6789".
    val suffix = value.substring(value.length - 4)

    val xString = "XXXXXXXXXXX"
    val rightSideOfXString = xString.plus(suffix)

    return rightSideOfXString
}

/**
 * Obfuscates credit card numbers using different formats.
 * @param value The card number to obfuscate.
 * @param type Specifies the format for the obfuscation.
 * @param compact Specifies whether to use the compact asterisk form.
 */
fun obfuscateCardNumber(
    value: String?,
    type: CardObfuscationType = CardObfuscationType.CREDIT_CARD,
    compact: Boolean = false,
): String? {
    if (value == null) {
        return null
    }

    // Detect invalid input limits.
    if (value.length < 4) {
        return null
    }
    // Any string of four or more characters is accepted, whether or not it is digits.
    val last4 = value.substring(value.length - 4)

    var generatedString: String? = last4

    when (type) {
        (CardObfuscationType.CREDIT_CARD) -> {
            // The compact form is always asterisks followed by the last four, whatever the config
            // says.
            generatedString = if (compact) {
                "************$last4"
            } else {
                // In the full form, the dot glyph depends on isCheckoutAcceleratorEnabled: bullets
                // when it is on, dot operators when it is off.
                if (Config.instance.isCheckoutAcceleratorEnabled) {
                    "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 $last4"
                } else {
                    "\u22C5\u22C5\u22C5\u22C5 \u22C5\u22C5\u22C5\u22C5 \u22C5\u22C5\u22C5\u22C5 $last4"
                }
            }
        }

        (CardObfuscationType.SUFFIX) -> {
            // SUFFIX returns the last four characters with no mask.
            generatedString = last4
        }

        CardObfuscationType.SHORT -> {
            generatedString = if (compact) {
                "****$last4"
            } else {
                if (Config.instance.isCheckoutAcceleratorEnabled) {
                    "\u2022\u2022\u2022\u2022 $last4"
                } else {
                    "\u22C5\u22C5\u22C5\u22C5 $last4"
                }
            }
        }
    }

    return generatedString

}
