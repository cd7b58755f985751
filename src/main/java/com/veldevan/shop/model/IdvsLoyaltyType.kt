/*
 * Maps lowercase subtype strings to one of three loyalty categories and stores the matched subtype
 * on that category constant. findByRawValue searches the subtype enums and stores the match
 * through the setters, and getSubtypeValue reads it back. Enum constants are single shared
 * instances, so every holder of a constant sees the same stored subtype, and each later lookup or
 * setter call replaces it.
 */
package com.veldevan.shop.model

enum class IdvsLoyaltyType {
    MilitaryFirstResponder, Studio, SweatCollective;

    enum class IdvsMilitaryFirstResponderType(val rawValue: String) {
        Military("military"),
        FirstResponder("first_responder"),
        HealthCare("health_care"),
        ;

        companion object
    }

    enum class IdvsStudioType(val rawValue: String) {
        Studio("studio"),
        ;

        companion object
    }

    enum class IdvsSweatCollectiveType(val rawValue: String) {
        Athlete("athlete"),
        CoachManager("coach_manager"),
        GroupTrainer("group_fitness_instructor_personal_trainer"),
        Legacy("legacy"),
        SelfEmployedTrainer("self_employed_personal_trainer"),
        StudioGymOwnerManager("studio_gym_owner_manager"),
        TeamStaff("team_staff"),
        ;

        companion object
    }

    /**
     * Stays null until it is set, so getSubtypeValue gives null for MilitaryFirstResponder until
     * then.
     */
    private var mfrType: IdvsMilitaryFirstResponderType? = null
    private var swcType: IdvsSweatCollectiveType? = null

    fun getSubtypeValue(): String? {
        return when (this) {
            MilitaryFirstResponder -> mfrType?.rawValue
            // Studio has only one subtype, so its value is fixed and needs no stored field.
            Studio -> IdvsStudioType.Studio.rawValue
            SweatCollective -> swcType?.rawValue
        }
    }

    fun setMfrType(mfrType: IdvsMilitaryFirstResponderType?) {
        this.mfrType = mfrType
    }

    fun setSwcType(swcType: IdvsSweatCollectiveType?) {
        this.swcType = swcType
    }

    companion object {
        /**
         * Searches military, studio, then sweat subtypes and returns on the first match; null or
         * unknown input yields null. Example: "team_staff" returns SweatCollective holding
         * TeamStaff.
         */
        fun findByRawValue(value: String?): IdvsLoyaltyType? {
            IdvsMilitaryFirstResponderType.values()
                .find { it.rawValue == value }?.let {
                    return MilitaryFirstResponder.apply {
                        setMfrType(it)
                    }
                }

            IdvsStudioType.values()
                .find { it.rawValue == value }?.let {
                    return Studio
                }

            IdvsSweatCollectiveType.values()
                .find { it.rawValue == value }?.let {
                    return SweatCollective.apply {
                        setSwcType(it)
                    }
                }

            return null
        }
    }
}
