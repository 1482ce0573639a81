package org.bravorix.android.core.network

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the session: access and refresh tokens and the signed-in user's id and name. Backed by
 * SharedPreferences, so every read is synchronous and sees the latest write.
 */
@Singleton
class TokenManager @Inject constructor(
    @ApplicationContext context: Context,
) {
    companion object {
        private const val PREFS_NAME = "auth_tokens"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_LAST_REFRESH_AT = "last_refresh_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val accessToken: String? get() = prefs.getString(KEY_ACCESS_TOKEN, null)

    val refreshToken: String? get() = prefs.getString(KEY_REFRESH_TOKEN, null)

    /** Epoch milliseconds of the last [saveTokens]; 0 when tokens were never saved. */
    val lastRefreshAt: Long get() = prefs.getLong(KEY_LAST_REFRESH_AT, 0L)

    /** -1 when no user is signed in. */
    var userId: Int
        get() = prefs.getInt(KEY_USER_ID, -1)
        set(value) = prefs.edit().putInt(KEY_USER_ID, value).apply()

    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    fun saveTokens(access: String, refresh: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, access)
            .putString(KEY_REFRESH_TOKEN, refresh)
            .putLong(KEY_LAST_REFRESH_AT, System.currentTimeMillis())
            .apply()
    }

    fun isLoggedIn(): Boolean = accessToken != null

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
