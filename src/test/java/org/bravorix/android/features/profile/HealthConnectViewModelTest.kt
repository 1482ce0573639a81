/*
 * Tests HealthConnectViewModel against Health Connect on the device and the app's backend. Records
 * are seeded through HealthConnectClient into the device store, and HealthConnectStore removes the
 * app or grants permissions as the system would. The view model's uiState is then read after its
 * asynchronous loads finish. Times are built from the start of yesterday in the system zone, so
 * seeded records fall on the same relative days whatever date the test runs.
 */
package org.bravorix.android.features.profile

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.health.HealthData
import org.bravorix.android.core.health.RecoveryScore
import org.bravorix.android.core.health.RecoveryStatus
import org.bravorix.android.features.profile.ui.HealthConnectViewModel
import org.bravorix.android.features.today.SignedInApp
import org.bravorix.android.host.HealthConnectStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthConnectViewModelTest {
    private val t = SignedInApp()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone).atStartOfDay(zone).toInstant()
    private val yesterday = LocalDate.now(zone).minusDays(1).atStartOfDay(zone).toInstant()
    private val meta = Metadata.unknownRecordingMethod()

    /**
     * Counts hours from yesterday's local midnight. For example, yesterdayAt(-1.0) is 23:00 the
     * day before, and yesterdayAt(30.0) is 06:00 today.
     */
    private fun yesterdayAt(hour: Double): Instant = yesterday.plusSeconds((hour * 3600).toLong())

    /** Records already in the device's store, written through the Health Connect client. */
    private fun seed(vararg records: Record) = runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(records.toList()) }

    @Test
    fun healthConnectMissingOffersInstallAndOnlyTheFirstDenialExplains() {
        // With Health Connect removed, isInstalled is false and Connect offers the install dialog
        // instead of a permission request.
        HealthConnectStore.remove(app)
        val vm = t.viewModel<HealthConnectViewModel>()
        assertFalse(vm.uiState.value.isInstalled)
        vm.onConnectClicked()
        assertTrue(vm.uiState.value.showInstallDialog)

        // An empty grant shows the denied dialog once. After it is dismissed, a second empty grant
        // leaves it hidden.
        vm.onPermissionResult(emptySet())
        assertTrue(vm.uiState.value.showDeniedDialog)
        vm.dismissDeniedDialog()
        vm.onPermissionResult(emptySet())
        assertFalse(vm.uiState.value.showDeniedDialog)
    }

    @Test
    fun connectingReadsTheWeeksRecordsIntoHealthDataAndRecovery() {
        seed(
            RestingHeartRateRecord(yesterdayAt(9.0), null, 46, meta), RestingHeartRateRecord(yesterdayAt(10.0), null, 48, meta),
            RestingHeartRateRecord(yesterdayAt(-24.0 * 8), null, 90, meta),
            HeartRateVariabilityRmssdRecord(yesterdayAt(9.0), null, 70.0, meta),
            SleepSessionRecord(yesterdayAt(-1.0), null, yesterdayAt(8.5), null, meta),
            ActiveCaloriesBurnedRecord(today, null, today.plusSeconds(1), null, Energy.kilocalories(250.0), meta),
            ActiveCaloriesBurnedRecord(yesterdayAt(9.0), null, yesterdayAt(10.0), null, Energy.kilocalories(900.0), meta),
        )
        val vm = t.viewModel<HealthConnectViewModel>()
        assertTrue(vm.uiState.value.isInstalled)
        awaitUntil { !vm.uiState.value.isLoading }
        // Loading finishes, but nothing is read until permissions are granted.
        assertFalse(vm.uiState.value.hasPermissions)

        // The store grants the permissions first and the view model is told the result afterwards,
        // as after the system dialog.
        HealthConnectStore.grant(app, vm.getPermissionStrings())
        vm.onPermissionResult(vm.getPermissionStrings())
        awaitUntil { vm.uiState.value.recoveryScore != null }
        assertTrue(vm.uiState.value.hasPermissions)
        assertEquals(HealthData(restingHeartRate = 47.0, heartRateVariability = 70.0, sleepHours = 8.5, activeCalories = 250.0),
            vm.uiState.value.healthData)
        // With HRV 70, 8.5 h of sleep and resting HR 47, the score is 90 with status OPTIMAL, and
        // one factor line for each measure.
        assertEquals(RecoveryScore(90, RecoveryStatus.OPTIMAL, listOf("Excellent HRV (70ms)", "Great sleep (8.5h)", "Excellent resting HR (47 bpm)")),
            vm.uiState.value.recoveryScore)
    }

    @Test
    fun syncSendsTheStoresRecordsToTheBackendAndDisconnectUnlinks() {
        // A signed-in user is needed because the sync posts to the backend.
        t.use(t.register())
        val server = t.api
        seed(
            ExerciseSessionRecord(yesterdayAt(10.0), null, yesterdayAt(11.0), null, exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_BIKING, title = null, exerciseRoute = null, metadata = meta),
            DistanceRecord(yesterdayAt(10.0), null, yesterdayAt(11.0), null, Length.kilometers(30.0), meta),
            HeartRateRecord(yesterdayAt(10.0), null, yesterdayAt(11.0), null, listOf(HeartRateRecord.Sample(yesterdayAt(10.25), 120), HeartRateRecord.Sample(yesterdayAt(10.75), 150)), meta),
            SleepSessionRecord(yesterdayAt(-1.0), null, yesterdayAt(7.5), null, meta),
            SleepSessionRecord(yesterdayAt(23.0), null, yesterdayAt(30.0), null, meta),
        )
        val vm = t.viewModel<HealthConnectViewModel>()
        HealthConnectStore.grant(app, vm.getPermissionStrings())
        vm.syncToBackend()
        // Waits for either sync outcome, then asserts that it succeeded.
        awaitUntil(30_000) { vm.uiState.value.lastSyncTime != null || vm.uiState.value.syncError != null }
        assertNull(vm.uiState.value.syncError)

        val ride = runBlocking { server.getActivities() }.body()!!["activities"]!!.jsonArray.single().jsonObject
        assertEquals("Ride (Health Connect)", ride["name"]!!.jsonPrimitive.content)
        // 30 km arrives as 30,000 m.
        assertEquals(30_000.0, ride["distance"]!!.jsonPrimitive.double, 0.1)
        assertEquals(135.0, ride["average_heartrate"]!!.jsonPrimitive.double, 0.1)
        // Today's sleep is last night's alone, without the night before.
        fun sleep() = runBlocking { server.getTodayAiComment() }.body()!!["sleep_hours"]!!
        assertEquals(7.0, sleep().jsonPrimitive.double, 0.01)

        vm.disconnect()
        with(vm.uiState.value) { assertFalse(hasPermissions); assertNull(healthData); assertNull(recoveryScore); assertNull(lastSyncTime) }
        // Disconnect clears the local state at once. The backend's sleep value is then polled
        // until it becomes null, which shows the synced data is unlinked on the server too.
        awaitUntil { sleep() is JsonNull }
    }

    @Test
    fun syncWithoutHealthConnectReportsTheError() {
        HealthConnectStore.remove(app)
        // Signed in with an existing login, but with Health Connect removed.
        t.use(t.login())
        val vm = t.viewModel<HealthConnectViewModel>()
        vm.syncToBackend()
        awaitUntil { vm.uiState.value.syncError != null }
        // The failure ends the syncing state without recording a sync time.
        assertFalse(vm.uiState.value.isSyncing)
        assertNull(vm.uiState.value.lastSyncTime)
    }
}
