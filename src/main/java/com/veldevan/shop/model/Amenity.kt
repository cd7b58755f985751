/*
 * Enumerates store amenities, each holding a snake_case key in rawValue.
 */
package com.veldevan.shop.model

enum class Amenity(rawValue: String) {
    AmbassadorProgram("ambassador_program"),
    ChangeRooms("change_rooms"),
    CoworkingSpace("co_working_space"),
    EventSpace("event_space"),
    FuelSpace("fuel_space"),
    GearTrialProgram("gear_trial_program"),
    GrabAndGoItems("grab_and_go_items"),
    Hemming("hemming"),
    HemmingAndAlterations("hemming_and_alterations"),
    LoungeAndWorkspace("lounge_and_workspace"),
    MatsAndBlocks("mats_and_blocks"),
    MeditationSeats("meditation_seats"),
    MeditationSpace("meditation_space"),
    PowerOutlets("power_outlets"),
    PremiumShowers("premium_showers"),
    PreOrderOnline("pre_order_online"),
    StudioServices("studio_services"),
    SweatStudios("sweat_studios"),
    TowelService("towel_service"),
    TrainingEquipment("training_equipment"),
    TuneBeds("tune_beds"),
    Wifi("wifi")
    ;

    /**
     * An empty companion gives extension functions a receiver, so they can be called as
     * Amenity.someName().
     */
    companion object;

    val rawValue: String

    /**
     * The constructor parameter is not a property; its value is assigned once to the public
     * rawValue here.
     */
    init {
        this.rawValue = rawValue
    }

}
