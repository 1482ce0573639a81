/*
 * Holds a user's account and profile data and builds it from a JSON object. fromJson reads each
 * key through two imported JsonObject helpers, defaulting absent id, username, email and language
 * and turning flag values into Booleans. The computed properties derive a display name, initials
 * and one picture URL from the stored fields.
 */
package org.bravorix.android.features.auth.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

/**
 * Only id, username and email are required; every other field has a default.
 */
data class User(
    val id: Int,
    val username: String,
    val email: String,
    val firstName: String? = null,
    val lastName: String? = null,
    val isAdmin: Boolean = false,
    val club: Boolean = false,
    val isTrainer: Boolean = false,
    val stravaConnected: Boolean = false,
    val googleConnected: Boolean? = null,
    val nationality: String? = null,
    val weight: Double? = null,
    val gender: String? = null,
    val bikeType: String? = null,
    val heightCm: Int? = null,
    val bodyFat: Double? = null,
    val dateOfBirth: String? = null,
    val language: String = "en",
    val profilePicture: String? = null,
    val stravaProfilePicture: String? = null,
    val googlePicture: String? = null
) {
    val fullName: String
        get() {
            // listOfNotNull drops absent names, so firstName "Ana" with no lastName gives "Ana",
            // and with neither name the username is returned.
            val parts = listOfNotNull(firstName, lastName)
            return if (parts.isNotEmpty()) parts.joinToString(" ") else username
        }

    /**
     * The order sets priority: an uploaded picture beats the Strava one, which beats the Google
     * one; the result is null only if all three are null.
     */
    val bestProfilePictureUrl: String?
        get() = profilePicture ?: stravaProfilePicture ?: googlePicture

    val initials: String
        get() {
            // An empty firstName has no first char and falls back to the username. For example,
            // firstName null, username "bob" and lastName "Lee" give "BL".
            val f = firstName?.firstOrNull() ?: username.firstOrNull() ?: '?'
            val l = lastName?.firstOrNull()
            return if (l != null) "${f.uppercaseChar()}${l.uppercaseChar()}"
            else f.uppercaseChar().toString()
        }

    // Boolean flags may arrive as a String or an Int
    companion object {
        private fun intOrNull(json: JsonObject, key: String): Int? = json.intOrNull(key)
        private fun stringOrNull(json: JsonObject, key: String): String? = json.stringOrNull(key)

        /**
         * An absent id becomes 0, and an absent username or email becomes an empty string rather
         * than null.
         */
        fun fromJson(json: JsonObject) = User(
            id               = intOrNull(json, "id") ?: 0,
            username         = stringOrNull(json, "username") ?: "",
            email            = stringOrNull(json, "email") ?: "",
            firstName        = stringOrNull(json, "first_name"),
            lastName         = stringOrNull(json, "last_name"),
            isAdmin = run {
                // The string form is tried first and, when present, decides alone: "1" or "TRUE"
                // gives true, while "0" or "yes" gives false. The integer form counts only when no
                // string is read, and then only 1 is true.
                val v = stringOrNull(json, "is_admin")
                if (v != null) v == "1" || v.equals("true", ignoreCase = true)
                else intOrNull(json, "is_admin") == 1
            },
            club = run {
                val v = stringOrNull(json, "club")
                if (v != null) v == "1" || v.equals("true", ignoreCase = true)
                else intOrNull(json, "club") == 1
            },
            isTrainer = run {
                val v = stringOrNull(json, "is_trainer")
                if (v != null) v == "1" || v.equals("true", ignoreCase = true)
                else intOrNull(json, "is_trainer") == 1
            },
            stravaConnected = run {
                val v = stringOrNull(json, "strava_connected")
                if (v != null) v == "1" || v.equals("true", ignoreCase = true)
                else intOrNull(json, "strava_connected") == 1
            },
            googleConnected  = stringOrNull(json, "google_connected")?.let { it == "1" || it.equals("true", true) },
            nationality      = stringOrNull(json, "nationality"),
            weight           = stringOrNull(json, "weight")?.toDoubleOrNull(),
            gender           = stringOrNull(json, "gender"),
            bikeType         = stringOrNull(json, "bike_type"),
            heightCm         = intOrNull(json, "height_cm"),
            bodyFat          = stringOrNull(json, "body_fat")?.toDoubleOrNull(),
            dateOfBirth      = stringOrNull(json, "date_of_birth"),
            language         = stringOrNull(json, "language") ?: "en",
            profilePicture   = stringOrNull(json, "profile_picture"),
            stravaProfilePicture = stringOrNull(json, "strava_profile_picture"),
            googlePicture    = stringOrNull(json, "google_picture")
        )
    }
}
