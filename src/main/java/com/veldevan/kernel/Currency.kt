package com.veldevan.kernel

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Holds amounts as a Long count of ten-thousandths, so 12.34 is minorUnits 123400. Instances are
 * mutable, and add, subtract and multiply change this object.
 */
class Currency : Comparable<Currency?> {
    var minorUnits: Long = 0

    /**
     * Int and Long arguments are taken as minorUnits, not whole units: Currency(5) is 0.0005.
     */
    constructor(intValue: Int) {
        minorUnits = intValue.toLong()
    }

    constructor(rawValue: Long) {
        minorUnits = rawValue
    }

    constructor() : this(0)

    constructor(doubleValue: Double) {
        // This rounds to the nearest unit: 1.23456 becomes 12346.
        minorUnits = Math.round(doubleValue * SCALE)
    }

    /**
     * Overrides the equals method, returns true if the Amounts contain the same value
     *
     * @param other Amount
     * @return The result
     */
    override fun equals(other: Any?): Boolean {
        return other is Currency && this.minorUnits == other.minorUnits
    }

    /*
        Compares two Amounts returns -1, 0 or 1
     */
    override fun compareTo(other: Currency?): Int {
        // A null argument compares as greater than any amount.
        if (other == null) {
            return -1
        } else {
            return minorUnits.compareTo(other.minorUnits)
        }
    }

    /**
     * Returns a string representation used for display.
     *
     * @return Value represented as a formatted currency
     */
    val formattedString: String
        get() = formatCurrency(createCurrencyFormat(), this.amount)

    /**
     * Subtracts a value from this value
     *
     * @param amount Value to subtract
     */
    fun subtract(amount: Currency?) {
        if (amount == null) {
            return
        }
        this.minorUnits -= amount.minorUnits
    }

    /**
     * For example, 123400 / 10000.0 = 12.34.
     */
    val amount: Double
        get() = minorUnits / SCALE

    fun toFormattedString(): String = formattedString

    fun displayValue(): String = formattedString

    /** The amount with two decimals and no grouping or symbol, e.g. "12.34". */
    fun toPlainString(): String = BigDecimal.valueOf(minorUnits, 4).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /**
     * Returns a string representation used for copy and pattern pull.
     *
     * @return Value represented as string
     */
    val copyString: String
        get() {
            // The format is cached in the companion, so it is built once from the locale at first
            // use and shared by all instances.
            if (cachedFormat == null) {
                val format = createCurrencyFormat().clone() as NumberFormat
                format.minimumFractionDigits = createCurrencyFormat().minimumFractionDigits
                format.maximumFractionDigits = createCurrencyFormat().maximumFractionDigits
                val decimalFormat = format as DecimalFormat
                val symbols = decimalFormat.decimalFormatSymbols
                // With a blank symbol and '.' as the separator, the output is a plain number such
                // as "12.34".
                symbols.currencySymbol = ""
                symbols.monetaryDecimalSeparator = '.'
                decimalFormat.decimalFormatSymbols = symbols
                cachedFormat = format
            }
            return formatCurrency(cachedFormat!!, this.amount)
        }

    override fun hashCode(): Int {
        // Equal minorUnits give equal hashes, which keeps this consistent with equals.
        return minorUnits.toInt()
    }

    fun add(anAmount: Currency?) {
        if (anAmount == null) {
            return
        }
        minorUnits += anAmount.minorUnits
    }

    fun multiply(anAmount: Currency?) {
        if (anAmount == null) {
            return
        }
        minorUnits *= anAmount.minorUnits
    }

    class Components

    companion object {
        private val SCALE = Math.pow(10.0, 4.0)
        /**
         * zero returns a new instance every time, so add or subtract on it does not change what
         * later callers see.
         */
        private val ZERO = Currency(0)
        private var cachedFormat: NumberFormat? = null
        var defaultFormat: NumberFormat? = null

        val zero: Currency
            get() = Currency(ZERO.minorUnits)


        /**
         * Parses an amount from economic output to a fixed class
         *
         * @param input Value in the formats "2.0", "2.00", "2 000.99", "4 000,99", ...
         * @return The Amount or null.
         */
        @JvmStatic
        fun parse(input: String?): Currency? {
            if (input == null) {
                return null
            }

            // Remove unwanted visuals
            // Clean input of anything but digits
            // This results in various results, depending on each culture
            // 1,234.56 - return 123456 (US)
            // 0,95 - return 095
            val numericalOnly = "$input".replace("[^0-9]".toRegex(), "")
            if (numericalOnly.isEmpty()) {
                return null
            }

            // Get part after "."
            var fractionPart = ""
            val components: MutableList<String?> =  ArrayList()

            // Find separator
            val separatorIndex = maxOf(
                input.indexOf("."),
                input.indexOf(",")
            )
            var rawInteger = numericalOnly
            // With no separator, the digits become whole units: "2000" gives 20000000, which is
            // 2000.0.
            val scale = 4

            if (separatorIndex > -1) {
                // Add 1 for the separator to take up to 4 decimals
                var endExclusive = separatorIndex + scale + 1
                // Get fraction
                if (endExclusive > input.length) {
                    endExclusive = input.length
                }
                rawInteger = input.substring(0, separatorIndex).replace("[^0-9]".toRegex(), "")
                val rawFractionPart = input.substring(separatorIndex, endExclusive)
                fractionPart = "$rawFractionPart".replace("[^0-9]".toRegex(), "")
            }
            while (fractionPart.length < scale) {
                fractionPart += "0"
            }
            components.add(rawInteger)
            // "4 000,99" gives "4000" and "9900", so 40009900, which is 4000.99.
            components.add(fractionPart)

            var final = ""
            for (part in components) {
                final += part
            }

            var currency: Currency? = null
            try {
                currency = Currency(final.toLong())
            } catch (e: NumberFormatException) {
                // Digit strings too long for a Long are logged and give null.
                Logger.e(className, "Failed to convert to Integer $final", e)
            }

            return currency
        }

        /**
         * Creates a currency format.
         *
         * @return: A full formatted currency with symbol
         */
        fun createCurrencyFormat(): NumberFormat {
            if (defaultFormat != null) {
                return defaultFormat!!
            }
            // This uses the default locale and always shows two fraction digits.
            val currencyFormat = NumberFormat.getCurrencyInstance()
            currencyFormat.minimumIntegerDigits = 1
            currencyFormat.minimumFractionDigits = 2
            currencyFormat.maximumFractionDigits = 2
            return currencyFormat
        }

        /**
         * Converts a Double to a double Amount
         *
         * @param numberAsFloat Float to convert
         * @return New Amount
         */
        @JvmStatic
        fun fromDouble(numberAsFloat: Double?): Currency? {
            if (numberAsFloat == null) {
                return null
            }
            return Currency(numberAsFloat)
        }
    }
}
