package org.bravorix.android.features.profile.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.bravorix.android.core.database.dao.UserDao
import org.bravorix.android.core.database.entity.CachedUserEntity
import org.bravorix.android.core.datastore.PreferencesManager
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.notifications.NotificationHelper
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.features.auth.data.AuthRepository
import org.bravorix.android.features.auth.data.User
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.data.ClubRepository
import org.bravorix.android.features.profile.data.ProfileRepository

/**
 * Holds profile, clubs and settings state for the profile screen, loading the profile, clubs and
 * default voice clubs as soon as it is created.
 */
class ProfileViewModel @Inject constructor(
    private val profileRepo: ProfileRepository,
    private val authRepo: AuthRepository,
    private val prefs: PreferencesManager,
    private val clubRepository: ClubRepository,
    private val notificationHelper: NotificationHelper,
    private val connectivityObserver: ConnectivityObserver,
    private val userDao: UserDao
) : ViewModel() {
    val darkMode: Flow<String> = prefs.darkMode
    val language: Flow<String> = prefs.language
    val notificationsEnabled: Flow<Boolean> = notificationHelper.notificationsEnabled
    val biometricLockEnabled: Flow<Boolean> = prefs.biometricLockEnabled

    private val _user = MutableStateFlow<User?>(null)
    val user: StateFlow<User?> = _user.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _saveSuccess = MutableStateFlow(false)
    val saveSuccess: StateFlow<Boolean> = _saveSuccess.asStateFlow()

    private val _clubs = MutableStateFlow<List<Club>>(emptyList())
    val clubs: StateFlow<List<Club>> = _clubs.asStateFlow()

    private val _defaultVoiceClubIds = MutableStateFlow<List<Int>>(emptyList())
    val defaultVoiceClubIds: StateFlow<List<Int>> = _defaultVoiceClubIds.asStateFlow()

    init {
        loadProfile()
        loadClubs()
        loadDefaultVoiceClubs()
        viewModelScope.launch {
            // Fetches the profile again each time connectivity returns, replacing any cached or
            // stale copy.
            connectivityObserver.reconnectEvent.collect { loadProfile() }
        }
    }

    fun setBiometricLock(enabled: Boolean) {
        viewModelScope.launch { prefs.setBiometricLockEnabled(enabled) }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // Offline: skip the network call and fall back to the cached user if none is loaded yet.
            if (!connectivityObserver.currentlyConnected()) {
                // Only fills an empty user, so going offline never replaces a profile that is
                // already shown.
                if (_user.value == null) {
                    userDao.getCachedUser()?.toUser()?.let { _user.value = it }
                }
                return@launch
            }
            authRepo.getProfile()
                .onSuccess { profile ->
                    _user.value = profile
                    // A failed cache write is ignored; the fresh profile is still shown.
                    try {
                        userDao.upsert(CachedUserEntity.from(profile))
                    } catch (_: Exception) {
                    }
                }
                .onFailure { error ->
                    // Keep the already shown profile on network errors.
                    if (_user.value != null && error is ApiError.Network) return@onFailure
                    if (_user.value == null) {
                        userDao.getCachedUser()?.toUser()?.let {
                            _user.value = it
                            // onFailure is inline, so this returns from the whole coroutine: a
                            // cached user is shown and no error is set.
                            return@launch
                        }
                    }
                    // Uses the ApiError display text when there is one, otherwise the raw
                    // exception message.
                    _error.value = (error as? ApiError)?.displayMessage ?: error.message
                }
        }
    }

    private fun loadClubs() {
        viewModelScope.launch {
            clubRepository.getMyClubs().onSuccess { _clubs.value = it }
        }
    }

    fun loadDefaultVoiceClubs() {
        viewModelScope.launch {
            profileRepo.getDefaultVoiceClubs().onSuccess { _defaultVoiceClubIds.value = it }
        }
    }

    fun setDefaultVoiceClubs(ids: List<Int>) {
        // Updates the UI before the server call, and the server result is not checked, so a failed
        // save leaves the local list unchanged.
        _defaultVoiceClubIds.value = ids
        viewModelScope.launch {
            profileRepo.setDefaultVoiceClubs(ids)
        }
    }

    fun updateProfile(
        firstName: String?, lastName: String?, nationality: String?,
        weight: Double?, gender: String?, bikeType: String?, language: String,
        heightCm: Int? = null, bodyFat: Double? = null, dateOfBirth: String? = null,
    ) {
        viewModelScope.launch {
            _isSaving.value = true
            _error.value = null
            _saveSuccess.value = false
            profileRepo.updateProfile(
                firstName, lastName, nationality, weight, gender, bikeType, language,
                heightCm, bodyFat, dateOfBirth
            )
                .onSuccess { _user.value = it; _saveSuccess.value = true }
                .onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            // Runs after either branch, so the spinner always stops, even on failure.
            _isSaving.value = false
        }
    }

    fun uploadProfilePicture(imageData: ByteArray) {
        viewModelScope.launch {
            _isSaving.value = true
            profileRepo.uploadProfilePicture(imageData)
                .onSuccess { loadProfile() }
                .onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
            _isSaving.value = false
        }
    }

    fun deleteProfilePicture() {
        viewModelScope.launch {
            profileRepo.deleteProfilePicture().onSuccess { loadProfile() }
        }
    }

    fun changePassword(currentPassword: String, newPassword: String) {
        viewModelScope.launch {
            profileRepo.changePassword(currentPassword, newPassword)
                .onSuccess { _error.value = null }
                .onFailure { _error.value = (it as? ApiError)?.displayMessage ?: it.message }
        }
    }

    fun disconnectStrava() {
        viewModelScope.launch {
            profileRepo.disconnectStrava().onSuccess { loadProfile() }
        }
    }

    /**
     * StateFlow skips equal values, so the flag must be reset before a later success can be seen
     * again.
     */
    fun clearSaveSuccess() {
        _saveSuccess.value = false
    }

    fun updateLanguage(lang: String) {
        viewModelScope.launch {
            prefs.setLanguage(lang)
            // The language is always saved locally; offline, the server copy is not updated and no
            // retry happens.
            if (!connectivityObserver.currentlyConnected()) return@launch
            // With no loaded user, only the local preference changes.
            _user.value?.let { current ->
                profileRepo.updateProfile(
                    current.firstName, current.lastName, current.nationality,
                    current.weight, current.gender, current.bikeType, lang,
                    current.heightCm, current.bodyFat, current.dateOfBirth
                ).onSuccess { _user.value = it }
            }
        }
    }

    fun setDarkMode(mode: String) {
        viewModelScope.launch { prefs.setDarkMode(mode) }
    }

    fun enableNotifications() {
        viewModelScope.launch {
            try {
                val token = com.google.firebase.messaging.FirebaseMessaging.getInstance()
                    .token.await()
                // Only the first 20 characters of the token are logged.
                android.util.Log.d("ProfileViewModel", "FCM token: ${token.take(20)}...")
                notificationHelper.saveToken(token)
                notificationHelper.registerTokenWithBackend(token)
                // Set last, so any failure while fetching or registering the token leaves the
                // enabled flag unchanged.
                notificationHelper.setNotificationsEnabled(true)
            } catch (e: Exception) {
                android.util.Log.e("ProfileViewModel", "Failed to enable notifications", e)
            }
        }
    }

    fun disableNotifications() {
        viewModelScope.launch {
            try {
                notificationHelper.unregisterTokenFromBackend()
                // Only cleared after the backend unregister succeeds; on failure, notifications
                // stay marked enabled.
                notificationHelper.setNotificationsEnabled(false)
            } catch (e: Exception) {
                android.util.Log.e("ProfileViewModel", "Failed to disable notifications", e)
            }
        }
    }
}
