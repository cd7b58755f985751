/*
 * Groups enum types, one JSON data class and empty nested holder classes under GIHAPI. Most enums
 * pair each case with the string it maps to in JSON. Only Region and ReasonCode can look a case up
 * from that string, and every other companion object is empty. Phone is marked for Moshi code
 * generation and reads its country code from the snake-case country_code key.
 */
package com.veldevan.shop.network.gih.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

class GIHAPI {
    /**
     * Unlike the other enums here, FieldGroup carries no raw string value.
     */
    enum class FieldGroup {
        BaseInfo,
        AdditionalInfo,
        PreferencesInfo,
        RetailAddressInfo,
        EmployeeInfo,
        MembershipInfo
    }

    enum class VerificationStatus(val rawValue: String) {
        Success("Success"),
        Rejected("Rejected"),
        Revoked("Revoked"),
        Cancelled("Cancelled")

        /**
         * The lone semicolon ends the case list, which Kotlin requires before the companion object
         * that follows.
         */
        ;

        companion object {
        }
    }

    enum class ProgramCode(val rawValue: String) {
        /**
         * Raw values here contain spaces, so they differ from the case names: FirstResponder maps
         * to "First Responder".
         */
        FirstResponder("First Responder"),
        HealthCareWorker("Health Care Worker"),
        Military("Military")

        ;

        companion object {
        }
    }

    /**
     * number is required and countryCode may be null; GIHAPI_PhoneJsonAdapter enforces this when
     * reading.
     */
    @JsonClass(generateAdapter = true)
    data class Phone(
        val number: String,
        @Json(name = "country_code") val countryCode: String?
    )

    /**
     * rawValue is private, so code outside the enum cannot read the string through this property;
     * Status, RegistrationSource and IncludedType do the same.
     */
    enum class AddressType(private val rawValue: String) {
        Shipping("Shipping");

        companion object {
        }
    }

    enum class GuestType(val rawValue: String) {
        Guest("Guest"),
        Employee("Employee"),
        BoardOfDirectors("BoardOfDirectors"),
        SweatCollective("SweatCollective"),
        LoyaltyGuest("LoyaltyGuest"),
        VeldevanAlumni("VeldevanAlumni"),
        Ambassador("Ambassador"),
        Mirror("Mirror"),
        Member("Member");

        companion object {
        }
    }

    enum class Status(private val rawValue: String) {
        Active("Active"),
        Inactive("Inactive");

        companion object {
        }
    }

    enum class PaymentMethod(val rawValue: String) {
        CreditCard("CreditCard"),
        GiftCard("GiftCard");

        companion object {
        }
    }

    enum class Region(val rawValue: String) {
        /**
         * Raw values are upper-case country codes, for example Usa maps to "USA".
         */
        Usa("USA"),
        Can("CAN");

        companion object {
            /**
             * Compares s case-sensitively with each rawValue in declaration order.
             * fromRawValue("USA") returns Usa, while "usa", an unknown string or null returns
             * null.
             */
            inline fun fromRawValue(s: String?): Region? {
                return values().firstOrNull() { it.rawValue == s }
            }
        }
    }

    enum class RegistrationSource(private val rawValue: String) {
        Desktop("DESKTOP"),
        ShopApp("SHOPAPP"),
        BbrApp("BBRAPP"),
        /**
         * The raw value differs from the case name: AndroidApp maps to "ANDROIDSHOPAPP".
         */
        AndroidApp("ANDROIDSHOPAPP"),
        ServiceCloud("SERVICECLOUD"),
        ConciergeApp("CONCIERGEAPP"),
        OsbApp("OSBAPP");

        companion object {
        }
    }

    enum class EmployeeTimeType(val rawValue: String) {
        FullTime("FullTime"),
        PartTime("PartTime")

        ;

        companion object {
        }
    }

    /**
     * Raw values are hyphenated language tags, for example Fr_CA maps to "fr-CA", whereas
     * LocaleCode.Fr_CA uses the underscore form "fr_CA".
     */
    enum class PreferredLanguage(val rawValue: String) {
        En("en"),
        Fr_CA("fr-CA"),
        Fr_FR("fr-FR"),
        Cmn("cmn"),
        Cmn_Hans("cmn-Hans"),
        Cmn_Hant("cmn-Hant"),
        Ko("ko"),
        Ja("ja"),
        De("de")

        ;

        companion object {
        }
    }

    enum class ReasonCode(val rawValue: String) {
        GuestRequest("GUEST_REQUEST"),
        ProgramViolation("PROGRAM_VIOLATION");

        companion object {
            /**
             * Matches exactly on rawValue: "PROGRAM_VIOLATION" returns ProgramViolation, but
             * "ProgramViolation" or null returns null.
             */
            inline fun fromRawValue(s: String?): ReasonCode? {
                return ReasonCode.values().firstOrNull() { it.rawValue == s }
            }
        }
    }

    /**
     * Raw values use an underscore between language and country, for example "en_CA".
     */
    enum class LocaleCode(val rawValue: String) {
        En_US("en_US"),
        En_CA("en_CA"),
        Fr_CA("fr_CA")
        ;

        companion object {
        }
    }

    enum class Gender(val rawValue: String) {
        Male("Male"),
        Female("Female"),
        NonBinary("NonBinary"),
        PreferNotToSay("PreferNotToSay"),
        GenderFluid("GenderFluid"),
        GenderNeutral("GenderNeutral"),
        Transgender("Transgender"),
        Other("Other")
        ;

        companion object {
        }
    }

    /**
     * Raw values are all lowercase, for example Taxexemption maps to "taxexemption".
     */
    enum class IncludedType(private val rawValue: String) {
        Address("address"),
        LoyaltyProgram("loyaltyprogram"),
        Taxexemption("taxexemption"),
        Guest("guest");

        companion object {
        }
    }

    /**
     * Field, its nested attribute classes, Query, Error and Endpoint hold nothing but empty
     * companion objects.
     */
    class Field {
        companion object

        class AddressAttributes {
            companion object
        }

        class GuestAttributes {
            companion object
        }

        class LoyaltyProgramsAttributes {
            companion object
        }

        class TaxExemptionAttributes {
            companion object
        }
    }

    class Query {
        companion object
    }

    class Error {
        companion object
    }

    class Endpoint {
        companion object
    }

    companion object
}
