/*
 * Keeps the app's user settings in one Preferences DataStore and exposes each setting as a
 * read-only Flow paired with a suspend setter. Each Flow maps the shared data stream to one key
 * and substitutes a default when that key has never been written. Each setter runs a single edit
 * transaction on the same store. Because all Flows share one source, a write to any key makes
 * every Flow emit again.
 */
package org.bravorix.android.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's one preferences file; the delegate keeps a single instance per process. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Uses the application context, so all injected users read and write through one store tied to the
 * app rather than to a screen.
 */
@Singleton
class PreferencesManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val aiConsentKey = booleanPreferencesKey("ai_coach_consent")
    // Emits false until consent is stored, so a fresh install starts without consent. Any key
    // change re-runs this map, so collectors may receive the same value more than once.
    val aiConsentAccepted: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[aiConsentKey] ?: false }

    private val responseStyleKey = stringPreferencesKey("ai_response_style")
    // A missing key yields the default style string. A stored value is returned exactly as
    // written, with no check against any list of styles.
    val responseStyle: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[responseStyleKey] ?: "pogacar_calm_pro" }

    private val languageKey = stringPreferencesKey("language")
    val language: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[languageKey] ?: "en" }

    private val darkModeKey = stringPreferencesKey("dark_mode")
    val darkMode: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[darkModeKey] ?: "dark" }

    private val onboardingKey = booleanPreferencesKey("has_completed_onboarding")
    val hasCompletedOnboarding: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[onboardingKey] ?: false }

    private val feedAutoSwitchDateKey = stringPreferencesKey("feed_auto_switch_date")
    // An absent key reads as an empty string, so collectors cannot tell an unset date from one
    // saved as empty. The same holds for the other empty-string defaults below.
    val feedAutoSwitchDate: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[feedAutoSwitchDateKey] ?: "" }

    private val feedManualModeKey = stringPreferencesKey("feed_manual_mode")
    val feedManualMode: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[feedManualModeKey] ?: "" }

    private val fcmTokenKey = stringPreferencesKey("fcm_token")
    val fcmToken: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[fcmTokenKey] ?: "" }

    private val notificationsEnabledKey = booleanPreferencesKey("notifications_enabled")
    val notificationsEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[notificationsEnabledKey] ?: false }

    private val biometricLockKey = booleanPreferencesKey("biometric_lock_enabled")
    val biometricLockEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs -> prefs[biometricLockKey] ?: false }

    private val lastFeedSyncTimestampKey = stringPreferencesKey("last_feed_sync_timestamp")
    val lastFeedSyncTimestamp: Flow<String> =
        context.dataStore.data.map { prefs -> prefs[lastFeedSyncTimestampKey] ?: "" }

    // edit applies the lambda as one atomic read-modify-write and suspends until the change is
    // persisted. If the write fails, the exception reaches the caller and the stored value is left
    // unchanged.
    suspend fun setAiConsent(accepted: Boolean) {
        context.dataStore.edit { prefs -> prefs[aiConsentKey] = accepted }
    }

    suspend fun setResponseStyle(style: String) {
        context.dataStore.edit { prefs -> prefs[responseStyleKey] = style }
    }

    suspend fun setLanguage(lang: String) {
        context.dataStore.edit { prefs -> prefs[languageKey] = lang }
    }

    suspend fun setDarkMode(mode: String) {
        context.dataStore.edit { prefs -> prefs[darkModeKey] = mode }
    }

    // Only ever writes true, and no method here clears the flag, so onboarding stays complete
    // until the store itself is cleared.
    suspend fun setOnboardingComplete() {
        context.dataStore.edit { prefs -> prefs[onboardingKey] = true }
    }

    suspend fun setFeedAutoSwitchDate(date: String) {
        context.dataStore.edit { prefs -> prefs[feedAutoSwitchDateKey] = date }
    }

    suspend fun setFeedManualMode(modeJson: String) {
        context.dataStore.edit { prefs -> prefs[feedManualModeKey] = modeJson }
    }

    suspend fun setFcmToken(token: String) {
        context.dataStore.edit { prefs -> prefs[fcmTokenKey] = token }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[notificationsEnabledKey] = enabled }
    }

    suspend fun setBiometricLockEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[biometricLockKey] = enabled }
    }

    // Stores the timestamp string as given, with no format check, so readers of
    // lastFeedSyncTimestamp must parse it themselves.
    suspend fun setLastFeedSyncTimestamp(timestamp: String) {
        context.dataStore.edit { prefs -> prefs[lastFeedSyncTimestampKey] = timestamp }
    }
}
