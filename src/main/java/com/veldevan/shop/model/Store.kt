/*
 * Represents one row of the region-scoped, static store table and builds the SQL used to list and
 * filter stores. Most property getters call ensureHydrated before they return, and hydrate fills
 * those private-set fields from the row with this uid. Ability uids and images are fetched on
 * first access and cached for the life of the instance. queryResultSet turns a DataObjectFilter
 * and a DataObjectSort into one statement: an optional relevance-scoring select, then joins, WHERE
 * clauses, ORDER BY and LIMIT, with a list of bindings that must stay in placeholder order. Helper
 * methods derive a distance string, ability checks, region membership and a pickup JSON payload
 * from the hydrated fields.
 */
package com.veldevan.shop.model

import android.location.Location
import com.veldevan.kernel.SqliteDB
import com.veldevan.kernel.SqliteResultSet
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.service.LocationService
import com.veldevan.shop.util.CLLocation
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.joinToString
import com.veldevan.shop.util.splitByRegex
import java.util.Locale
import java.util.concurrent.Semaphore
import org.json.JSONException
import org.json.JSONObject

class Store : DataObject, IAddress
{
    // Like the other private-set properties here, the getter runs ensureHydrated before returning
    // the backing field; within this class only hydrate assigns it.
    override var city: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return field
        }

    override var countryCode: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return field
        }

    override var postalCode: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return  field
        }

    override var state: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return  field
        }

    // Built in hydrate from the latitude and longitude columns; formattedDistance measures from
    // it.
    var location: CLLocation? = null
        private set
        get()
        {
            this.ensureHydrated()

            return field
        }

    // Seven open and close string pairs, assembled in hydrate from columns 17 to 30.
    var timetable: TimetableWeek? = null
        private set
        get()
        {
            this.ensureHydrated()

            return field
        }

    val selectedStore: Store?
        get()
        {
            // Without a selected uid stored in Prefs, the result is null and no lookup is made.
            val selectedStoreUid = Prefs.getInstance().selectedStoreUid ?: return null

            return this.findByUid(selectedStoreUid)
        }

    val formattedDistance: String?
        get()
        {
            this.ensureHydrated()

            var formattedDistance: String? = null

            // The result stays null when the store has no coordinates or LocationService has no
            // last fix, so callers must handle a missing distance.
            if (this.location != null)
            {
                val userLocation = LocationService.getInstance().lastLocation

                if (userLocation != null)
                {
                    // Every threshold below treats this value as meters.
                    val distanceMeters = this.location!!.distanceTo(userLocation)
                    val country = Locale.getDefault().country
                    // Imperial is chosen only for a default locale exactly equal to Locale.US or
                    // Locale.UK, or for a locale whose country is LR or MM; for example, fr_FR
                    // gives metric and en_US gives imperial.
                    val unit = if (Locale.US != Locale.getDefault() && Locale.UK != Locale.getDefault() && "LR" != country && "MM" != country) FormattingUtils.Units.METRIC else FormattingUtils.Units.IMPERIAL

                    formattedDistance = if (unit == FormattingUtils.Units.IMPERIAL)
                    {
                        // 500 miles is 804,670 meters, and anything beyond it gets the capped
                        // text, so 900,000 m shows the 500-mile message.
                        if (distanceMeters > 500 * 1609.34f)
                        {
                            String.format(Locale.getDefault(), Controller.instance.getString(R.string.unit_more_than_500_miles), 500)
                        }
                        else if (distanceMeters > 1609.34f)
                        {
                            // Above one mile the value is passed in miles, e.g. 3,218.68 m becomes
                            // 2.0.
                            String.format(Locale.getDefault(), Controller.instance.getString(R.string.unit_x_miles), distanceMeters / 1609.34f)
                        }
                        else
                        {
                            // Shorter distances are still converted to miles, e.g. 800 m gives
                            // about 0.497 for the tenth-mile format.
                            String.format(Locale.getDefault(), Controller.instance.getString(R.string.unit_x_tenth_mile), distanceMeters / 1609.34f)
                        }
                    }
                    else
                    {
                        // Metric output is capped above 1,000,000 m and shown as more than 1000
                        // km.
                        if (distanceMeters > 1000000)
                        {
                            String.format(Locale.getDefault(), Controller.instance.getString(R.string.unit_more_than_x_kilometers), 1000)
                        }
                        else if (distanceMeters >= 1000)
                        {
                            // From 1,000 m the value is passed in kilometers, e.g. 2,414 m becomes
                            // 2.414.
                            String.format(Locale.getDefault(), Controller.instance.getString(R.string.unit_x_kilometers), distanceMeters / 1000)
                        }
                        else
                        {
                            // Below 1,000 m the raw meter value is formatted.
                            String.format(Locale.getDefault(), Controller.instance.getString(R.string.unit_x_meters), distanceMeters)
                        }
                    }
                }
            }

            return formattedDistance
        }

    val formattedAddress: String
        get()
        {
            Config.instance.isShipToStoreWmsShippingAddressEnabled

            // The first two arguments and the one before the phone are null, and the phone number
            // is passed last.
            return FormattingUtils.formatAddressLines(null, null, addressLine1, addressLine2, city, state, postalCode, null, phone)
        }

    var storeName: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return field
        }

    override var addressLine1: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return field
        }

    override var addressLine2: String? = null
        private set
        get()
        {
            this.ensureHydrated()

            return  field
        }

    override val addressLine3: String?
        get()
        {
            this.ensureHydrated()

            // The phone number is reported as the third address line, and pickupStoreJSON fills
            // its phone key from here.
            return phone
        }

    // Raw values are compared with the store table's status_uid when a filter sets storeStatus.
    enum class StoreStatus(val rawValue: String)
    {
        Active("active"),
        ActiveConflict("active_conflict"),
        ActiveSoon("active_soon"),
        Draft("draft"),
        Inactive("inactive"),
        InactiveSoon("inactive_soon"),
        Unknown("unknown");

        companion object
    }

    // Raw values are matched against type_uid; the isSale filter in queryResultSet uses Regular,
    // Experiential and PopUp.
    enum class StoreType(val rawValue: String)
    {
        Experiential("experiential"),
        Outlet("outlet"),
        PopUp("pop_up"),
        Regular("regular"),
        Unknown("unknown");

        companion object
    }

    // Raw values are the store ability uids compared with store_store_ability_link rows and with
    // the cached abilityUids.
    enum class Ability(val rawValue: String)
    {
        Bookable("bookable"),
        BopisEnabled("PISOrderVisibility"),
        Curbside("CURBSIDE"),
        Footwear("FOOTWEAR"),
        InventoryTrueVueNA("INV_TRUEVUE_NA"),
        LikeNew("LIKE_NEW"),
        PersonalShopping("PERSONAL_SHOPPING"),
        RfidStoreInventory("RFIDInventoryAvailableToSell"),
        ShipToStore("ship_to_store");

        companion object
    }

    // This is null until abilityUids completes a query; after that, the same list is reused for
    // the object's lifetime.
    private var cachedAbilityUids: List<String>? = null

    val abilityUids: List<String>
        get()
        {
            if (cachedAbilityUids == null)
            {
                val abilityUids = ArrayList<String>()

                // When there is no database, an empty list is returned without being cached, so a
                // later call queries again.
                val db = context?.getDatabaseFor(this) ?: return abilityUids

                // The join through the link table collects the uids of every ability linked to
                // this store's uid.
                val resultSet = db.rawQuery("SELECT sa.uid FROM store_ability AS sa JOIN store_store_ability_link AS ssal ON sa.uid = ssal.store_ability_uid WHERE ssal.store_uid = ?", uid)

                while (resultSet.next())
                {
                    // The select names its column uid, so getColumnIndex finds it; rows whose uid
                    // is null are skipped.
                    val abilityUid = resultSet.getString(resultSet.getColumnIndex("uid")) ?: continue

                    abilityUids.addValue(abilityUid)
                }

                resultSet.close()

                cachedAbilityUids = abilityUids
            }

            return cachedAbilityUids!!
        }
    // Loaded by hydrate from column 1 and exposed through addressLine3.
    private var phone: String? = null
    private var shippingAddressOne: String? = null
    private var shippingAddressTwo: String? = null
    private var shippingAddressThree: String? = null
    private var shippingCity: String? = null
    private var shippingPostalCode: String? = null
    private var shippingState: String? = null
    private var shippingLocation: CLLocation? = null
    // Only updateRank writes this field, and it does so on the selected store.
    private var rank: Int? = null
    private var cachedImages: List<StoreImage>? = null

    val images: List<StoreImage>
        get()
        {
            if (cachedImages == null)
            {
                // retrieve image info
                val imageFilter = DataObjectFilter()
                // Images are matched by setting the filter's shortName to this store's uid.
                imageFilter.shortName = uid

                // The list is cached after the first call and is not refreshed for this instance.
                cachedImages = StoreImage(this).findAll<StoreImage>(imageFilter)
            }

            return cachedImages!!
        }

    // Single-permit semaphore that updateRank holds while it compares and writes the rank. It
    // belongs to each instance, so it only serializes calls made on the same Store object.
    private val lock: Semaphore = Semaphore(1)

    override val tableName: String
        get() = "store"

    override val scope: DataObjectScope
        get() = DataObjectScope.Region

    // A new single-element list is built on every read.
    override val sources: List<DataObjectSource>
        get() = arrayListOf(DataObjectSource.Static)

    constructor(modelContext: ModelContext?, uid: String, source: DataObjectSource?) : super(modelContext, uid, source)

    constructor(contextBearer: DataObject?) : super(contextBearer)

    // MARK: DataObject

    protected override fun exists(db: SqliteDB, uid: String): Boolean
    {
        // A row exists when the uid lookup returns a non-null value.
        return db.queryString("SELECT uid FROM main.$tableName WHERE uid = ?", uid) != null
    }

    override fun create(modelContext: ModelContext?, uid: String, source: DataObjectSource?): DataObject
    {
        // Factory the base class uses to build instances for a given context, uid and source.
        return Store(modelContext, uid, source)
    }

    protected override fun hydrate(): Boolean
    {
        val db = context?.getDatabaseFor(this) ?: return false
        // When an optional column is absent, the literal NULL takes its place, so the select
        // always has 52 columns in a fixed order and the numeric indexes in the reading code stay
        // valid. For example, without shipping_city, index 13 yields null and index 17 is still
        // monday_open.
        val shippingAddressOneName = if (db.hasColumn("shipping_address1", tableName)) "shipping_address1" else "NULL"
        val shippingAddressTwoName = if (db.hasColumn("shipping_address2", tableName)) "shipping_address2" else "NULL"
        val shippingAddressThreeName = if (db.hasColumn("shipping_address3", tableName)) "shipping_address3" else "NULL"
        val shippingCityName = if (db.hasColumn("shipping_city", tableName)) "shipping_city" else "NULL"
        val shippingPostalCodeName = if (db.hasColumn("shipping_postal_code", tableName)) "shipping_postal_code" else "NULL"
        val shippingStateName = if (db.hasColumn("shipping_state", tableName)) "shipping_state" else "NULL"
        val shippingCountryName = if (db.hasColumn("shipping_country", tableName)) "shipping_country" else "NULL"
        val typeUidName = if (db.hasColumn("type_uid", tableName)) "type_uid" else "NULL"
        val statusUidName = if (db.hasColumn("status_uid", tableName)) "status_uid" else "NULL"
        val emailName = if (db.hasColumn("email", tableName)) "email" else "NULL"
        val facebookUrlName = if (db.hasColumn("facebook_url", tableName)) "facebook_url" else "NULL"
        val twitterUrlName = if (db.hasColumn("twitter_url", tableName)) "twitter_url" else "NULL"
        val instagramUrlName = if (db.hasColumn("instagram_url", tableName)) "instagram_url" else "NULL"
        val facebookUsernameName = if (db.hasColumn("facebook_username", tableName)) "facebook_username" else "NULL"
        val twitterHandleName = if (db.hasColumn("twitter_handle", tableName)) "twitter_handle" else "NULL"
        val instagramHandleName = if (db.hasColumn("instagram_handle", tableName)) "instagram_handle" else "NULL"
        val websiteUrlName = if (db.hasColumn("website_url", tableName)) "website_url" else "NULL"
        val classesUrlName = if (db.hasColumn("classes_url", tableName)) "classes_url" else "NULL"
        val eventsUrlName = if (db.hasColumn("events_url", tableName)) "events_url" else "NULL"
        val bookingEmailName = if (db.hasColumn("booking_email", tableName)) "booking_email" else "NULL"
        val fuelMenuUrlName = if (db.hasColumn("fuel_menu_url", tableName)) "fuel_menu_url" else "NULL"
        val messageName = if (db.hasColumn("message", tableName)) "message" else "NULL"
        val waitWhileServiceIDName = if (db.hasColumn("waitwhile_service_id", tableName)) "waitwhile_service_id" else "NULL"
        val waitWhileFootwearIDName = if (db.hasColumn("waitwhile_footwear_id", tableName)) "waitwhile_footwear_id" else "NULL"
        val curbsidePickupLatitudeName = if (db.hasColumn("curbside_pickup_latitude", tableName)) "curbside_pickup_latitude" else "NULL"
        val curbsidePickupLongitudeName = if (db.hasColumn("curbside_pickup_longitude", tableName)) "curbside_pickup_longitude" else "NULL"
        val curbsideInstructionsName = if (db.hasColumn("curbside_instructions", tableName)) "curbside_instructions" else "NULL"
        val hasMirrorName = if (db.hasColumn("has_mirror", tableName)) "has_mirror" else "NULL"
        // Column order is: 0 to 9 for name through country, 10 to 16 for the shipping fields, 17
        // to 30 for the open and close pairs from Monday to Sunday, and 31 to 51 for the remaining
        // optional columns in append order. Inserting a column anywhere but the end shifts every
        // later index.
        val sql = StringBuilder("SELECT name, phone, latitude, longitude, address1, address2, city, postal_code, state, country, ")
            .append(shippingAddressOneName).append(", ")
            .append(shippingAddressTwoName).append(", ")
            .append(shippingAddressThreeName).append(", ")
            .append(shippingCityName).append(", ")
            .append(shippingPostalCodeName).append(", ")
            .append(shippingStateName).append(", ")
            .append(shippingCountryName).append(", ")
            .append("monday_open, monday_close, tuesday_open, tuesday_close, wednesday_open, wednesday_close, thursday_open, thursday_close, friday_open, friday_close, ")
            .append("saturday_open, saturday_close, sunday_open, sunday_close, ")
            .append(typeUidName).append(", ")
            .append(facebookUrlName).append(", ")
            .append(twitterUrlName).append(", ")
            .append(instagramUrlName).append(", ")
            .append(facebookUsernameName).append(", ")
            .append(twitterHandleName).append(", ")
            .append(instagramHandleName).append(", ")
            .append(emailName).append(", ")
            .append(statusUidName).append(", ")
            .append(websiteUrlName).append(", ")
            .append(classesUrlName).append(", ")
            .append(eventsUrlName).append(", ")
            .append(bookingEmailName).append(", ")
            .append(fuelMenuUrlName).append(", ")
            .append(messageName).append(", ")
            .append(curbsidePickupLatitudeName).append(", ")
            .append(curbsidePickupLongitudeName).append(", ")
            .append(curbsideInstructionsName).append(", ")
            .append(waitWhileServiceIDName).append(", ")
            .append(waitWhileFootwearIDName).append(", ")
            .append(hasMirrorName)
            .append(" FROM main.").append(tableName)
            .append(" WHERE uid = ?")

        val resultSet = db.rawQuery(sql.toString(), uid)

        // Only the first matching row is read. When no row matches, the fields keep their earlier
        // values and the method still returns true; false comes back only when there is no
        // database.
        if (resultSet.next())
        {
            storeName = resultSet.getString(0)
            phone = resultSet.getString(1)

            // Columns 2 and 3 are handed to CLLocation.fromStrings as strings.
            location = CLLocation.fromStrings(resultSet.getString(2), resultSet.getString(3))

            addressLine1 = resultSet.getString(4)
            addressLine2 = resultSet.getString(5)
            city = resultSet.getString(6)
            postalCode = resultSet.getString(7)
            state = resultSet.getString(8)
            countryCode = resultSet.getString(9)
            shippingAddressOne = resultSet.getString(10)
            shippingAddressTwo = resultSet.getString(11)
            shippingAddressThree = resultSet.getString(12)
            shippingCity = resultSet.getString(13)
            shippingPostalCode = resultSet.getString(14)
            shippingState = resultSet.getString(15)
            resultSet.getString(16) // shippingCountry

            // Sunday is the first argument but reads the last pair, columns 29 and 30.
            timetable = TimetableWeek(
                    sunday = TimetableDay(resultSet.getString(29), resultSet.getString(30)),
                    monday = TimetableDay(resultSet.getString(17), resultSet.getString(18)),
                    tuesday = TimetableDay(resultSet.getString(19), resultSet.getString(20)),
                    wednesday = TimetableDay(resultSet.getString(21), resultSet.getString(22)),
                    thursday = TimetableDay(resultSet.getString(23), resultSet.getString(24)),
                    friday = TimetableDay(resultSet.getString(25), resultSet.getString(26)),
                    saturday = TimetableDay(resultSet.getString(27), resultSet.getString(28))
            )

            resultSet.getString(31) // typeUId
            resultSet.getString(32) // facebookUrl
            resultSet.getString(33) // twitterUrl
            resultSet.getString(34) // instagramUrl
            resultSet.getString(35) // facebookUsername
            resultSet.getString(36) // twitterHandle
            resultSet.getString(37) // instagramHandle
            resultSet.getString(38) // email
            resultSet.getString(39) // statusUid
            resultSet.getString(40) // websiteUrl
            resultSet.getString(41) // classesUrl
            resultSet.getString(42) // eventsUrl
            resultSet.getString(43) // bookingEmail
            resultSet.getString(44) // fuelMenuUrl
            resultSet.getString(45) // message
            // Columns 46 and 47 are the curbside pickup latitude and longitude, and they become
            // shippingLocation.
            shippingLocation = CLLocation.fromStrings(resultSet.getString(46), resultSet.getString(47))
            resultSet.getString(48) // curbsideInstructions
            resultSet.getString(49) // waitWhileServiceID
            resultSet.getString(50) // waitWhileFootwearID
            resultSet.getBoolean(51) // hasMirror
        }

        resultSet.close()

        return true
    }

    protected override fun queryResultSet(filter: DataObjectFilter?, sort: DataObjectSort?): SqliteResultSet
    {
        val db = context?.getDatabaseFor(this) ?: return SqliteResultSet()
        // The relevance select is used only when multi-term search is enabled, search text is set
        // and exactly six scores are configured. Every other path selects bare uids with no
        // parameters.
        val relevanceSQL: Pair<String, List<Any?>> = if (Config.instance.isSearchMultiTermEnabled)
        {
            val searchText = filter?.fileName

            if (searchText == null)
            {
                Pair("SELECT s.uid FROM main.store AS s", arrayListOf<Any?>())
            }
            else
            {

                val relevanceScores = Config.instance.searchRelevanceScores

                // The size check keeps the six patterns aligned with the scores, because each
                // pattern takes the score at the same index.
                if (relevanceScores.size == 6)
                {
                    // relevance sorting using parameter-bound LIKE matches on the name, per search term:
                    // - an identical match
                    // - the term followed by more words
                    // - the term as an inner word
                    // - the term as the last word
                    // - a prefix match
                    // - a suffix match, which also catches trailing symbols after the term
                    // the query is built by concatenation and the parameters are bound at run-time

                    val queryParameters = arrayListOf<Any?>()
                    val relevanceScore = StringBuilder("")

                    val searchTerms = searchText.splitByRegex(SearchTerms.whitespaceRegex)

                    for (searchTerm in searchTerms)
                    {
                        // For the term red, the patterns are red, red %, % red %, % red, red% and
                        // %red.
                        val whereClauseTerms = arrayListOf(
                                searchTerm,
                                "$searchTerm %",
                                "% $searchTerm %",
                                "% $searchTerm",
                                "$searchTerm%",
                                "%$searchTerm"
                        )

                        for (index in 0 until relevanceScores.size)
                        {
                            if (relevanceScore.isNotEmpty())
                            {
                                relevanceScore.append(" + ")
                            }

                            // SQLite's LIKE(X, Y) function tests Y LIKE X and yields 1 or 0, so
                            // each product adds its score when the pattern matches. The name red
                            // shoe with the term red scores scores[1] + scores[4], from red % and
                            // red%.
                            relevanceScore.append("(LIKE(?, s.name_nocase) * ?)")

                            // Each product takes two parameters, the pattern then the score,
                            // matching the order of its two placeholders.
                            queryParameters.addValue(whereClauseTerms[index])
                            queryParameters.addValue(relevanceScores[index])
                        }
                    }

                    // These parameters go before all others because their placeholders appear
                    // first in the final statement.
                    Pair("SELECT s.uid, $relevanceScore AS relevance_score FROM main.store AS s", queryParameters)
                }
                else
                {
                    Pair("SELECT s.uid FROM main.store AS s", arrayListOf<Any?>())
                }
            }
        }
        else
        {
            Pair("SELECT s.uid FROM main.store AS s", arrayListOf<Any?>())
        }

        // Relevance is always ordered descending, whatever direction the name sort requests.
        val combinedSort = DataObjectSort.SortDirection.DESCENDING
        // Only a select that scores relevance (six scores configured) has the relevance_score column.
        val isRelevanceScored = relevanceSQL.second.isNotEmpty()

        // Values must be added here in the same order their placeholders are appended to filters
        // and orders; joins add no placeholders.
        val bindings = ArrayList<Any?>()

        val filters = StringBuilder("")
        val joins = StringBuilder("")
        val orders = StringBuilder("")

        val token = filter?.token

        if (token != null)
        {
            // Each clause starts with WHERE if it is the first and with AND otherwise.
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            // token is matched against the store's country column.
            filters.append(" s.country = ?")

            bindings.addValue(token)
        }

        val isLimited = filter?.isLimited

        if (isLimited != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            // isLimited is bound against has_mirror.
            filters.append(" s.has_mirror = ?")

            bindings.addValue(isLimited)
        }

        val isSale = filter?.isSale

        if (isSale != null)
        {
            val master = isSale
            // true keeps Regular, Experiential and PopUp stores; false keeps every other type_uid,
            // such as outlet.
            val operand = if (master) "IN" else "NOT IN"
            val storeTypes = listOf(StoreType.Regular.rawValue, StoreType.Experiential.rawValue, StoreType.PopUp.rawValue)
            // The three store types give the marker list ?,?,?, bound in the same order.
            val markers = repeatToArray("?", storeTypes.size)

            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" s.type_uid ").append(operand).append(" (").append(markers.joinToString(",")).append(")")

            bindings.addAll(storeTypes)
        }

        val isYouthOnly = filter?.isYouthOnly

        // scope by the country of the selected region
        val regionCode: String? = Region(this).selectedRegion?.countryCode

        // This is applied only when both isYouthOnly and a selected region are present; if either
        // is missing, the clause is skipped.
        if (isYouthOnly != null && regionCode != null)
        {
            // attachedColumn is asked for the country table in the app database, and a null answer
            // skips both the join and the clause.
            val regionTable = db.attachedColumn("country", context?.appDB)

            if (regionTable != null)
            {
                joins.append(" JOIN ").append(regionTable).append(" AS c ON c.uid = s.country")

                filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")

                val appDB = context?.appDB
                val countryHasRegionCountryUid = appDB != null && appDB.hasColumn("region_country_uid", "country")

                // When country has region_country_uid, a country mapped to a region country is
                // compared by that uid, and otherwise by its own uid. true requires equality with
                // the selected region code, and false requires inequality.
                filters.append(if (countryHasRegionCountryUid) " COALESCE(c.region_country_uid, c.uid)" else " c.uid")
                filters.append(if (isYouthOnly) " = ?" else " != ?")

                bindings.addValue(regionCode)
            }
        }

        val uids = filter?.uids

        if (uids != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            // The listed uids are excluded, with one placeholder per uid bound in list order.
            filters.append(" s.uid NOT IN (").append(repeatToArray("?", uids.size).joinToString(",")).append(")")

            bindings.addAll(uids)
        }

        val isPremium = filter?.isPremium

        // Each ability flag here binds one Ability raw value: isPremium ShipToStore, isFeatured
        // RfidStoreInventory, isOutlet BopisEnabled, isActive Curbside, isNew Footwear,
        // isPersonalShopping PersonalShopping, isPromoted LikeNew.
        if (isPremium != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isPremium))

            bindings.addValue(Ability.ShipToStore.rawValue)
        }

        val isFeatured = filter?.isFeatured

        if (isFeatured != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isFeatured))

            bindings.addValue(Ability.RfidStoreInventory.rawValue)
        }

        val isOutlet = filter?.isOutlet

        if (isOutlet != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isOutlet))

            bindings.addValue(Ability.BopisEnabled.rawValue)
        }

        val isActive = filter?.isActive

        if (isActive != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isActive))

            bindings.addValue(Ability.Curbside.rawValue)
        }

        val isNew = filter?.isNew

        if (isNew != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isNew))

            bindings.addValue(Ability.Footwear.rawValue)
        }

        val isPersonalShopping = filter?.isPersonalShopping

        if (isPersonalShopping != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isPersonalShopping))

            bindings.addValue(Ability.PersonalShopping.rawValue)
        }

        val isPromoted = filter?.isPromoted

        if (isPromoted != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(abilityFilterClause(isPromoted))

            bindings.addValue(Ability.LikeNew.rawValue)
        }

        val isOnline = filter?.isOnline

        if (isOnline != null)
        {
            // The same subquery appears twice, once per amenity, so two values are bound: Hemming
            // for the first placeholder and HemmingAndAlterations for the second. true keeps
            // stores linked to either amenity.
            val hemming = " s.uid in (SELECT store_uid from store_store_amenity_link where store_amenity_uid ${if (isOnline) "=" else "!="} ?)"

            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" ($hemming OR$hemming)")

            bindings.addValue(Amenity.Hemming.rawValue)  // hemming
            bindings.addValue(Amenity.HemmingAndAlterations.rawValue)  // hemming/alterations
        }

        val version = filter?.version

        if (version != null && db.tableExists("store_delivery_region_postal_code"))
        {
            // limit the stores to those whose delivery region covers the given postal code,
            // when the store_delivery_region_postal_code table is present

            joins.append(" JOIN store_delivery_region_postal_code AS sdrpc ON s.uid = sdrpc.store_uid")

            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" sdrpc.postal_code LIKE ?")

            // Spaces become wildcards, so AB1 2CD binds AB1%2CD, which also matches AB12CD.
            bindings.addValue(version.replace(" ", "%"))
        }

        val storeStatus = filter?.storeStatus

        if (storeStatus != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            // storeStatus binds its raw value, e.g. StoreStatus.Active binds active.
            filters.append(" s.status_uid = ?")

            bindings.addValue(storeStatus.rawValue)
        }

        val categoryUid = filter?.categoryUid

        if (categoryUid != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            // instr returns 1 when the bound value begins with the store's website_url, so this
            // keeps stores whose URL is a prefix of categoryUid.
            filters.append(" instr(?, s.website_url) = 1")

            bindings.addValue(categoryUid)
        }

        val descriptionSuffix = filter?.descriptionSuffix

        if (descriptionSuffix != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")
            filters.append(" s.website_url LIKE ?")

            // Keeps stores whose website_url ends with descriptionSuffix; any % or _ inside the
            // suffix acts as a wildcard.
            bindings.addValue("%$descriptionSuffix")
        }

        val searchText = filter?.fileName

        if (searchText != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")

            // The whole text is lowercased and wrapped in wildcards, e.g. Red Shoe becomes %red
            // shoe%.
            val searchTerm = "%${searchText.lowercase()}%"

            filters.append(" (")

            // Splitting the wrapped text leaves the wildcards on the outer terms, %red and shoe%,
            // which are wrapped again below; a repeated % matches the same as a single one.
            val searchTerms = searchTerm.splitByRegex(SearchTerms.whitespaceRegex)

            // Name terms are ORed only when multi-term search is on and there are at least two
            // terms; otherwise the whole phrase is matched against the name.
            if (Config.instance.isSearchMultiTermEnabled && searchTerms.size > 1)
            {
                filters.append(" (")

                for ((index, element) in searchTerms.withIndex())
                {
                    filters.append(if (index > 0) " OR" else "")
                    filters.append(" s.name_nocase LIKE ?")

                    bindings.addValue("%" + element.lowercase() + "%")
                }

                filters.append(" )")
            }
            else
            {
                filters.append(" s.name_nocase LIKE ?")

                bindings.addValue(searchTerm)
            }

            // The six other columns all take the full wrapped phrase, which is why exactly six
            // more bindings follow.
            filters.append(" OR s.postal_code_nocase LIKE ?")
            filters.append(" OR s.city_nocase LIKE ?")
            filters.append(" OR s.state_nocase LIKE ?")
            filters.append(" OR s.address1_nocase LIKE ?")
            filters.append(" OR s.phone LIKE ?")
            filters.append(" OR s.uid LIKE ?")

            for (index in 1..6)
            {
                bindings.addValue(searchTerm)
            }

            filters.append(")")
        }

        // proximity filter around the given location:

        val range = filter?.price
        val location = filter?.location

        if (range != null && location != null)
        {
            filters.append(if (filters.isNotEmpty()) " AND" else " WHERE")

            // buildNearbyFilter returns the clause together with its arguments; the range comes
            // from filter.price, and the columns use the s. prefix.
            val (distanceFilterClause, distanceFilterArgs) = SqliteDB.buildNearbyFilter(location, range, "s.")

            filters.append(distanceFilterClause)

            bindings.addAll(distanceFilterArgs)
        }

        // Without a sort, no ORDER BY is added.
        if (sort != null)
        {
            val order = sort.direction.rawValue

            // ordinals of DataObjectSort.SortName: 0 and 5 sort by name, 2 by distance, the rest are unsupported
            when (sort.name.ordinal)
            {
                0, 5 ->
                {
                    // Name order uses s.uid as the final tiebreak; with relevance scoring, the
                    // score comes first and descends.
                    orders.append(if (isRelevanceScored) " ORDER BY relevance_score ${combinedSort.rawValue}, s.name_nocase $order, s.uid" else " ORDER BY s.name_nocase $order, s.uid")
                }
                1, 3, 4, 6 ->
                {
                    "$sort is not supported"
                }
                2 ->
                {
                    // An explicit sort origin takes precedence over the device's last location.
                    val fromLocation: Location? = sort.fromLocation ?: LocationService.getInstance().lastLocation

                    if (fromLocation != null)
                    {
                        // distanceOrderClause returns an array holding the ORDER BY expression and
                        // its arguments. The arguments are bound after all filter values, matching
                        // their place in the statement.
                        val nearby = SqliteDB.distanceOrderClause(fromLocation, "s.")

                        val orderBy = nearby[0]
                        @Suppress("UNCHECKED_CAST")
                        val orderByArgs = nearby[1] as Collection<Any?>

                        orders.append(" ORDER BY $orderBy, s.name_nocase, s.uid")

                        bindings.addAll(orderByArgs)
                    }
                    else
                    {
                        // Without any location, the distance sort falls back to the same ordering
                        // as the name sort.
                        orders.append(if (isRelevanceScored) " ORDER BY relevance_score ${combinedSort.rawValue}, s.name_nocase $order, s.uid" else " ORDER BY s.name_nocase $order, s.uid")
                    }
                }
            }
        }

        val limit = filter?.journeyStep

        if (limit != null)
        {
            // LIMIT comes last, so journeyStep is always the final binding.
            orders.append(" LIMIT ?")

            bindings.addValue(limit)
        }

        // Appending the other builders to joins puts the joins ahead of WHERE and ORDER BY.
        joins.append(filters)
        joins.append(orders)

        val query = joins.toString()

        // With only a token and a name sort, the statement is SELECT s.uid FROM main.store AS s
        // WHERE s.country = ? ORDER BY s.name_nocase followed by the direction and s.uid, with one
        // binding.
        return db.rawQuery(relevanceSQL.first + query, relevanceSQL.second + bindings)
    }

    // Returns a clause with one placeholder for an ability uid, so the caller must bind exactly
    // one value. true keeps stores with a link row for that ability; false uses != in the same
    // subquery.
    private fun abilityFilterClause(master: Boolean): String
    {
        val operand = if (master) "=" else "!="

        return " s.uid in (SELECT store_uid from store_store_ability_link where store_ability_uid $operand ?)"
    }

    // MARK: API

    fun updateRank(newRank: Int?, callingContext: CallingContext?): Boolean
    {
        // Under the lock, the selected store's rank is compared with newRank and assigned when
        // they differ. The status notification for this object is sent after the lock is released,
        // and only on a change, so a rank of 3 with newRank 3 returns false and notifies nothing.
        var didChangeRank = false

        lock.acquire()

        val selectedStore: Store? = this@Store.selectedStore

        if (selectedStore?.rank != newRank)
        {
            this@Store.selectedStore?.rank = newRank

            didChangeRank = true
        }

        lock.release()

        if (didChangeRank)
        {
            DataObjectStatus.notifyStatus(this, callingContext)
        }

        return didChangeRank
    }

    // Checks the cached ability uids for the raw value PISOrderVisibility; the first call may run
    // the ability query.
    fun hasBopisEnabled(): Boolean = abilityUids.contains(Ability.BopisEnabled.rawValue)

    fun hasRfidInventory(): Boolean = abilityUids.contains(Ability.RfidStoreInventory.rawValue)

    fun isInRegionCountry(): Boolean
    {
        val country = Country(this)

        // The store's country is mapped through its Country row's regionCountryUid, falling back
        // to the code itself. For example, a store in AA whose row maps to BB matches a selected
        // region with code BB.
        val regionCountryCode: String? = country.findByUid(countryCode)?.regionCountryUid ?: countryCode
        val selectedRegionCountryCode = Region(this).selectedRegion?.countryCode

        // Two nulls compare equal, so a null mapped code and no selected region give true.
        return regionCountryCode == selectedRegionCountryCode
    }

    fun pickupStoreJSON(): String?
    {
        // With org.json, put with a null value removes the key, so missing fields are left out of
        // the payload rather than written as null.
        val json = JSONObject()
        var result: String? = null

        try
        {
            json.put("pickupStoreNumber", uid)
            json.put("pickupStoreName", storeName)
            json.put("address1", addressLine1)
            json.put("city", city)
            json.put("state", state)
            json.put("country", countryCode)
            json.put("postalCode", postalCode)
            json.put("phone", addressLine3)

            result = json.toString()
        }
        catch (exception: JSONException)
        {
            // a value that cannot be encoded leaves the result null
        }

        return result
    }

}
