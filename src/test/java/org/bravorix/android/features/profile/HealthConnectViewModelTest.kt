package org.bravorix.android.features.profile

import org.bravorix.android.awaitUntil
import org.bravorix.android.features.auth.AuthTestApp
import org.bravorix.android.features.auth.ui.AuthViewModel
import org.bravorix.android.features.profile.ui.HealthConnectViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectViewModelTest {
    private val t = AuthTestApp()

    @Test
    fun healthConnectMissingOffersInstallAndOnlyTheFirstDenialExplains() {
        val vm = t.viewModel<HealthConnectViewModel>()
        assertFalse(vm.uiState.value.isInstalled)
        vm.onConnectClicked()
        assertTrue(vm.uiState.value.showInstallDialog)

        vm.onPermissionResult(emptySet())
        assertTrue(vm.uiState.value.showDeniedDialog)
        vm.dismissDeniedDialog()
        vm.onPermissionResult(emptySet())
        assertFalse(vm.uiState.value.showDeniedDialog)
    }

    @Test
    fun syncWithoutHealthConnectReportsTheError() {
        t.viewModel<AuthViewModel>().apply { awaitUntil { !isCheckingAuth.value }; login("rider", "password123"); awaitUntil { isLoggedIn.value } }
        val vm = t.viewModel<HealthConnectViewModel>()
        vm.syncToBackend()
        awaitUntil { vm.uiState.value.syncError != null }
        assertFalse(vm.uiState.value.isSyncing)
        assertNull(vm.uiState.value.lastSyncTime)
    }
}
