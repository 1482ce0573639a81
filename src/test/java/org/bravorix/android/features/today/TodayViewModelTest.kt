package org.bravorix.android.features.today

import java.time.LocalDate
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.calendar.data.CalendarRepository_Factory
import org.bravorix.android.features.today.data.AiCommentEvent
import org.bravorix.android.features.today.data.TodayRepository_Factory
import org.bravorix.android.features.today.ui.TodayViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TodayViewModelTest {
    private val app = SignedInApp()
    private val repository = TodayRepository_Factory.newInstance(app.api, app.client, app.interceptor)

    private fun loaded(): TodayViewModel =
        app.viewModel<TodayViewModel>().also { vm ->
            awaitUntil { !vm.isLoading.value && !vm.aiCommentStreaming.value }
        }

    @Test
    fun todaysPlannedWorkoutDrivesWorkoutNutritionReadinessAndMetrics() {
        app.use(app.register())
        runBlocking {
            CalendarRepository_Factory.newInstance(app.api)
                .createWorkout(LocalDate.now().toString(), "Tempo blocks", null, "tempo", 60, null, "zone3", null)
                .getOrThrow()
        }
        val vm = loaded()

        val workout = vm.workout.value!!
        assertTrue(workout.hasRecommendation)
        assertEquals("Tempo blocks", workout.title)
        // No intervals were planned, so the chart draws the synthesized warm-up, block and cool-down.
        assertEquals(listOf("warmup", "steady", "cooldown"), workout.effectiveIntervals.map { it.type })
        assertTrue(vm.nutrition.value!!.aiNotes!!.contains("Tempo blocks"))
        assertNotNull(vm.readiness.value)
        assertNotNull(vm.keyMetrics.value)
    }

    @Test
    fun aiCommentArrivesAsAStreamWithTheUsersToken() {
        app.use(app.login())
        val events = runBlocking { repository.streamAiComment().toList() }
        assertTrue(events.first() is AiCommentEvent.Meta)
        assertTrue(events.count { it is AiCommentEvent.TextDelta } > 1)
        val done = events.last() as AiCommentEvent.Done

        val vm = loaded()
        assertEquals(done.comment.comment, vm.aiCommentText.value)
        assertTrue(vm.aiComment.value!!.comment.startsWith("Good day, Alex."))
    }

    @Test
    fun coachCardOfANewRiderHasNoAlertOrSleepSource() {
        app.use(app.register())
        val comment = loaded().aiComment.value!!
        assertNull(comment.trainingAlert)
        assertNull(comment.sleepSource)
    }

    @Test
    fun weekProgressWithGoalsAndNextGroupRides() {
        app.use(app.login())
        val vm = loaded()

        val week = vm.weekProgress.value!!
        assertTrue(week.rideCount > 0 && week.distanceM > 0)
        val goals = week.goals!!
        assertTrue(goals.distanceTarget > 0 && goals.timeTarget > 0)
        assertTrue(vm.upcomingRides.value.isNotEmpty())
        assertTrue(vm.upcomingRides.value.all { it.id > 0 && it.title.isNotEmpty() })
    }

    @Test
    fun signedOutDashboardStaysEmptyAndStopsLoading() {
        val vm = loaded()

        assertNull(vm.workout.value)
        assertNull(vm.weekProgress.value)
        assertTrue(vm.upcomingRides.value.isEmpty())
        // The stream and its fallback both fail, so only the empty placeholder remains.
        assertEquals("", vm.aiCommentText.value)
        assertFalse(vm.aiCommentStreaming.value)
    }
}
