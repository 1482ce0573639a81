/*
 * Renders CalendarScreen in a host activity on a fixed screen size, with a view model from Hilt's
 * factory that the test also keeps. Workouts are first created for a newly registered user through
 * the repository or API. The test then waits up to 10 seconds for their titles to appear. One test
 * also adds a workout through the view model and moves to the next week. The other checks that an
 * interval set with no recovery still renders.
 */
package org.bravorix.android.features.calendar

import androidx.compose.ui.test.hasText
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.bravorix.android.ComponentHostActivity
import org.bravorix.android.features.calendar.data.CalendarRepository_Factory
import org.bravorix.android.features.calendar.data.model.WorkoutType
import org.bravorix.android.features.calendar.ui.CalendarScreen
import org.bravorix.android.features.calendar.ui.CalendarViewModel
import org.bravorix.android.features.today.SignedInApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The calendar screen with the view model that the app's component gives it, in one host activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarScreenTest {
    /**
     * Gives the API client and a way to register a user and switch to that user.
     */
    private val app = SignedInApp()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun open(): CalendarViewModel {
        val activity = Robolectric.buildActivity(ComponentHostActivity::class.java).setup().get()
        // The view model is built through Hilt's factory on the host activity, as the screen would
        // get it. It is then passed into CalendarScreen, so the test can call it.
        val vm = ViewModelProvider(activity, HiltViewModelFactory.createInternal(activity, activity.defaultViewModelProviderFactory))[CalendarViewModel::class.java]
        activity.setContent { CalendarScreen(vm) }
        return vm
    }

    /**
     * Passes once any node shows this text, and fails after 10 seconds.
     */
    private fun shows(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsFollowTheLoadTheWeekAndAnAddedWorkout() {
        app.use(app.register())
        val today = LocalDate.now()
        // with(MONDAY) moves to this week's Monday and plusWeeks(1) to next Monday. That ride
        // stays hidden until Week mode and Next are pressed.
        val nextMonday = today.with(DayOfWeek.MONDAY).plusWeeks(1)
        runBlocking {
            // Workouts are created through the repository before the screen opens, so the first
            // load must show them.
            val repository = CalendarRepository_Factory.newInstance(app.api)
            repository.createWorkout(today.toString(), "Planned today", null, "endurance", 60, null, "zone2", null).getOrThrow()
            repository.createWorkout(nextMonday.toString(), "Next week's ride", null, "tempo", 60, null, "zone3", null).getOrThrow()
        }
        val vm = open()
        shows("Planned today")

        // The added workout must appear without reopening the screen.
        vm.createWorkout(today, "Added ride", WorkoutType.RECOVERY, 30, null, null, null)
        shows("Added ride")

        compose.onNodeWithText("Week").performClick()
        compose.onNodeWithContentDescription("Next").performClick()
        shows("Next week's ride")
    }

    @Test
    fun intervalSetWithoutRecoveryIsCharted() {
        app.use(app.register())
        // Three 120-second efforts with off_duration 0, so there is no recovery between them. The
        // check is that the workout still shows by its title.
        val body = """{"date":"${LocalDate.now()}","title":"Over-unders","intervals":[{"type":"intervals","reps":3,"on_duration":120,"off_duration":0,"on_zone":"zone4"}]}"""
        runBlocking { app.api.createWorkout(Json.parseToJsonElement(body).jsonObject) }
        open()
        shows("Over-unders")
    }
}
