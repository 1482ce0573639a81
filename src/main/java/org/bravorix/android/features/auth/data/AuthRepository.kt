/*
 * Signs users in and out against the remote API and keeps the resulting session on the device.
 * Login, registration and Google sign-in each post a JSON body and require both a token and a
 * refresh token in the reply. They store both tokens through TokenManager, then take the user
 * either from the reply's "user" object or from a follow-up getProfile call. Each path that yields
 * a user also writes its id and username to TokenManager and caches it through UserDao. HTTP
 * failures come back as ApiError.Http with the status and error body, and any thrown exception
 * becomes ApiError.Network.
 */
package org.bravorix.android.features.auth.data

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.serialization.json.JsonObject

import org.bravorix.android.core.database.dao.AiCacheDao
import org.bravorix.android.core.database.dao.UserDao
import org.bravorix.android.core.database.entity.CachedUserEntity
import org.bravorix.android.core.network.ApiConfig
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.core.util.boolOrDefault
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.core.util.stringOrNull

@Singleton
class AuthRepository @Inject constructor(
    private val api: ApiService,
    private val tokenManager: TokenManager,
    private val userDao: UserDao,
    private val aiCacheDao: AiCacheDao
) {
    /**
     * Converts the user with CachedUserEntity.from and upserts it, so the sign-in paths and
     * getProfile all keep the stored copy current.
     */
    suspend fun cacheUser(user: User) {
        userDao.upsert(CachedUserEntity.from(user))
    }

    /**
     * Reads only the local database, never the network, and gives null when no cached row exists.
     */
    suspend fun getCachedUser(): User? =
        userDao.getCachedUser()?.toUser()

    suspend fun login(username: String, password: String): Result<User> {
        return try {
            val body = buildJsonObject(
                "username" to username,
                "password" to password
            )
            val response = api.login(body)
            // A non-success status returns before any token is stored, carrying the status code
            // and the raw error body, which may be null.
            if (!response.isSuccessful) {
                val error = response.errorBody()?.string()
                return Result.failure(ApiError.Http(response.code(), error))
            }
            // A null body throws here, and the catch below reports it as ApiError.Network.
            val json = response.body()!!
            // A missing token or refresh token becomes a synthetic 500 before saveTokens runs, so
            // a reply with only one of them stores nothing.
            val token = json.stringOrNull("token") ?: return Result.failure(
                ApiError.Http(500, "No access token")
            )
            val refreshToken = json.stringOrNull("refresh_token") ?: return Result.failure(
                ApiError.Http(500, "No refresh token")
            )
            // Tokens are saved before the user is resolved, so they stay stored even if the
            // getProfile fallback below then fails.
            tokenManager.saveTokens(token, refreshToken)
            // A missing key, a JSON null or a non-object value all give null here and send the
            // flow to getProfile.
            val userJson = json["user"] as? JsonObject
            if (userJson != null) {
                val user = User.fromJson(userJson)
                tokenManager.userId = user.id
                tokenManager.username = user.username
                cacheUser(user)
                Result.success(user)
            } else {
                // Fetch profile separately
                getProfile()
            }
        } catch (e: Exception) {
            // Exceptions thrown by User.fromJson also land here and are reported as
            // ApiError.Network.
            Result.failure(ApiError.Network(e))
        }
    }

    /**
     * Follows the same token and user handling as login, sending the extra profile fields under
     * snake_case keys.
     */
    suspend fun register(
        username: String,
        email: String,
        password: String,
        firstName: String,
        lastName: String
    ): Result<User> {
        return try {
            val body = buildJsonObject(
                "username" to username,
                "email" to email,
                "password" to password,
                "first_name" to firstName,
                "last_name" to lastName
            )
            val response = api.register(body)
            if (!response.isSuccessful) {
                val error = response.errorBody()?.string()
                return Result.failure(ApiError.Http(response.code(), error))
            }
            val json = response.body()!!
            val token = json.stringOrNull("token") ?: return Result.failure(
                ApiError.Http(500, "No access token")
            )
            val refreshToken = json.stringOrNull("refresh_token") ?: return Result.failure(
                ApiError.Http(500, "No refresh token")
            )
            tokenManager.saveTokens(token, refreshToken)
            val userJson = json["user"] as? JsonObject
            if (userJson != null) {
                val user = User.fromJson(userJson)
                tokenManager.userId = user.id
                tokenManager.username = user.username
                cacheUser(user)
                Result.success(user)
            } else {
                getProfile()
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    /**
     * isGoogleAccount defaults to false, so callers only see true when the server flags the
     * address.
     */
    data class ForgotPasswordResult(val message: String, val isGoogleAccount: Boolean = false)

    suspend fun forgotPassword(email: String): Result<ForgotPasswordResult> {
        return try {
            val body = buildJsonObject("email" to email)
            val response = api.forgotPassword(body)
            if (response.isSuccessful) {
                val json = response.body()
                // A null body yields false without calling boolOrDefault.
                val isGoogle = json?.boolOrDefault("google_account") ?: false
                // When the body or its "message" field is absent, the text falls back to "Reset
                // email sent".
                Result.success(ForgotPasswordResult(json?.stringOrNull("message") ?: "Reset email sent", isGoogle))
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    suspend fun getProfile(): Result<User> {
        return try {
            val response = api.getProfile()
            if (!response.isSuccessful) {
                // A 401 is reported as ApiError.Unauthorized rather than Http, which separates it
                // from other failed statuses.
                if (response.code() == 401) {
                    return Result.failure(ApiError.Unauthorized)
                }
                return Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
            val json = response.body()!!
            // Here the whole body is parsed as the user, unlike the sign-in replies, where it sits
            // under "user".
            val user = User.fromJson(json)
            tokenManager.userId = user.id
            tokenManager.username = user.username
            cacheUser(user)
            Result.success(user)
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    suspend fun logout() {
        try {
            // The server is called only when a refresh token is stored, and any exception from
            // that call is swallowed.
            val refreshToken = tokenManager.refreshToken
            if (refreshToken != null) {
                api.logout(buildJsonObject("refresh_token" to refreshToken))
            }
        } catch (_: Exception) {
        } finally {
            // Runs in finally, so the tokens are cleared even when the server call throws.
            tokenManager.clearAll()
            // A failure while clearing the caches is ignored so it cannot stop the logout. The
            // cached user goes too, so no profile outlives its account's session.
            try {
                userDao.deleteAll()
                aiCacheDao.clearAllMessages()
                aiCacheDao.clearAllSessions()
            } catch (_: Exception) {}
        }
    }

    /**
     * Sends only the ID token, then uses the same token checks and user resolution as login.
     */
    suspend fun googleLogin(idToken: String): Result<User> {
        return try {
            val body = buildJsonObject("id_token" to idToken)
            val response = api.googleLogin(body)
            if (!response.isSuccessful) {
                val error = response.errorBody()?.string()
                return Result.failure(ApiError.Http(response.code(), error))
            }
            val json = response.body()!!
            val token = json.stringOrNull("token") ?: return Result.failure(
                ApiError.Http(500, "No access token")
            )
            val refreshToken = json.stringOrNull("refresh_token") ?: return Result.failure(
                ApiError.Http(500, "No refresh token")
            )
            tokenManager.saveTokens(token, refreshToken)
            val userJson = json["user"] as? JsonObject
            if (userJson != null) {
                val user = User.fromJson(userJson)
                tokenManager.userId = user.id
                tokenManager.username = user.username
                cacheUser(user)
                Result.success(user)
            } else {
                getProfile()
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    /**
     * Posts the code to a URL built from ApiConfig.baseUrl, so this call does not depend on a path
     * fixed in ApiService. Nothing is stored locally, and success carries no data.
     */
    suspend fun stravaCallback(code: String): Result<Unit> {
        return try {
            val url = "${ApiConfig.baseUrl}auth/strava/mobile-callback"
            val body = buildJsonObject("code" to code)
            val response = api.stravaCallback(url, body)
            if (response.isSuccessful) {
                Result.success(Unit)
            } else {
                Result.failure(ApiError.Http(response.code(), response.errorBody()?.string()))
            }
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    /**
     * Delegates to TokenManager without any network or database call.
     */
    fun isLoggedIn(): Boolean = tokenManager.isLoggedIn()

    /**
     * Builds a user from TokenManager fields alone. A userId of zero or below means no user is
     * stored, so the result is null. For example, userId 42 with a null username gives a User with
     * id 42 and name "User".
     */
    fun getMinimalUser(): User? {
        val userId = tokenManager.userId
        if (userId <= 0) return null
        return User(
            id = userId,
            username = tokenManager.username ?: "User",
            email = ""
        )
    }
}
