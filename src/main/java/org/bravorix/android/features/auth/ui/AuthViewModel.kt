/*
 * Tracks the app's sign-in state for the UI as read-only StateFlows: whether someone is logged in,
 * the current user, a loading flag, an error message and whether the account is Google-linked. On
 * creation it checks any stored session, restoring the user from the server when online or from
 * cached data when offline or when the server call fails. Login, registration, Google sign-in,
 * password reset, Strava linking and logout each run in viewModelScope, call AuthRepository and
 * write their result into these flows. Most actions clear the error first and toggle isLoading
 * around the repository call.
 */
package org.bravorix.android.features.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.sync.ConnectivityObserver
import org.bravorix.android.features.auth.data.AuthRepository
import org.bravorix.android.features.auth.data.User
import javax.inject.Inject

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val connectivityObserver: ConnectivityObserver
) : ViewModel() {

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Starts true so the UI can wait for the startup check; each exit path of checkAuth sets it
     * back to false.
     */
    private val _isCheckingAuth = MutableStateFlow(true)
    val isCheckingAuth: StateFlow<Boolean> = _isCheckingAuth.asStateFlow()

    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        checkAuth()
    }

    // True when the user's account is linked to Google (password reset not applicable)
    private val _isGoogleAccount = MutableStateFlow(false)
    val isGoogleAccount: StateFlow<Boolean> = _isGoogleAccount.asStateFlow()

    private fun checkAuth() {
        viewModelScope.launch {
            _isCheckingAuth.value = true

            // With no stored session, nothing else is looked up and the user stays logged out.
            val isLoggedIn = authRepository.isLoggedIn()
            if (!isLoggedIn) {
                _isLoggedIn.value = false
                _isCheckingAuth.value = false
                return@launch
            }

            // Check connectivity
            val isOnline = connectivityObserver.currentlyConnected()

            // Offline, a stored session is trusted as is. It tries the full cached user, then the
            // minimal user, and still reports logged in when both are null, leaving currentUser
            // null.
            if (!isOnline) {
                // Offline mode - restore from cache
                val cachedUser = authRepository.getCachedUser()
                if (cachedUser != null) {
                    _currentUser.value = cachedUser
                    _isLoggedIn.value = true
                } else {
                    // Try minimal user data (just userId)
                    val minimalUser = authRepository.getMinimalUser()
                    if (minimalUser != null) {
                        _currentUser.value = minimalUser
                        _isLoggedIn.value = true
                    } else {
                        // No cached user - stay logged in with placeholder.
                        _isLoggedIn.value = true
                    }
                }
                // Must be reset here because return@launch skips the reset at the end of the
                // coroutine.
                _isCheckingAuth.value = false
                return@launch
            }

            // Online - validate with server
            val result = authRepository.getProfile()
            result.onSuccess { user ->
                _currentUser.value = user
                _isLoggedIn.value = true
            }
            // Only ApiError.Unauthorized ends the session. Any other failure keeps the user logged
            // in with the same cached-then-minimal fallback as the offline path.
            result.onFailure { error ->
                when (error) {
                    is ApiError.Unauthorized -> {
                        // Token is invalid/expired - must log in again
                        _isLoggedIn.value = false
                    }
                    else -> {
                        // Other error - use cached data if available
                        val cachedUser = authRepository.getCachedUser()
                        if (cachedUser != null) {
                            _currentUser.value = cachedUser
                        } else {
                            // Try minimal user data
                            val minimalUser = authRepository.getMinimalUser()
                            if (minimalUser != null) {
                                _currentUser.value = minimalUser
                            }
                        }
                        // Stay logged in with cached/minimal data
                        _isLoggedIn.value = true
                    }
                }
            }

            // Reached after both the success and the failure branches of the online check.
            _isCheckingAuth.value = false
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the previous attempt's message so a stale error is not shown while this one
            // runs.
            _error.value = null

            val result = authRepository.login(username, password)
            result.onSuccess { user ->
                _currentUser.value = user
                _isLoggedIn.value = true
            }
            // Picks the message in order: an ApiError's displayMessage, then the throwable's own
            // message, then the fixed text. For example, an exception with a null message that is
            // not an ApiError yields "Login failed".
            result.onFailure { throwable ->
                // Use ApiError.displayMessage for user-friendly error messages
                _error.value = (throwable as? ApiError)?.displayMessage 
                    ?: throwable.message ?: "Login failed"
            }

            // Reset whatever the outcome, since onSuccess and onFailure only observe the result
            // and do not end the coroutine.
            _isLoading.value = false
        }
    }

    fun register(
        username: String,
        email: String,
        password: String,
        firstName: String,
        lastName: String
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            // Follows the same flow as login; a successful registration logs the returned user in
            // at once.
            val result = authRepository.register(username, email, password, firstName, lastName)
            result.onSuccess { user ->
                _currentUser.value = user
                _isLoggedIn.value = true
            }
            result.onFailure { throwable ->
                // Use ApiError.displayMessage for user-friendly error messages
                _error.value = (throwable as? ApiError)?.displayMessage 
                    ?: throwable.message ?: "Registration failed"
            }

            _isLoading.value = false
        }
    }

    /**
     * onResult receives true only when the server marks the email as Google-linked; a failure sets
     * the error and passes false. The flag is cleared first so a value from an earlier request
     * does not carry over.
     */
    fun forgotPassword(email: String, onResult: (isGoogleAccount: Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            _isGoogleAccount.value = false
            authRepository.forgotPassword(email)
                .onSuccess { response ->
                    if (response.isGoogleAccount) {
                        _isGoogleAccount.value = true
                        _error.value = null  // not an error - just informational
                    }
                    // Called before isLoading is reset, so the callback still sees loading as
                    // true.
                    onResult(response.isGoogleAccount)
                }
                .onFailure { throwable ->
                    // Show error and report failure
                    _error.value = throwable.message ?: "Failed to send reset email"
                    onResult(false)
                }
            _isLoading.value = false
        }
    }

    /**
     * The local state is cleared only after the repository logout returns. isLoading and error are
     * left unchanged.
     */
    fun logout() {
        viewModelScope.launch {
            authRepository.logout()
            _currentUser.value = null
            _isLoggedIn.value = false
        }
    }

    fun handleGoogleSignIn(idToken: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            // Uses the same pattern as login, but failure text comes from the throwable's message
            // or the fixed fallback.
            authRepository.googleLogin(idToken)
                .onSuccess { user ->
                    _currentUser.value = user
                    _isLoggedIn.value = true
                }
                .onFailure { throwable ->
                    _error.value = throwable.message ?: "Google sign-in failed"
                }

            _isLoading.value = false
        }
    }

    /**
     * Sets no loading flag and never changes isLoggedIn. After a successful exchange it refetches
     * the profile to update currentUser. If that fetch fails, the current user is kept and no
     * error is shown.
     */
    fun handleStravaCallback(code: String) {
        viewModelScope.launch {
            _error.value = null

            authRepository.stravaCallback(code)
                .onSuccess {
                    val profileResult = authRepository.getProfile()
                    profileResult.onSuccess { user ->
                        _currentUser.value = user
                    }
                }
                .onFailure { throwable ->
                    _error.value = throwable.message ?: "Strava connection failed"
                }
        }
    }

    /**
     * Lets the UI post its own message through the same error flow that the actions use.
     */
    fun setError(message: String) {
        _error.value = message
    }

    fun clearError() {
        _error.value = null
    }
}
