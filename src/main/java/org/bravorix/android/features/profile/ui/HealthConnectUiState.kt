/*
 * Holds one immutable snapshot of the Health Connect profile screen: install, permission and
 * health data, recovery score, dialog flags and sync progress.
 */
package org.bravorix.android.features.profile.ui

import org.bravorix.android.core.health.HealthData
import org.bravorix.android.core.health.RecoveryScore

/**
 * Every field defaults to false, zero or null, so the no-argument constructor means nothing is
 * loaded or shown.
 */
data class HealthConnectUiState(
    val isAvailable: Boolean = false,
    val isInstalled: Boolean = false,
    val hasPermissions: Boolean = false,
    val healthData: HealthData? = null,
    val recoveryScore: RecoveryScore? = null,
    val isLoading: Boolean = false,
    val denialCount: Int = 0,
    val showInstallDialog: Boolean = false,
    val showDeniedDialog: Boolean = false,
    val isSyncing: Boolean = false,
    val lastSyncTime: Long? = null,
    val syncError: String? = null
)
