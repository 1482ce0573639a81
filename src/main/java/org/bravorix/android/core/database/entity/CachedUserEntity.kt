/*
 * Stores one user profile as a Room row in cached_users, keyed by the user's id. from copies a
 * User into a row, and toUser turns a stored row back into a User, field by field. cachedAt is set
 * from the clock when a row is built with from and is never passed into the User. The column
 * defaults apply only where SQL writes a row without those columns.
 */
package org.bravorix.android.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.bravorix.android.features.auth.data.User

/**
 * The signed-in user's profile, kept for offline start. Height and date of birth are not cached.
 */
@Entity(tableName = "cached_users")
data class CachedUserEntity(
    @PrimaryKey
    val id: Int,
    val username: String,
    val email: String,
    @ColumnInfo(name = "first_name")
    val firstName: String?,
    @ColumnInfo(name = "last_name")
    val lastName: String?,
    @ColumnInfo(name = "is_admin", defaultValue = "0")
    val isAdmin: Boolean,
    @ColumnInfo(defaultValue = "0")
    val club: Boolean,
    @ColumnInfo(name = "is_trainer", defaultValue = "0")
    val isTrainer: Boolean,
    @ColumnInfo(name = "strava_connected", defaultValue = "0")
    val stravaConnected: Boolean,
    @ColumnInfo(name = "google_connected")
    val googleConnected: Boolean?,
    val nationality: String?,
    val weight: Double?,
    val gender: String?,
    @ColumnInfo(name = "bike_type")
    val bikeType: String?,
    @ColumnInfo(defaultValue = "en")
    val language: String,
    @ColumnInfo(name = "profile_picture")
    val profilePicture: String?,
    @ColumnInfo(name = "strava_profile_picture")
    val stravaProfilePicture: String?,
    @ColumnInfo(name = "google_picture")
    val googlePicture: String?,
    @ColumnInfo(name = "cached_at")
    val cachedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "body_fat")
    val bodyFat: Double?,
) {
    /**
     * This copies every profile column back, matching by argument name rather than position.
     * cachedAt is the one column left out.
     */
    fun toUser(): User = User(
        id = id,
        username = username,
        email = email,
        firstName = firstName,
        lastName = lastName,
        isAdmin = isAdmin,
        club = club,
        isTrainer = isTrainer,
        stravaConnected = stravaConnected,
        googleConnected = googleConnected,
        nationality = nationality,
        weight = weight,
        gender = gender,
        bikeType = bikeType,
        bodyFat = bodyFat,
        language = language,
        profilePicture = profilePicture,
        stravaProfilePicture = stravaProfilePicture,
        googlePicture = googlePicture,
    )

    companion object {
        // cachedAt is not passed, so it takes System.currentTimeMillis() at the moment of the
        // call. Caching the same user again gives the new row a fresh timestamp.
        fun from(user: User): CachedUserEntity = CachedUserEntity(
            id = user.id,
            username = user.username,
            email = user.email,
            firstName = user.firstName,
            lastName = user.lastName,
            isAdmin = user.isAdmin,
            club = user.club,
            isTrainer = user.isTrainer,
            stravaConnected = user.stravaConnected,
            googleConnected = user.googleConnected,
            nationality = user.nationality,
            weight = user.weight,
            gender = user.gender,
            bikeType = user.bikeType,
            language = user.language,
            profilePicture = user.profilePicture,
            stravaProfilePicture = user.stravaProfilePicture,
            googlePicture = user.googlePicture,
            bodyFat = user.bodyFat,
        )
    }
}
