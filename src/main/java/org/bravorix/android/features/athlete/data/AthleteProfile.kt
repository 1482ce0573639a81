/*
 * Holds an athlete's cycling profile and converts it between a parsed JSON object and a plain map
 * with snake_case keys. fromJson reads each field through the shared JsonObject helpers and turns
 * a missing or unreadable value into null, a default or an empty list instead of failing.
 * toJsonMap writes the fields back and turns nested bikes, injuries and medical conditions into
 * maps through each item's toMap. The coach note fields are read by fromJson but left out of
 * toJsonMap.
 */
package org.bravorix.android.features.athlete.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Every property has a default, so building a profile with no arguments gives null scalars, false
 * equipment flags and empty lists.
 */
data class AthleteProfile(
    val fitnessLevel: String? = null,
    val yearsCycling: Int? = null,
    val estimatedFtp: Int? = null,
    val maxHeartRate: Int? = null,
    val restingHeartRate: Int? = null,
    val weeklyHoursAvailable: Double? = null,
    val preferredTrainingTime: String? = null,
    val indoorOutdoorPreference: String? = null,
    val preferredTrainingDays: List<String> = emptyList(),
    val heartRateMonitor: Boolean = false,
    val powerMeter: Boolean = false,
    val smartTrainer: Boolean = false,
    val bikes: List<Bike> = emptyList(),
    val injuries: List<Injury> = emptyList(),
    val medicalConditions: List<MedicalCondition> = emptyList(),
    val coachNotes: String? = null,
    val coachNotesUpdatedAt: String? = null
) {

    /**
     * Null properties stay in the map as null values and are not dropped, so every key written
     * here is present whatever the profile holds.
     */
    fun toJsonMap(): Map<String, Any?> = mapOf(
        "fitness_level" to fitnessLevel,
        "years_cycling" to yearsCycling,
        "estimated_ftp" to estimatedFtp,
        "max_heart_rate" to maxHeartRate,
        "resting_heart_rate" to restingHeartRate,
        "weekly_hours_available" to weeklyHoursAvailable,
        "preferred_training_time" to preferredTrainingTime,
        "indoor_outdoor_preference" to indoorOutdoorPreference,
        "preferred_training_days" to preferredTrainingDays,
        "heart_rate_monitor" to heartRateMonitor,
        "power_meter" to powerMeter,
        "smart_trainer" to smartTrainer,
        "bikes" to bikes.map { bike -> bike.toMap() },
        "injuries" to injuries.map { injury -> injury.toMap() },
        "medical_conditions" to medicalConditions.map { condition -> condition.toMap() },
    )

    companion object {
        // Weekly hours are read as a string and parsed, so "7.5" becomes 7.5 and "abc" becomes
        // null. Array elements that are not JSON objects are skipped, and a missing array gives an
        // empty list.
        fun fromJson(json: JsonObject): AthleteProfile = AthleteProfile(
            fitnessLevel = json.stringOrNull("fitness_level"),
            yearsCycling = json.intOrNull("years_cycling"),
            estimatedFtp = json.intOrNull("estimated_ftp"),
            maxHeartRate = json.intOrNull("max_heart_rate"),
            restingHeartRate = json.intOrNull("resting_heart_rate"),
            weeklyHoursAvailable = json.stringOrNull("weekly_hours_available")?.toDoubleOrNull(),
            preferredTrainingTime = json.stringOrNull("preferred_training_time"),
            indoorOutdoorPreference = json.stringOrNull("indoor_outdoor_preference"),
            // Elements are JSON primitives; strip the surrounding quotes of their string form
            preferredTrainingDays = json.arrayOrNull("preferred_training_days")?.mapNotNull { value -> value.toString().trim('"') } ?: emptyList(),
            heartRateMonitor = json.boolOrDefault("heart_rate_monitor"),
            powerMeter = json.boolOrDefault("power_meter"),
            smartTrainer = json.boolOrDefault("smart_trainer"),
            bikes = json.arrayOrNull("bikes")?.mapNotNull { value -> (value as? JsonObject)?.let(Bike::fromJson) } ?: emptyList(),
            injuries = json.arrayOrNull("injuries")?.mapNotNull { value -> (value as? JsonObject)?.let(Injury::fromJson) } ?: emptyList(),
            medicalConditions = json.arrayOrNull("medical_conditions")?.mapNotNull { value -> (value as? JsonObject)?.let(MedicalCondition::fromJson) } ?: emptyList(),
            coachNotes = json.stringOrNull("coach_notes"),
            coachNotesUpdatedAt = json.stringOrNull("coach_notes_updated_at")
        )
    }
}
