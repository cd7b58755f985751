package com.veldevan.shop.model

import android.location.Location
import android.text.TextUtils
import com.veldevan.kernel.AppError
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.service.DebugService
import com.veldevan.shop.service.GooglePayService
import com.veldevan.shop.util.ApplicationUtil
import com.veldevan.shop.util.getCurrencySymbol
import java.util.Currency
import java.util.Locale

/**
 * Region keyed by uid and backed by the region table. Scalar fields load on first access through
 * ensureHydrated(); currency and size chart are cached after their first non-null result.
 */
class Region : DataObject {

    constructor(contextBearer: DataObject? = null) : super(contextBearer)
    constructor(context: ModelContext?, uid: String, source: DataObjectSource?) : super(context, uid, source)

    object CountryCode

    private var _countryCode: String? = null
    private var threeLetterCountryCode: String? = null
    private var countryName: String? = null
    private var location: Location? = null
    private var _languageCode: String? = null
    private var currencyInfo: CurrencyInfo? = null
    private var sizeChartUrl: String? = null

    private val defaultCountry = "US"
    private val defaultLanguage = "en"

    companion object {
        @JvmStatic
        fun getCurrencyCode(region: Region?):String? {
            return region?.getCurrencyInfo()?.getCode()
        }
        @JvmStatic
        fun addVersionFilter(appDB: SqliteDB, joinClause: StringBuilder, whereClause: StringBuilder, args: MutableList<Any>) {
            // When the filter is disabled, nothing is appended to either clause and no arguments
            // are added.
            if (!DebugService.isVersionFilterDisabled()) {
                // When the per-app table exists it wins over the region's own column. With a LEFT
                // JOIN, regions that have no row for this app get NULL and still pass.
                if (appDB.tableExists("region_app_version")) {
                    // The join text ends up ahead of every WHERE placeholder in the final SQL. Its
                    // argument is therefore inserted at index 0 rather than appended, which keeps
                    // the bind order correct.
                    joinClause.append(" LEFT JOIN region_app_version AS rav ON r.uid = rav.region_uid AND rav.app_uid = ?")
                    args.add(0, Model.appName)
                    whereClause.append(if (whereClause.length > 0) " AND" else " WHERE")
                    // A row passes when it has no Android version limit, or when comparing its
                    // stored version against the running app version gives zero or less.
                    whereClause.append(" (rav.app_version_android IS NULL OR HACKED_VERSION_COMPARE(rav.app_version_android, ?) <= 0)")
                    args.add(ApplicationUtil.getAppVersion())
                } else {
                    whereClause.append(if (whereClause.length > 0) " AND" else " WHERE")
                    whereClause.append(" (r.app_version_android IS NULL OR HACKED_VERSION_COMPARE(r.app_version_android, ?) <= 0)")
                    args.add(ApplicationUtil.getAppVersion())
                }
            }
        }
    }

    class CurrencyInfo(private val code: String?, private val symbol: String?) {
        fun getCode(): String? {
            return code
        }
        fun getSymbol(): String? {
            return symbol
        }
    }

    /**
     * The database product's currency is tried first, then the locale's currency. A null result is
     * not cached, so the next call queries again.
     */
    fun getCurrencyInfo(): CurrencyInfo? {
        if (currencyInfo == null) {
            val filter = DataObjectFilter()
            filter.isMember = true
            filter.journeyStep = 1
            val product = CollectionUtil.first(Product(this)
                    .findAll<Product>(filter))
            var code: String? = product?.getCurrencyCode()
            var symbol: String? = product?.getCurrencySymbol()
            if (TextUtils.isEmpty(code) || TextUtils.isEmpty(symbol)) {
                AppError("No currency found from db", "missing_currency_code")
                // fall back to the currency of the region's locale
                val languageTag = languageCode
                val countryCode = countryCode
                // Returns null without caching when either code is empty.
                if (languageTag.isEmpty() || countryCode.isEmpty()) {
                    return null
                } else {
                    // Currency.getInstance throws IllegalArgumentException when the locale's
                    // country is not a supported ISO 3166 country.
                    val currency = Currency.getInstance(Locale(languageTag, countryCode))
                    code = currency.currencyCode
                    symbol = currency.symbol
                }
            }
            currencyInfo = CurrencyInfo(code, symbol)
        }
        // Non-null here: either cached earlier or assigned just above.
        return this.currencyInfo!!
    }

    @Suppress("UNUSED_PARAMETER")
    class RegionInfo(private val displayName: String?, private val countryId: String?, private val languageId: String?, private val isCurrent: Boolean, isDefault: Boolean, private val flagResource: Int) {
        fun getCountryId(): String? {
            return countryId
        }
        fun getDisplayName(): String? {
            return displayName
        }
        fun getFlagResource(): Int {
            return flagResource
        }
        fun getLanguageId(): String? {
            return languageId
        }
        fun isCurrent(): Boolean {
            return isCurrent
        }
    }

    /**
     * Empty string, never null, when country_code was not loaded.
     */
    val countryCode: String get() {
        ensureHydrated()
        return _countryCode ?: ""
    }

    fun getThreeLetterCode(): String {
        ensureHydrated()
        return threeLetterCountryCode ?: ""
    }

    /**
     * Localized in the device's default locale and cached. When the region has no codes, the
     * device country's name is used instead.
     */
    fun getCountryName(): String? {
        if (countryName == null) {
            ensureHydrated()
            if (_countryCode != null && _languageCode != null) {
                countryName = Locale(
                        languageCode,
                        countryCode).displayCountry
            }
            if (countryName == null) {
                countryName = Locale.getDefault().displayCountry
            }
        }
        return countryName
    }

    val selectedRegion: Region? get() {
        val selectedRegionUid = Prefs.getInstance().getSelectedRegionUid()
        return if (selectedRegionUid != null) findByUid(this, selectedRegionUid) else null
    }

    fun getSelectedRegionUid(): String? {
        return selectedRegion?.uid
    }

    /**
     * Builds one entry per country/language pair, in the order of findAllSorted.
     */
    fun getRegionInfos(): ArrayList<RegionInfo> {
        val selectedRegion = this.selectedRegion
        val currentLocale = Locale.getDefault()
        // The default locale can lack a country or language; "US" and "en" are used then.
        val currentCountry = if (currentLocale.country.isNotEmpty()) currentLocale.country else defaultCountry
        val currentLanguage = if (currentLocale.language.isNotEmpty()) currentLocale.language else defaultLanguage
        val regionInfos = ArrayList<RegionInfo>()
        for (country in RegionCountry.create(this).queryList<RegionCountry>(null, null)) {
            for (language in country.getLanguages()) {
                val isCurrent = selectedRegion != null && language.uid == selectedRegion.languageCode
                        && country.uid == selectedRegion.countryCode
                val isDefault = currentLanguage == language.uid && currentCountry == country.uid
                var displayName = if (country.getName() != null) country.getName() else country.uid
                // The language suffix is added only for countries with more than one language,
                // e.g. "Canada - français".
                if (country.getLanguages().size > 1) {
                    displayName = "$displayName - ${if (language.getDisplayName2() != null) language.getDisplayName2() else language.uid}"
                }
                val locale = Locale(language.uid, country.uid)
                // May throw for a locale whose country has no ISO 3166 entry.
                val currency = Currency.getInstance(locale)
                val symbol = getCurrencySymbol(currency, locale)
                val currencyCode = currency.currencyCode
                // For example, "United States", "$" and "USD" give "United States $USD".
                val text = displayName + " " + (symbol ?: "") + (currencyCode ?: "")
                // flag drawable for the country, 0 when there is none
                val flagResource = when (country.uid) {
                    "US" -> 2131231108
                    "GB" -> 2131231105
                    "CA" -> 2131231013
                    "AU" -> 2131231010
                    else -> 0
                }
                regionInfos.add(RegionInfo(text, country.uid, language.uid, isCurrent, isDefault, flagResource))
            }
        }
        return regionInfos
    }

    override val scope: DataObjectScope get() {
        return DataObjectScope.App
    }

    override val sources: MutableList<DataObjectSource> get() {
        return mutableListOf(DataObjectSource.Static)
    }

    val languageCode: String get() {
        ensureHydrated()
        return _languageCode ?: ""
    }

    override val tableName: String get() {
        return getRegionTableName()
    }

    override fun exists(db: SqliteDB, uid: String): Boolean {
        return db.queryString(
                "SELECT uid FROM " + getRegionTableName() + " WHERE uid = ? LIMIT 1",
                uid) != null
    }

    /**
     * For example, language "EN" and country "us" give "en_US". Returns null if either is empty.
     */
    val localeTag: String? get() {
        return if (languageCode.isNotEmpty() && countryCode.isNotEmpty())
            "${languageCode.toLowerCase(Locale.ROOT)}_${countryCode.toUpperCase(Locale.ROOT)}"
        else
            null
    }

    override fun create(context: ModelContext?, uid: String, source: DataObjectSource?): DataObject {
        return Region(context, uid, source)
    }

    /**
     * Returns false only when there is no app database. It still returns true when no row matches,
     * leaving every field null.
     */
    override fun hydrate(): Boolean {
        val localDB = context?.appDB ?: return false
        val cursor = localDB.query(
                "SELECT country_code, three_letter_country_code, language_code, latitude, longitude, latitudinal_radius_meters, longitudinal_radius_meters FROM " + tableName + " WHERE uid = ?",
                uid)
        if (cursor.next()) {
            _countryCode = cursor.getString(0)
            threeLetterCountryCode = cursor.getString(1)
            _languageCode = cursor.getString(2)
            location = Location("")
            // A NULL column becomes 0.0; non-numeric text throws NumberFormatException.
            location?.latitude = cursor.getString(3)?.toDouble() ?: 0.0
            location?.longitude = cursor.getString(4)?.toDouble() ?: 0.0
            @Suppress("UNUSED_VARIABLE")
            val latitudinalRadiusMeters = cursor.getDouble(5)
            @Suppress("UNUSED_VARIABLE")
            val longitudinalRadiusMeters = cursor.getDouble(6)
        }
        cursor.close()
        return true
    }

    fun hasTaxRates(): Boolean {
        return RegionTax.create(this).findAll<RegionTax>(null).isNotEmpty()
    }

    /**
     * For example, uid "en_US" becomes "en-US".
     */
    fun getDashedUid(): String {
        return uid.replace("_", "-")
    }

    /**
     * The configured URL takes precedence over the per-region table. A null result is retried on
     * every call.
     */
    fun getSizeChartUrl(): String? {
        if (sizeChartUrl == null) {
            sizeChartUrl = Config.instance.getSizeChartUrl()
            if (sizeChartUrl == null) {
                sizeChartUrl = context?.regionDB?.queryString("SELECT size_chart FROM region_size_chart WHERE region_uid = ?", uid)
            }
        }
        return sizeChartUrl
    }

    fun getCreditCards(): List<RegionCreditCard> {
        return RegionCreditCard.create(this).findAll<RegionCreditCard>(null)
    }

    /**
     * Returns null rather than an empty list when no card qualifies. Card uids missing from
     * cardNetworkCodes are skipped.
     */
    fun getAndroidPayCardTypes(): MutableList<Int>? {
        val creditCards = getCreditCards().filter { paymentType ->
            paymentType.applePaySupported == true
        }
        val androidPayCards = mutableListOf<Int>()
        for(creditCard in creditCards) {
            GooglePayService.cardNetworkCodes[creditCard.uid]?.let { androidPayCardCode -> androidPayCards.add(androidPayCardCode) }
        }
        return if(androidPayCards.isEmpty()) null else androidPayCards
    }

    /**
     * Without an app database this yields an empty result set. The token matches either the
     * two-letter or the three-letter country code, and itemNumber matches language_code.
     */
    override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet {
        val localDB = context?.appDB ?: return SqliteResultSet()
        val names = mutableListOf<Any>()
        val tableName = getRegionTableName()
        val joins = StringBuilder()
        val filters = StringBuilder()
        filter?.token?.let { token ->
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" (r.country_code = ? OR r.three_letter_country_code = ?)")
            names.add(token)
            names.add(token)
        }
        filter?.itemNumber?.let { itemNumber ->
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" r.language_code = ?")
            names.add(itemNumber)
        }
        addVersionFilter(localDB, joins, filters, names)
        val orders = StringBuilder()
        // An unsupported sort is logged and the result is left unordered.
        sort?.let {
            val order = it.direction.toSql()
            when (it.name) {
                DataObjectSort.SortName.Uid -> orders.append(" ORDER BY r.uid $order")
                else -> Logger.e(this, "${sort}is not supported")
            }
        }
        return localDB.query(
                "SELECT DISTINCT r.uid FROM $tableName AS r$joins$filters$orders", names)
    }
}
