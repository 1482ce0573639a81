package org.bravorix.android.features.calendar

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.bravorix.android.features.calendar.data.CalendarRepository_Factory
import org.bravorix.android.features.calendar.data.model.WorkoutType
import org.bravorix.android.features.calendar.ui.CalendarScreen
import org.bravorix.android.features.calendar.ui.CalendarViewModel
import org.bravorix.android.features.today.SignedInApp
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = SignedInApp()

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsFollowTheLoadTheWeekAndAnAddedWorkout() {
        app.use(app.register())
        val today = LocalDate.now()
        val nextMonday = today.with(DayOfWeek.MONDAY).plusWeeks(1)
        runBlocking {
            val repository = CalendarRepository_Factory.newInstance(app.api)
            repository.createWorkout(today.toString(), "Planned today", null, "endurance", 60, null, "zone2", null).getOrThrow()
            repository.createWorkout(nextMonday.toString(), "Next week's ride", null, "tempo", 60, null, "zone3", null).getOrThrow()
        }
        val vm = app.viewModel<CalendarViewModel>()
        compose.setContent { CalendarScreen(vm) }
        compose.waitUntil(10_000) { shows("Planned today") }

        compose.onNodeWithText("Week").performClick()
        compose.onNodeWithContentDescription("Next").performClick()
        compose.waitUntil(10_000) { shows("Next week's ride") }

        vm.createWorkout(nextMonday, "Added ride", WorkoutType.RECOVERY, 30, null, null, null)
        compose.waitUntil(10_000) { shows("Added ride") }
    }
}
