/*
 * Robolectric tests that drive CalendarViewModel instances from a SignedInApp, which signs in with
 * a newly registered account before each test. They check that workouts created, edited, completed
 * or deleted through one view model show up in a freshly loaded one for the same day. View model
 * calls return before their server work ends, so the helpers wait: loaded waits for the first
 * load, and create waits until the new workout appears in workouts. A separately built
 * CalendarRepository on the same api changes the server without the view model knowing. The
 * rollback test relies on this.
 */
package org.bravorix.android.features.calendar

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.calendar.data.CalendarRepository_Factory
import org.bravorix.android.features.calendar.data.model.HeartRateZone
import org.bravorix.android.features.calendar.data.model.PlannedWorkout
import org.bravorix.android.features.calendar.data.model.WorkoutType
import org.bravorix.android.features.calendar.ui.CalendarViewMode
import org.bravorix.android.features.calendar.ui.CalendarViewModel
import org.bravorix.android.features.today.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarViewModelTest {
    private val app = SignedInApp()
    /**
     * Built from the app's api through the generated factory and not through any view model, so
     * deleting with it leaves every view model's list as it was.
     */
    private val repository = CalendarRepository_Factory.newInstance(app.api)
    private val today = LocalDate.now()

    @Before
    fun signIn() {
        app.use(app.register())
    }

    /**
     * The default argument makes a new view model on each call, and awaitUntil polls until
     * isLoading turns false, so the caller sees the result of the first load and not an empty
     * list.
     */
    private fun loaded(vm: CalendarViewModel = app.viewModel()) =
        vm.also { awaitUntil { !it.isLoading.value } }

    /**
     * createWorkout returns before the save ends, so this waits for a workout with the given title
     * and returns it. Titles must therefore be unique within a test. The zone string "zone3" is
     * read back by the first test as HeartRateZone.ZONE3, and 30.5 as distanceKm.
     */
    private fun CalendarViewModel.create(date: LocalDate, title: String): PlannedWorkout {
        createWorkout(date, title, WorkoutType.TEMPO, 60, 30.5, "zone3", "steady")
        awaitUntil { workouts.value.any { it.title == title } }
        return workouts.value.first { it.title == title }
    }

    /** What a freshly opened calendar shows for [date]. */
    private fun reopened(date: LocalDate) = loaded().workoutsForDate(date)

    @Test
    fun createdWorkoutShowsInTheMonth() {
        val vm = loaded()
        vm.create(today, "Tempo test")

        // reopened loads a new view model, so these values come from the server; single() also
        // fails if the workout was saved twice.
        val shown = reopened(today).single()
        assertEquals("Tempo test", shown.title)
        assertEquals(WorkoutType.TEMPO, shown.workoutType)
        assertEquals(HeartRateZone.ZONE3, shown.targetZone)
        assertEquals(30.5, shown.distanceKm!!, 0.0)
        assertTrue(vm.generateCalendarDays().contains(today))
    }

    @Test
    fun editedWorkoutKeepsItsChanges() {
        val vm = loaded()
        val w = vm.create(today, "Before")
        // Nulls go where create passed 30.5 and "steady", so the assertions below check only type,
        // zone and the 45 minutes.
        vm.updateWorkout(w, "After", WorkoutType.INTERVALS, 45, null, "zone5", null)
        awaitUntil { vm.workouts.value.any { it.title == "After" } }

        val shown = reopened(today).single()
        assertEquals(WorkoutType.INTERVALS, shown.workoutType)
        assertEquals(HeartRateZone.ZONE5, shown.targetZone)
        assertEquals(45, shown.durationMinutes)
    }

    @Test
    fun markingDoneIsSaved() {
        val vm = loaded()
        val w = vm.create(today, "Done soon")
        vm.toggleComplete(w)

        // Each poll builds and loads another view model, so the loop ends only once the completed
        // flag has reached the server.
        awaitUntil { reopened(today).single().completed }
    }

    @Test
    fun deletedWorkoutIsGone() {
        val vm = loaded()
        val w = vm.create(today, "Short lived")
        vm.deleteWorkout(w)
        // Asserted without waiting, so deleteWorkout must drop the workout from the list at once,
        // before the server answers.
        assertTrue(vm.workouts.value.isEmpty())

        awaitUntil { reopened(today).isEmpty() }
    }

    @Test
    fun failedToggleIsRolledBack() {
        val vm = loaded()
        val w = vm.create(today, "Removed elsewhere")
        // The server no longer has the workout, while the view model still lists it.
        runBlocking { repository.deleteWorkout(w.id).getOrThrow() }

        vm.toggleComplete(w)
        // toggleComplete flips the flag in the list at once, checked here with no wait. The server
        // call then fails and the flag must return to false, which the next line waits for.
        assertTrue(vm.workouts.value.single().completed)
        awaitUntil { !vm.workouts.value.single().completed }
    }

    @Test
    fun monthNavigationLoadsThatMonthAndTodayComesBack() {
        val next = YearMonth.now().plusMonths(1).atDay(10)
        // The workout is made through one view model. The one loaded next starts on the current
        // month, so it holds nothing for a date in the following month.
        loaded().create(next, "Next month")
        val vm = loaded()
        assertTrue(vm.workoutsForDate(next).isEmpty())

        vm.nextMonth()
        awaitUntil { vm.workoutsForDate(next).isNotEmpty() }
        assertEquals(YearMonth.from(next), vm.currentMonth.value)

        vm.goToToday()
        // Waiting for the next-month workout to vanish shows that goToToday replaces the month's
        // list instead of adding to it.
        awaitUntil { !vm.isLoading.value && vm.workoutsForDate(next).isEmpty() }
        assertEquals(YearMonth.now(), vm.currentMonth.value)
        assertEquals(today, vm.selectedDate.value)
    }

    @Test
    fun weekCrossingIntoAnotherMonthShowsBothMonths() {
        // The first week from now whose Sunday lies in the next month.
        val monday = generateSequence(today.with(DayOfWeek.MONDAY)) { it.plusWeeks(1) }
            .first { it.month != it.plusDays(6).month }
        // Because that week's Sunday is in the next month, the last day of the Monday's month and
        // the day after it both fall in that week. For example, a Monday on the 29th of a 31-day
        // month gives lastDay the 31st and lastDay.plusDays(1) the 1st.
        val lastDay = YearMonth.from(monday).atEndOfMonth()
        loaded().create(lastDay, "Month end")
        loaded().create(lastDay.plusDays(1), "Month start")

        val vm = loaded()
        vm.setViewMode(CalendarViewMode.DAILY)
        // This steps one week at a time until the displayed week starts on that Monday. The test
        // then needs workouts from both months loaded for one week.
        while (vm.currentWeekStart.value != monday) vm.nextWeek()
        awaitUntil { !vm.isLoading.value }

        assertEquals(listOf("Month end"), vm.workoutsForDate(lastDay).map { it.title })
        assertEquals(listOf("Month start"), vm.workoutsForDate(lastDay.plusDays(1)).map { it.title })
        assertNull(vm.error.value)
    }
}
