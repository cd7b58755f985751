package com.veldevan.shop.util

import android.telephony.PhoneNumberUtils
import android.text.TextUtils

import app.gateway.TextUtils2
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Currency
import com.veldevan.kernel.StringUtil
import com.veldevan.kernel.formatCurrency
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.IProfileAddress
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.model.OrderShippingMethod
import com.veldevan.shop.model.PhoneNumberFormat
import com.veldevan.shop.model.ProductDeliveryStatus.DisplayName
import com.veldevan.shop.model.Region

import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Contains helper methods used to format information from database models into strings.
 */
class FormattingUtils {

    /**
     * Lists the units of measurement that can be used.
     */
    enum class Units {
        METRIC, IMPERIAL
    }

    companion object {
        /**
         * Returns a string representation of a phone number ready for presentation.
         * @param phoneNumber The phone number to format.
         * @return The formatted phone number or null if no phone number was given.
         */
        @JvmStatic
        fun formatPhoneNumber(phoneNumber: String?): String? {
            // A null number gives null rather than an empty string.
            if (phoneNumber == null) {
                return null
            }

            var phoneFormat: String? = null
            val region = TextUtils2.getSelectedRegion(null)
            // The first lookup filters formats by the region uid, stored in the ColorCode field.
            // Its first match becomes the default format.
            val phoneNumberFormatFilter = DataObjectFilter()
            phoneNumberFormatFilter.ColorCode = region?.uid

            val phoneNumberFormats = PhoneNumberFormat.create(null).findAll<PhoneNumberFormat>(phoneNumberFormatFilter)
            val defaultFormat = CollectionUtil.firstOrNull(phoneNumberFormats)
            if (defaultFormat != null) {
                var phoneNumberFormat: PhoneNumberFormat? = null
                if (region != null) {
                    val locale = region.getLocaleTag()

                    // A locale-specific format, searched starting from the default format,
                    // replaces the default when one is found.
                    if (!TextUtils.isEmpty(locale)) {
                        val filter2: DataObjectFilter = DataObjectFilter()
                        filter2.ColorCode = locale

                        phoneNumberFormat = CollectionUtil.firstOrNull(PhoneNumberFormat.create(defaultFormat).findAll<PhoneNumberFormat>(filter2))
                    }
                }

                if (phoneNumberFormat != null) {
                    phoneFormat = phoneNumberFormat.getPhoneFormat()
                } else phoneFormat = defaultFormat.getPhoneFormat()
            }

            var formattedPhoneNumber = phoneNumber
            // Each 'n' in the format takes the next character of the number, and any other format
            // character is copied as is. The number is not stripped first, so its punctuation also
            // fills 'n' slots. The loop stops when either string runs out. For example, format
            // "nnn-nnnn" turns "5551234" into "555-1234" and "55512" into "555-12". Extra
            // characters beyond the pattern are dropped.
            if (!TextUtils.isEmpty(phoneFormat)) {
                var phoneFormatIndex = 0
                var phoneNumberIndex = 0
                val stringBuilder = StringBuilder()

                while (phoneFormatIndex < phoneFormat!!.length && phoneNumberIndex < phoneNumber.length) {
                    if (phoneFormat.get(phoneFormatIndex) == 'n') {
                        stringBuilder.append(phoneNumber.get(phoneNumberIndex++))
                    } else {
                        stringBuilder.append(phoneFormat.get(phoneFormatIndex))
                    }
                    phoneFormatIndex++
                }

                formattedPhoneNumber = stringBuilder.toString()
            } else {
                // Fall back to PhoneNumberUtils
                val countryCode = Locale.getDefault().country
                // With no stored format, formatting uses the default locale's country. An empty
                // country uses the single-argument overload.
                formattedPhoneNumber = if (!TextUtils.isEmpty(countryCode)) {
                    PhoneNumberUtils.formatNumber(phoneNumber, countryCode)
                } else {
                    PhoneNumberUtils.formatNumber(phoneNumber)
                }
            }

            return formattedPhoneNumber
        }

        @JvmStatic
        fun formatAddress(address: IProfileAddress?): String {
            // A null address gives an empty string, not null.
            if (address == null) {
                return ""
            }

            return formatAddressLines(
                address.firstName, address.lastName,
                address.addressLine1, address.addressLine2,
                address.city, address.state,
                address.postalCode, address.countryCode, address.addressLine3
            )
        }

        /**
         * Formats a user's address for display purposes.
         * @param firstName The user's first name or null if no firstName exists.
         * @param lastName The user's last name or null if no lastName exists.
         * @param addressLine1 The street address of the user.
         * @param addressLine2 The secondary street address of the user.
         * @param city The city where the user lives in.
         * @param state The state where the user lives in.
         * @param postalCode The postalCode where the user lives in.
         */
        @JvmStatic
        fun formatAddressLines(
            firstName: String?,
            lastName: String?,
            addressLine1: String?,
            addressLine2: String?,
            city: String?,
            state: String?,
            postalCode: String?,
            countryCode: String?,
            addressLine3: String?
        ): String {
            val builder = StringBuilder()

            if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
                if (!TextUtils.isEmpty(firstName)) {
                    builder.append(firstName)
                }

                if (!TextUtils.isEmpty(lastName)) {
                    if (!TextUtils.isEmpty(firstName)) {
                        builder.append(" ")
                    }
                    builder.append(lastName)
                }
                builder.append("\n")
            }

            if (!TextUtils.isEmpty(addressLine1)) {
                builder.append(addressLine1).append("\n")
            }

            if (!TextUtils.isEmpty(addressLine2)) {
                builder.append(addressLine2).append("\n")
            }

            if (!TextUtils.isEmpty(city)) {
                builder.append(city)
            }
            if (!TextUtils.isEmpty(state)) {
                // The comma appears only when a city comes before the state.
                builder.append(if (TextUtils.isEmpty(city)) "" else ", ").append(state)
            }
            if (!TextUtils.isEmpty(postalCode)) {
                // The postal code is upper-cased with the default locale. It gets a leading space
                // only if a city or state came before it.
                builder.append(if (TextUtils.isEmpty(state) && TextUtils.isEmpty(city)) "" else " ")
                    .append(postalCode?.uppercase(Locale.getDefault()))
            }
            if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(state) || !TextUtils.isEmpty(postalCode)) {
                builder.append("\n")
            }
            if (!TextUtils.isEmpty(countryCode)) {
                builder.append(countryCode).append("\n")
            }

            if (!TextUtils.isEmpty(addressLine3)) {
                // addressLine3 is treated as a phone number and goes through formatPhoneNumber.
                val phoneNumber = formatPhoneNumber(addressLine3)
                if (!TextUtils.isEmpty(phoneNumber)) {
                    builder.append(phoneNumber)
                }
            }
            return builder.toString()
        }

        /**
         * Using default Currency format
         * @param currency The Currency to format.
         * @return The string representation of the given native currency.
         */
        @JvmStatic
        fun formatCurrency(currency: Currency?): String {
            // This call applies no rounding and no symbol replacement. The selected region's
            // currency code is still appended.
            return formatCurrencyWithOptions(currency, null, null, false)
        }

        /**
         * Formats the currency based on the parameters passed in and returns a formatted string.
         * @param currency The Currency object to format.
         * @param currencyCode The currency code to use when displaying the currency.
         * @param currencySymbol A custom currency symbol to scan and replace (if the instance setLocale currency symbol is different)
         */
        @JvmStatic
        fun formattedBasicPrice(currency: Currency?, currencyCode: String?, currencySymbol: String?, roundToWhole: Boolean): String =
            formatCurrencyWithOptions(currency, currencyCode, currencySymbol, roundToWhole)

        @JvmStatic
        fun formatCurrencyWithOptions(
            currency: Currency?,
            currencyCode: String?,
            currencySymbol: String?,
            roundToWhole: Boolean
        ): String {
            // Use provided currency code or loading current user's region code
            val resolvedCurrencyCode = currencyCode ?: Region.getCurrencyCode(Region(null).getSelectedRegion())
            // A null currency leaves the amount empty, so the result is just a space followed by
            // the code.
            var currencyString = ""
            if (currency != null) {
                val builder = StringBuilder("")

                // Format amount with requested rounding.
                var currencyFormat: String? = null
                if (roundToWhole) {
                    // Rounding uses a local format with zero fraction digits for this call only.
                    // Currency's shared default is left as it is.
                    val numberFormat: NumberFormat = Currency.createCurrencyFormat().clone() as NumberFormat
                    numberFormat.minimumFractionDigits = 0
                    numberFormat.maximumFractionDigits = 0

                    currencyFormat = formatCurrency(numberFormat, currency.amount)
                } else {
                    currencyFormat = currency.formattedString
                }

                builder.append(currencyFormat)
                currencyString = builder.toString()
            }

            // Detect requested symbols and replace.
            val sysSymbol = getCurrencySymbol(NumberFormat.getCurrencyInstance().currency, null)
            val paramSymbol = currencySymbol
            if (sysSymbol != null && paramSymbol != null && sysSymbol != paramSymbol) {
                // Both sides are quoted so that symbols such as "$" are matched and inserted
                // literally, not read as regex syntax.
                val pattern = Pattern.compile(Pattern.quote(sysSymbol))
                val matcher = pattern.matcher(currencyString)
                currencyString = matcher.replaceAll(Matcher.quoteReplacement(paramSymbol))
            }

            // An empty or null code returns the amount without a trailing space.
            if (resolvedCurrencyCode != null && resolvedCurrencyCode.length > 0) {
                return currencyString + " " + resolvedCurrencyCode
            } else {
                return currencyString
            }
        }

        @JvmStatic
        fun formatDeliveryEstimate(orderShippingMethod: OrderShippingMethod?): String? {
            if (orderShippingMethod == null) {
                return null
            }

            val res = Controller.getInstance().resources

            var daysDeliveryString: String? = null
            val min: Double? = orderShippingMethod.estimateMinSeconds
            val max: Double? = orderShippingMethod.estimateMaxSeconds

            // If either bound is missing, the estimate is reported as not available.
            if (min == null || max == null) {
                daysDeliveryString = res.getString(R.string.delivered_delivery_estimate_not_available)
            }

            if (daysDeliveryString == null) {
                // Seconds are truncated to whole days; for example, 259199 seconds becomes 2 days.
                val minDelivery = TimeUnit.SECONDS.toDays(min!!.toLong()).toInt()
                val maxDelivery = TimeUnit.SECONDS.toDays(max!!.toLong()).toInt()

                // If both values are 0, the estimate is not available. If they are equal, or only
                // min is 0, the text shows a single count taken from max. If only max is 0, the
                // count comes from min. Otherwise a range is shown; for example, 2 and 5 days pass
                // 2 and 5 to x_to_y_business_days.
                daysDeliveryString = if (minDelivery == 0 && maxDelivery == 0) {
                    res.getString(R.string.delivered_delivery_estimate_not_available)
                } else if (minDelivery == maxDelivery || minDelivery == 0) {
                    res.getQuantityString(R.plurals.x_business_days, maxDelivery, maxDelivery)
                } else {
                    if (maxDelivery == 0) {
                        res.getQuantityString(R.plurals.x_business_days, minDelivery, minDelivery)
                    } else {
                        String.format(
                            Locale.getDefault(),
                            res.getString(R.string.x_to_y_business_days),
                            minDelivery,
                            maxDelivery
                        )
                    }
                }
            }

            return java.lang.String.format(
                Locale.getDefault(), "%s", daysDeliveryString
            )
        }

        @JvmStatic
        fun maskCardNumber(cardNumber: String?): String? {
            // A null value or one shorter than four characters gives null. Otherwise the result is
            // three dot groups followed by the last four characters.
            if (cardNumber != null && cardNumber.length >= 4) {
                val ending = cardNumber.substring(cardNumber.length - 4)
                return "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 " + ending
            } else return null
        }

        /**
         * Builds a summary of the delivery statuses of the given order items.
         */
        @JvmStatic
        fun formatDeliveryStatus(order: Order, orderItems: MutableList<OrderItem>): String {
            var deliveryString = ""

            // Process Order Items according to Delivery Status
            val map: MutableMap<DisplayName, Int> =
                TreeMap<DisplayName, Int>(Comparator { o1, o2 -> o1.sortOrder.compareTo(o2.sortOrder) })

            for (item in orderItems) {
                val status = item.getShipStatus()

                // Items without a ship status or display name are skipped and counted nowhere.
                val displayName = status?.displayName ?: continue

                if (map.containsKey(displayName)) {
                    map[displayName]?.let { map.put(displayName, it + item.quantity) }
                } else {
                    map.put(displayName, item.quantity)
                }
            }

            // Generate a string output reflecting the items' delivery status
            val deliveryStatuses: Set<DisplayName> = map.keys

            // No statuses falls back to the order state text. One status shows its label with no
            // count. Several statuses give one line per status with its item count.
            when (deliveryStatuses.size) {
                0 -> {
                    return order.getOrderState2()!!.getDisplayName()
                }
                1 -> {
                    deliveryString = deliveryStatuses.iterator().next().label
                }
                else -> {
                    val res = Controller.getInstance().resources
                    val parts = ArrayList<String>()

                    for (displayName in deliveryStatuses) {
                        val format = res.getString(
                            R.string.display_name_for_number_of_items, map[displayName], displayName.label
                        )
                        parts.add(format)
                    }

                    return StringUtil.join(parts, "\n")
                }
            }
            return deliveryString
        }

        @JvmStatic
        fun formatCurrencyRange(
            amount1: Currency?,
            amount2: Currency?,
            forcedCurrencyCode: String?,
            forcedCurrencySymbol: String?
        ): String {
            // Format a single amount if the amounts are identical or one of them is missing.
            if (amount1 == amount2) {
                return formatCurrencyWithOptions(amount1, forcedCurrencyCode, forcedCurrencySymbol, false)
            } else if (amount1 == null) {
                return formatCurrencyWithOptions(amount2, forcedCurrencyCode, forcedCurrencySymbol, false)
            } else if (amount2 == null) {
                return formatCurrencyWithOptions(amount1, forcedCurrencyCode, forcedCurrencySymbol, false)
            } else {
                // The range is formatted with toFormattedString directly, so forcedCurrencySymbol
                // does not affect it.
                val textAmount1 = amount1.formattedString
                val textAmount2 = amount2.formattedString

                // Send to string resources
                val currencyCode = forcedCurrencyCode ?: Region.getCurrencyCode(Region(null).getSelectedRegion())

                return String.format(
                    Locale.getDefault(),
                    Controller.getInstance().getString(R.string.from_to_format),
                    textAmount1,
                    textAmount2,
                    currencyCode ?: ""
                )
            }
        }

        @JvmStatic
        fun formatShippingMethod(shipMethod: OrderShippingMethod?): String? {
            if (shipMethod == null) {
                return null
            }

            val shippingMethodDisplayName = shipMethod.getDisplayName()
            var shippingMethodCost = shipMethod.getAmount()

            val shippingMethodRate: String?
            if (shippingMethodCost != null && shippingMethodCost.minorUnits > 0) {
                shippingMethodRate = formatCurrencyWithOptions(shippingMethodCost, null, null, false)
            } else {
                shippingMethodRate = Controller.getInstance().getString(R.string.free_display_name)
            }

            // Without a display name, only the rate is returned.
            return if (shippingMethodDisplayName != null) {
                String.format(Locale.getDefault(), "%s - %s", shippingMethodDisplayName, shippingMethodRate)
            } else {
                shippingMethodRate
            }
        }

        /**
         * Formats a user's first and last name.
         * @param firstName The user's first name or null if no firstName exists.
         * @param lastName The user's last name or null if no lastName exists.
         */
        @JvmStatic
        fun formatFullName(firstName: String?, lastName: String?): String {
            // Missing parts become empty strings, and trim removes whitespace left at either end.
            return String.format(
                Controller.getInstance().getApplicationContext().getString(R.string.full_name),
                if (firstName != null) firstName else "",
                if (lastName != null) lastName else ""
            ).trim()
        }

        /**
         * Splits a full name into the first name and last name
         * @param name The full name passed in to be split
         * @return A two string element Array.  First Element is a firstName String and the Second element a lastName String.
         * A name without a space is returned as the last name.
         */
        @JvmStatic
        fun splitName(name: String?): Array<String?> {
            var firstName: String? = null
            var lastName: String? = null

            // Null or empty input returns two nulls.
            if (TextUtils.isEmpty(name)) {
                return arrayOf<String?>(null, null)
            }

            // The split happens at the first space only, so "A B C" gives "A" and "B C". A leading
            // space gives an empty first name, and a single word becomes the last name.
            val nameArr = name?.split(" ".toRegex(), 2)?.toTypedArray()

            if (nameArr!!.size > 1) {
                firstName = nameArr[0]
                lastName = nameArr[1]
            } else if (nameArr.size == 1) {
                lastName = nameArr[0]
            }
            return arrayOf<String?>(firstName, lastName)
        }
    }
}
