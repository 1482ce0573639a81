/*
 * Checks the analytics and training-goal view models against the backend for the default signed-in
 * user, plus the goals screen's error and Retry path. The view-model tests wait for loading to end
 * and then read fixed values from the loaded data. The screen test hosts TrainingGoalsScreen in a
 * bare activity before anyone signs in, so the first load fails and Retry is the only way to a
 * second load.
 */
package org.bravorix.android.features.analytics

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.bravorix.android.ComponentHostActivity
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.analytics.ui.AnalyticsViewModel
import org.bravorix.android.features.analytics.ui.TrainingGoalsScreen
import org.bravorix.android.features.analytics.ui.TrainingGoalsViewModel
import org.bravorix.android.features.athlete.TestApp
import org.bravorix.android.tapWhenShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = TestApp()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun dashboardShowsMetricsLoadAndHistory() {
        app.signIn()
        val vm = app.viewModel<AnalyticsViewModel>()
        awaitUntil { !vm.isLoading.value }

        val dashboard = vm.dashboard.value!!
        assertNull(vm.error.value)
        // The figures here match the data the backend holds for the default user.
        assertEquals(252, dashboard.keyMetrics.ftpIndoor)
        assertEquals(12, dashboard.weeklyVolume.size)
        // The PMC series must hold one entry per day of the range it reports.
        assertEquals(dashboard.pmc.size, dashboard.pmcRange!!.days)
        assertEquals(12, dashboard.monthlyHistory!!.indoorFtp!!.size)
        // Only a positive total is required, so the check does not depend on the exact hours.
        assertTrue(dashboard.weeklyLoad.sumOf { it.totalHours } > 0)
    }

    @Test
    fun aiSummaryIsLoadedOnRequest() {
        app.signIn()
        val vm = app.viewModel<AnalyticsViewModel>()
        // The AI summary is not fetched when the view model is created; only loadAISummary starts
        // it.
        assertNull(vm.aiSummary.value)
        vm.loadAISummary()
        awaitUntil { vm.aiSummary.value != null && !vm.aiSummaryLoading.value }
        assertTrue(vm.aiSummary.value!!.summary!!.isNotBlank())
    }

    @Test
    fun trainingGoalsAreListed() {
        app.signIn()
        val vm = app.viewModel<TrainingGoalsViewModel>()
        awaitUntil { !vm.isLoading.value }
        // first throws if no goal has this title, which fails the test.
        val goal = vm.goals.value.first { it.title == "Alpine sportive" }
        assertEquals(270, goal.targetFtp)
    }

    @Test
    fun goalsThatFailedToLoadComeWithRetry() {
        // The screen gets its own view model here, and with no one signed in its first load fails.
        val activity = Robolectric.buildActivity(ComponentHostActivity::class.java).setup().get()
        activity.setContent { TrainingGoalsScreen() }
        // Signed out, the load fails; once signed in, Retry loads the goals.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Failed to load training goals")).fetchSemanticsNodes().isNotEmpty() }
        app.signIn()
        // tapWhenShown waits for the Retry button before clicking it, so the signed-in state is in
        // place for the reload.
        compose.tapWhenShown(hasText("Retry"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Alpine sportive")).fetchSemanticsNodes().isNotEmpty() }
    }
}
