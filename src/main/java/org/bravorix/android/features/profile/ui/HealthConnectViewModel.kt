/*
 * Holds the Health Connect screen's state in one StateFlow and moves it through the availability
 * check, permission request, data loading, backend sync and disconnect. On creation it reads
 * availability, installation and last sync time at once. Only when the app is both available and
 * installed does it check permissions in a coroutine, loading data if they are granted. Granted
 * permissions and refreshes all lead to fetchData. The UI observes uiState and calls the event
 * methods; a permission request launched through onConnectClicked reports back through
 * onPermissionResult.
 */
package org.bravorix.android.features.profile.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.bravorix.android.core.health.HealthConnectRepository
import org.bravorix.android.core.health.HealthConnectSyncService

class HealthConnectViewModel @Inject constructor(
    private val repository: HealthConnectRepository,
    private val syncService: HealthConnectSyncService
) : ViewModel() {

    private val _uiState = MutableStateFlow(HealthConnectUiState())
    val uiState: StateFlow<HealthConnectUiState> = _uiState.asStateFlow()

    init {
        val available = repository.isAvailable()
        // Installation is only queried when Health Connect is available; otherwise it counts as
        // not installed, which skips the permission check below.
        val installed = if (available) repository.isInstalled() else false
        val lastSync = syncService.getLastSyncTime()
        _uiState.update {
            it.copy(
                isAvailable = available,
                isInstalled = installed,
                lastSyncTime = lastSync
            )
        }
        if (available && installed) {
            viewModelScope.launch {
                val hasPerms = repository.hasPermissions()
                _uiState.update { it.copy(hasPermissions = hasPerms) }
                if (hasPerms) fetchData()
            }
        }
    }

    fun getPermissionStrings(): Set<String> = repository.getPermissionStrings()

    fun onPermissionResult(granted: Set<String>) {
        if (granted.isEmpty()) {
            // The count comes from the current value before the update: a first denial turns 0
            // into 1 and raises the dialog, a second turns 1 into 2 and lowers it.
            val denials = _uiState.value.denialCount + 1
            // Only the first denial shows the denied dialog
            _uiState.update {
                it.copy(
                    denialCount = denials,
                    showDeniedDialog = denials == 1
                )
            }
        } else {
            // Any non-empty grant set is treated as full permission, even if only some permissions
            // were granted.
            _uiState.update { it.copy(hasPermissions = true) }
            viewModelScope.launch { fetchData() }
        }
    }

    fun onConnectClicked() {
        // When already installed, this overload changes nothing; the launcher overload handles
        // that case.
        if (!_uiState.value.isInstalled) {
            _uiState.update { it.copy(showInstallDialog = true) }
        }
    }

    /**
     * Starts the permission request through [launcher] when Health Connect is installed; otherwise
     * offers to install it. The grant comes back through [onPermissionResult].
     */
    fun onConnectClicked(launcher: ActivityResultLauncher<Set<String>>) {
        if (_uiState.value.isInstalled) launcher.launch(getPermissionStrings()) else onConnectClicked()
    }

    fun dismissInstallDialog() {
        _uiState.update { it.copy(showInstallDialog = false) }
    }

    fun dismissDeniedDialog() {
        _uiState.update { it.copy(showDeniedDialog = false) }
    }

    fun refreshData() {
        viewModelScope.launch { fetchData() }
    }

    fun syncToBackend() {
        viewModelScope.launch {
            // Clears the previous error so a stale message is not shown while the new sync runs.
            _uiState.update { it.copy(isSyncing = true, syncError = null) }
            syncService.syncToBackend()
                .onSuccess {
                    // The recorded time is the device clock at the moment of success.
                    _uiState.update { s -> s.copy(isSyncing = false, lastSyncTime = System.currentTimeMillis(), syncError = null) }
                }
                .onFailure { e ->
                    _uiState.update { s -> s.copy(isSyncing = false, syncError = e.message) }
                }
        }
    }

    fun disconnect() {
        // Local state is cleared right away, without waiting for the backend disconnect to finish
        // or succeed.
        viewModelScope.launch { syncService.disconnectFromBackend() }
        _uiState.update {
            it.copy(
                hasPermissions = false,
                healthData = null,
                recoveryScore = null,
                lastSyncTime = null
            )
        }
    }

    private suspend fun fetchData() {
        _uiState.update { it.copy(isLoading = true) }
        try {
            // Both loads start before either is awaited, so they run concurrently. A failed Result
            // becomes null through getOrNull and does not reach the catch block.
            val healthDeferred = viewModelScope.async { repository.fetchHealthData() }
            val recoveryDeferred = viewModelScope.async { repository.getRecoveryScore() }
            val healthResult = healthDeferred.await()
            val recoveryResult = recoveryDeferred.await()
            _uiState.update {
                it.copy(
                    healthData = healthResult.getOrNull(),
                    recoveryScore = recoveryResult.getOrNull(),
                    isLoading = false
                )
            }
        } catch (e: Exception) {
            // Resetting isLoading here keeps the loading state from sticking after a failure.
            _uiState.update { it.copy(isLoading = false) }
        }
    }
}
