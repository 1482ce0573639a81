/*
 * Asks the backend for the app version and exposes it as a NewVersion through a StateFlow when its
 * version code is above a fixed threshold. check runs the request in viewModelScope, and dismiss
 * clears the state back to null.
 */
package org.bravorix.android.core.util

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.core.network.ApiService

@HiltViewModel
class VersionCheckViewModel @Inject constructor(
    private val apiService: ApiService,
) : ViewModel() {

    private val _newVersion = MutableStateFlow<NewVersion?>(null)
    val newVersion: StateFlow<NewVersion?> = _newVersion.asStateFlow()

    fun dismiss() {
        _newVersion.value = null
    }

    /**
     * A failed response, a missing body, or a missing or non-integer version_code leaves the state
     * unchanged; a missing version_name falls back to "unknown".
     */
    fun check() {
        viewModelScope.launch {
            try {
                val response = apiService.getAppVersion()

                if (response.isSuccessful) {
                    val body = response.body() ?: return@launch
                    val versionCode = body["version_code"]?.jsonPrimitive?.int ?: return@launch
                    val versionName = body["version_name"]?.jsonPrimitive?.content ?: "unknown"

                    // The comparison is strict: a version_code of 14 publishes, 13 or lower does
                    // nothing, and a value already set is cleared only by dismiss.
                    if (versionCode > 13) {
                        _newVersion.value = NewVersion(versionName)
                    }
                }
            } catch (e: Exception) {
                // Version check failures are ignored
            }
        }
    }
}
