package org.bravorix.android.features.analytics

import org.bravorix.android.awaitUntil
import org.bravorix.android.features.analytics.ui.AnalyticsViewModel
import org.bravorix.android.features.analytics.ui.TrainingGoalsViewModel
import org.bravorix.android.features.athlete.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = TestApp()

    @Test
    fun dashboardShowsMetricsLoadAndHistory() {
        app.signIn()
        val vm = app.viewModel<AnalyticsViewModel>()
        awaitUntil { !vm.isLoading.value }

        val dashboard = vm.dashboard.value!!
        assertNull(vm.error.value)
        assertEquals(252, dashboard.keyMetrics.ftpIndoor)
        assertEquals(12, dashboard.weeklyVolume.size)
        assertEquals(dashboard.pmc.size, dashboard.pmcRange!!.days)
        assertEquals(12, dashboard.monthlyHistory!!.indoorFtp!!.size)
        assertTrue(dashboard.weeklyLoad.sumOf { it.totalHours } > 0)
    }

    @Test
    fun aiSummaryIsLoadedOnRequest() {
        app.signIn()
        val vm = app.viewModel<AnalyticsViewModel>()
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
        val goal = vm.goals.value.first { it.title == "Alpine sportive" }
        assertEquals(270, goal.targetFtp)
    }
}
