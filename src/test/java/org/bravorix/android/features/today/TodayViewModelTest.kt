/*
 * Tests the Today dashboard against the backend that SignedInApp starts. Each test first picks its
 * session with app.use, a new user from register() or the known one from login(), or none at all.
 * It then builds a TodayViewModel through loaded() and reads its state flows. The repository is
 * built on the app's own client and interceptor, so one test can read the coach's comment stream
 * directly and compare it with what the view model shows. The last test draws WorkoutProfileChart
 * in a Robolectric activity with native graphics and reads its pixels back.
 */
package org.bravorix.android.features.today

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.calendar.data.CalendarRepository_Factory
import org.bravorix.android.features.today.data.AiCommentEvent
import org.bravorix.android.features.today.data.TodayRepository_Factory
import org.bravorix.android.features.today.data.WorkoutInterval
import org.bravorix.android.features.today.ui.TodayViewModel
import org.bravorix.android.features.today.ui.WorkoutProfileChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class TodayViewModelTest {
    /**
     * Properties initialise in order, so this must stay first: SignedInApp's init starts
     * TestBackend before the repository or any view model is built.
     */
    private val app = SignedInApp()
    /**
     * Gets app's client and interceptor, both built over app.tokens, so requests carry whatever
     * session app.use saved last.
     */
    private val repository = TodayRepository_Factory.newInstance(app.api, app.client, app.interceptor)

    /**
     * Waits for both flags because loading can finish while the comment is still streaming;
     * reading earlier could see a partial aiCommentText.
     */
    private fun loaded(): TodayViewModel =
        app.viewModel<TodayViewModel>().also { vm ->
            awaitUntil { !vm.isLoading.value && !vm.aiCommentStreaming.value }
        }

    @Test
    fun todaysPlannedWorkoutDrivesWorkoutNutritionReadinessAndMetrics() {
        // A new user keeps the workout created next apart from the known user's data.
        app.use(app.register())
        runBlocking {
            // getOrThrow turns a failed create into a failure here, not a confusing null workout
            // further down.
            CalendarRepository_Factory.newInstance(app.api)
                .createWorkout(LocalDate.now().toString(), "Tempo blocks", null, "tempo", 60, null, "zone3", null)
                .getOrThrow()
        }
        // Built only after the workout exists, so its first load already sees it.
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
        // toList collects until the flow completes, so the whole stream is read before the view
        // model starts its own.
        val events = runBlocking { repository.streamAiComment().toList() }
        assertTrue(events.first() is AiCommentEvent.Meta)
        assertTrue(events.count { it is AiCommentEvent.TextDelta } > 1)
        // The cast throws if the stream did not end with Done, which fails the test.
        val done = events.last() as AiCommentEvent.Done

        val vm = loaded()
        // After streaming, the view model's text must equal the Done event's full comment.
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
        // No app.use call is made, so the TokenManager holds no session and the backend's calls
        // fail.
        val vm = loaded()

        assertNull(vm.workout.value)
        assertNull(vm.weekProgress.value)
        assertTrue(vm.upcomingRides.value.isEmpty())
        // The stream and its fallback both fail, so only the empty placeholder remains.
        assertEquals("", vm.aiCommentText.value)
        assertFalse(vm.aiCommentStreaming.value)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chartOfABlockWithoutAZoneKeepsItBelowTheTop() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A single steady interval with every other field null, so the block has no zone.
        val steady = WorkoutInterval("steady", 1800, null, null, null, null, null, null)
        activity.setContent { Box(Modifier.size(200.dp, 120.dp)) { WorkoutProfileChart(listOf(steady), 250.0) } }
        val content = activity.findViewById<View>(android.R.id.content)!!
        // x is the horizontal middle of the 200 dp box in pixels: at density 2.0 it is 200 px.
        val x = (100 * content.resources.displayMetrics.density).toInt()
        fun greenAt(y: Int): Boolean {
            val shot = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888).also { content.draw(Canvas(it)) }
            // Each call redraws the view into a new bitmap. A pixel counts as green when its green
            // channel beats red by more than 50, so (40, 200, 60) counts and (180, 200, 60) does
            // not.
            return Color.green(shot.getPixel(x, y)) > Color.red(shot.getPixel(x, y)) + 50
        }
        // The block fills the chart's middle, and the scale leaves room above it at the top.
        awaitUntil { content.width > 0 && greenAt((60 * content.resources.displayMetrics.density).toInt()) }
        // The pixel 2 px below the top edge must not be part of the block.
        assertFalse(greenAt(2))
    }
}
