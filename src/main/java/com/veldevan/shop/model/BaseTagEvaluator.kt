package com.veldevan.shop.model

import com.veldevan.kernel.Version
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.LoginStatus
import com.veldevan.shop.util.ApplicationUtil
import java.util.Calendar
import java.util.Date

/**
 * Evaluates slash-separated tags of the form "<type>/<arg>/…", such as "profile/logged_in/false",
 * against the profile, region, config and the given date.
 */
class BaseTagEvaluator(
    private val contextBearer: DataObject = ProfileInfo(null),
    private val date: Date = Date()
) : TagEvaluator {

    enum class TagType(val rawValue: String) {
        appFeature("app_feature"),
        date("date"),
        filter("filter"),
        hasItemsInYourBag("has_items_in_your_bag"),
        hasNoPreviousOrders("has_no_previous_orders"),
        orders("orders"),
        personalization("personalization"),
        preference("preference"),
        profile("profile"),
        region("region"),
        services("services"),
        target("target")
    }

    /**
     * The name travels in hoursText and the value in orderNumber; a null value is passed where
     * every preference under the name is wanted.
     */
    private fun queryGuestPreferences(preferenceName: String, preferenceValue: String?): List<GuestPreference> {
        val filter = DataObjectFilter()
        filter.hoursText = preferenceName
        filter.orderNumber = preferenceValue // misusing filter here to specify value
        return GuestPreference(contextBearer).findAll<GuestPreference>(filter)
    }

    /**
     * Returns null when the tag type is unknown or its arguments don't fit the type; otherwise
     * returns a pass or fail result.
     */
    override fun evaluate(tag: String, tile: ITile): TagEvaluation? {
        val lowerTag = tag.lowercase()
        val components = lowerTag.split("/")
        val first = components.first()
        val type = TagType.values().firstOrNull { it.rawValue == first } ?: return null
        val info = ProfileInfo(contextBearer).singleton()

        when (type) {

            // Form: app_feature/<key>/<bool>/<regions>, where regions is a comma list such as
            // "en-us,en-ca".
            TagType.appFeature -> {
                var passed: Boolean? = null
                var serviceName: String? = null
                if (components.size >= 2) {
                    serviceName = components.firstTwoJoined
                    // Outside the listed regions the tag passes outright, and with no selected
                    // region it fails. Both checks happen before the config key is looked up.
                    if (components.size > 3) {
                        val selectedRegionCode = Region(contextBearer).selectedRegion?.localeTag?.lowercase()
                        if (selectedRegionCode != null) {
                            // Entries are not trimmed, so "en-us, en-ca" can never match en-ca.
                            val evaluatedRegions = components[3].split(",")
                            if (!evaluatedRegions.contains(selectedRegionCode)) {
                                return TagEvaluation(lowerTag, serviceName, true)
                            }
                        } else {
                            return TagEvaluation(lowerTag, serviceName, false)
                        }
                    }
                    val key = Config.Key.fromString(components[1])
                    if (key != null) {
                        val requiredValue = booleanArgOrTrue(components, 2)
                        // A flag that is not set counts as false, so "app_feature/x/false" passes
                        // for an unset flag.
                        passed = Config.instance.bool(key, false) == requiredValue
                    }
                }
                return if (passed != null && serviceName != null) TagEvaluation(lowerTag, serviceName, passed) else null
            }

            TagType.date -> {
                val c = Calendar.getInstance()
                c.time = date
                // Weekday and month use the device's default time zone. For February 28 in a
                // non-leap year, last_day_of_month passes.
                val weekday = c.get(Calendar.DAY_OF_WEEK)
                val passed: Boolean = when (components.getOrNull(1)) {
                    "sunday" -> weekday == Calendar.SUNDAY
                    "monday" -> weekday == Calendar.MONDAY
                    "tuesday" -> weekday == Calendar.TUESDAY
                    "wednesday" -> weekday == Calendar.WEDNESDAY
                    "thursday" -> weekday == Calendar.THURSDAY
                    "friday" -> weekday == Calendar.FRIDAY
                    "saturday" -> weekday == Calendar.SATURDAY
                    "first_day_of_month" -> c.get(Calendar.DAY_OF_MONTH) == 1
                    "last_day_of_month" -> c.getActualMaximum(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)
                    else -> return null
                }
                return TagEvaluation(lowerTag, type.rawValue, passed)
            }

            // Form: preference/<name>/<value>[/only][/<bool>]. For example,
            // "preference/gender/women/only/false" passes unless women is the only gender
            // preference.
            TagType.preference -> {
                var passed: Boolean? = null
                if (components.size >= 3) {
                    val region = components[1]
                    val preferenceName = components[2]
                    val isOnly = (components.getOrElse(3) { "" }) == "only"
                    val requiredValue = booleanArgOrTrue(components, if (isOnly) 4 else 3)

                    // When both flags are on and the dominant affinity is women or men, it decides
                    // the result and stored preferences are not read.
                    if (region == "gender" && Config.instance.isGenderAffinityEnabled() && Config.instance.isGenderAffinityPreferenceTagEvaluationEnabled()) {
                        val affinity = GenderAffinity(contextBearer)
                        when (affinity.singular.DominantAffinity()) {
                            GenderAffinity.Affinity.Female -> passed = (preferenceName == "women") == requiredValue
                            GenderAffinity.Affinity.Male -> passed = (preferenceName == "men") == requiredValue
                            else -> {}
                        }
                    }
                    if (passed == null) {
                        // "unknown" passes when no preference at all exists under the name.
                        passed = if (preferenceName == "unknown") {
                            (queryGuestPreferences(region, null).firstOrNull() == null) == requiredValue
                        } else {
                            val existsRegionSpecificPreference = queryGuestPreferences(region, preferenceName).isNotEmpty()
                            if (isOnly) {
                                (existsRegionSpecificPreference && queryGuestPreferences(region, null).size == 1) == requiredValue
                            } else {
                                existsRegionSpecificPreference == requiredValue
                            }
                        }
                    }
                }
                return if (passed != null) TagEvaluation(lowerTag, type.rawValue, passed) else null
            }

            // Only logged_in compares against the trailing bool. The first-name checks ignore it,
            // and an empty first name counts as unknown.
            TagType.profile -> {
                var passed: Boolean? = null
                var serviceName: String? = null
                if (components.size >= 2) {
                    serviceName = components.firstTwoJoined
                    val micro = components[1]
                    val requiredValue = booleanArgOrTrue(components, 2)
                    passed = when {
                        micro == "logged_in" -> LoginStatus.isLoggedIn() == requiredValue
                        micro == "first_name_known" -> (info.firstName?.isNotEmpty() ?: false)
                        micro == "first_name_unknown" -> !(info.firstName?.isNotEmpty() ?: false)
                        else -> return null
                    }
                }
                return if (passed != null && serviceName != null) TagEvaluation(lowerTag, serviceName, passed) else null
            }

            TagType.region -> {
                // Needs exactly two components. With no selected region the comparison is against
                // null and fails.
                return if (components.size == 2 && components.last().isNotEmpty()) {
                    TagEvaluation(
                        lowerTag,
                        type.rawValue,
                        components.last().lowercase() == Region(contextBearer).selectedRegion?.uid?.lowercase()
                    )
                } else {
                    null
                }
            }

            // Passes whatever arguments follow.
            TagType.services -> return TagEvaluation(lowerTag, type.rawValue, true)

            // Any incomplete order fails the tag. Otherwise guests pass, and logged-in users pass
            // only once the order-history sync is cached.
            TagType.hasNoPreviousOrders -> {
                val orderStatusFilter = DataObjectFilter()
                orderStatusFilter.orderState = OrderState.INCOMPLETE
                return if (Order(contextBearer).findAll<Order>(orderStatusFilter).isNotEmpty()) {
                    TagEvaluation(lowerTag, type.rawValue, false)
                } else {
                    val order = AuthAction(AuthAction.AuthActionType.OrderHistorySync)
                    TagEvaluation(lowerTag, type.rawValue, order.isCached || !LoginStatus.isLoggedIn())
                }
            }

            TagType.orders -> {
                if (components.size >= 2) {
                    val serviceName = components[1]
                    val requiredValue = booleanArgOrTrue(components, 2)
                }
                // orders tags never produce an evaluation
                return null
            }

            TagType.personalization -> {
                // personalization tags with at least three components always evaluate to false
                return if (components.size >= 3) TagEvaluation(lowerTag, type.rawValue, false) else null
            }

            // Form: target/<platform>/<version>/<bool>. "target/android/5.0/false" passes only
            // while the running version is below 5.0. An empty platform yields null.
            TagType.target -> {
                var passed: Boolean? = null
                if (components.size >= 2) {
                    val serviceName = components[1]
                    if (serviceName.isNotEmpty()) {
                        passed = if (!platformKeys.contains(serviceName)) {
                            false
                        } else if (components.size >= 3) {
                            val onOrAfterVersion = Version.parse(components[2])
                            val current = Version.parse(ApplicationUtil.versionName())
                            // versions that don't parse evaluate to false
                            onOrAfterVersion != null && current != null && if (booleanArgOrTrue(components, 3)) {
                                current.compareTo(onOrAfterVersion) >= 0
                            } else {
                                current.compareTo(onOrAfterVersion) < 0
                            }
                        } else {
                            true
                        }
                    }
                }
                return if (passed != null) TagEvaluation(lowerTag, type.rawValue, passed) else null
            }

            // filter and hasItemsInYourBag tags are not evaluated here
            else -> return null
        }
    }

    /**
     * Requires at least two elements. ["profile","logged_in","false"] gives "profile/logged_in",
     * so trailing arguments are kept out of the service name.
     */
    private val List<String>.firstTwoJoined: String
        get() {
            return "${this[0]}/${this[1]}"
        }

    /**
     * A missing argument gives true, but a present one is true only if it reads "true" in any
     * case. "profile/logged_in/" splits with an empty last component and so gives false.
     */
    private fun booleanArgOrTrue(splitString: List<String>, argNumber: Int): Boolean {
        return when (argNumber) {
            in splitString.indices -> {
                splitString[argNumber].toBoolean()
            }
            else -> true // default value
        }
    }

    companion object {
        private val platformKeys = setOf("android", "app")
    }
}
