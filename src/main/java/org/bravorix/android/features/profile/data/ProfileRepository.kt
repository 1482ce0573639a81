/*
 * Wraps the profile-related ApiService calls in a shared repository that turns each HTTP exchange
 * into a Kotlin Result. Each method builds its request body (a JSON object or a multipart part),
 * awaits the suspend API call, and maps the reply: a 2xx response becomes a value, any other
 * status becomes ApiError.Http with the code and raw error body text, and anything thrown becomes
 * ApiError.Network. The methods keep no state between calls and can be called in any order.
 */
package org.bravorix.android.features.profile.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.core.util.stringOrNull
import org.bravorix.android.features.auth.data.User

@Singleton
class ProfileRepository @Inject constructor(
    private val api: ApiService,
    private val tokenManager: TokenManager
) {
    suspend fun updateProfile(
        firstName: String?,
        lastName: String?,
        nationality: String?,
        weight: Double?,
        gender: String?,
        bikeType: String?,
        language: String?,
        heightCm: Int? = null,
        bodyFat: Double? = null,
        dateOfBirth: String? = null
    ): Result<User> = try {
        // The last three parameters default to null, so callers can leave them out. Keys use the
        // server's snake_case names, so heightCm is sent as height_cm.
        val body = buildJsonObject(
            "first_name" to firstName,
            "last_name" to lastName,
            "nationality" to nationality,
            "weight" to weight,
            "gender" to gender,
            "bike_type" to bikeType,
            "language" to language,
            "height_cm" to heightCm,
            "body_fat" to bodyFat,
            "date_of_birth" to dateOfBirth
        )
        val response = api.updateProfile(body)
        if (response.isSuccessful) {
            // The body is asserted non-null, so an empty successful body throws and is returned as
            // ApiError.Network by the catch below.
            Result.success(User.fromJson(response.body()!!))
        } else {
            Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        }
    } catch (e: Exception) {
        // The catch covers anything thrown in the block, including JSON parsing in User.fromJson,
        // so callers get a failed Result rather than an exception.
        Result.failure(ApiError.Network(e))
    }

    suspend fun uploadProfilePicture(imageData: ByteArray): Result<String> = try {
        // The bytes are sent unchanged and only labelled image/jpeg. The multipart field is named
        // image and the file name is profile.jpg.
        val requestBody = imageData.toRequestBody("image/jpeg".toMediaType())
        val part = MultipartBody.Part.createFormData("image", "profile.jpg", requestBody)
        val response = api.uploadProfilePicture(part)
        if (response.isSuccessful) {
            // If the reply has no profile_picture string, the result is still a success but
            // carries an empty string, so callers should treat an empty value as no URL.
            val picUrl = response.body()?.stringOrNull("profile_picture") ?: ""
            Result.success(picUrl)
        } else {
            Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun deleteProfilePicture(): Result<Unit> = try {
        val response = api.deleteProfilePicture()
        // These calls send no body and return no data, so only the status code decides success or
        // failure.
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun disconnectStrava(): Result<Unit> = try {
        val response = api.disconnectStrava()
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): Result<Unit> = try {
        // Both passwords go in the JSON body under current_password and new_password.
        val body = buildJsonObject(
            "current_password" to currentPassword,
            "new_password" to newPassword
        )
        val response = api.changePassword(body)
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun getDefaultVoiceClubs(): Result<List<Int>> = try {
        val response = api.getDefaultVoiceClubs()
        if (response.isSuccessful) {
            // Entries that are not numeric primitives are dropped. For example, [3, "7", "x",
            // null] yields [3, 7], and a missing club_ids key yields an empty list.
            val ids = response.body()!!.arrayOrNull("club_ids")
                ?.mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }
                ?: emptyList()
            Result.success(ids)
        } else {
            Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun setDefaultVoiceClubs(ids: List<Int>): Result<Unit> = try {
        val body = buildJsonObject {
            // Each id becomes a numeric JSON element, so listOf(4, 9) is sent as
            // {"club_ids":[4,9]}. An empty list sends an empty array.
            putJsonArray("club_ids") { ids.forEach { add(JsonPrimitive(it)) } }
        }
        val response = api.setDefaultVoiceClubs(body)
        if (response.isSuccessful) Result.success(Unit)
        else Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }
}
