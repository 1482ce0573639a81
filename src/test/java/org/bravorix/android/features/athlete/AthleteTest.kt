/*
 * Checks the rider dashboard and profile view model, and the club-member profile view model,
 * against the backend. Each test signs in as needed and waits for loading to end. Profile saves
 * are checked by reading them back through a second view model. A fresh user from signIn(null)
 * keeps profile and FTP tests apart from the default user's data. Error cases check that summaries
 * stay null while an error is set.
 */
package org.bravorix.android.features.athlete

import org.bravorix.android.awaitUntil
import org.bravorix.android.features.athlete.data.Bike
import org.bravorix.android.features.athlete.data.Injury
import org.bravorix.android.features.athlete.ui.AthleteViewModel
import org.bravorix.android.features.athlete.ui.MemberProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AthleteTest {
    private val app = TestApp()

    @Test
    fun dashboardShowsLastWeekGoalsAndRecentRides() {
        app.signIn()
        val vm = app.viewModel<AthleteViewModel>()
        awaitUntil { !vm.isLoading.value }

        val summary = vm.summary.value!!
        assertEquals(3, summary.last7RideCount)
        // 8 * 3600 is eight hours in seconds, the unit of the time target.
        assertEquals(8 * 3600, summary.goalsProgress!!.timeTarget)
        assertEquals("Morning loop", summary.recentActivities.first().name)
        // getDistanceKm is expected to match the distance divided by 1000 and formatted with one
        // decimal.
        assertEquals("%.1f".format(summary.last7DistanceM / 1000), vm.getDistanceKm())
    }

    @Test
    fun dashboardThatFailedToLoadShowsTheError() {
        // There is no signIn here, so the load is expected to fail, leaving the summary null and
        // an error set.
        val vm = app.viewModel<AthleteViewModel>()
        awaitUntil { !vm.isLoading.value }
        assertNull(vm.summary.value)
        assertNotNull(vm.error.value)
    }

    @Test
    fun savedProfileKeepsListsAsLists() {
        // A newly registered user starts with an empty profile and FTP history.
        app.signIn(null)
        val vm = app.viewModel<AthleteViewModel>()
        vm.loadAthleteProfile()
        awaitUntil { vm.athleteProfile.value != null }
        val bikes = listOf(Bike("Gravel bike", "gravel", hasPowerMeter = true))
        vm.saveAthleteProfile(vm.athleteProfile.value!!.copy(estimatedFtp = 240, weeklyHoursAvailable = 7.5,
            preferredTrainingDays = listOf("Mon", "Sat"), bikes = bikes, injuries = listOf(Injury("knee"))))
        awaitUntil { vm.saveSuccess.value }

        // A new view model reloads from the server, so the checks below test what was stored, not
        // the copy in memory.
        val reopened = app.viewModel<AthleteViewModel>()
        reopened.loadAthleteProfile()
        awaitUntil { reopened.athleteProfile.value != null }
        val profile = reopened.athleteProfile.value!!
        assertEquals(240, profile.estimatedFtp)
        assertEquals(7.5, profile.weeklyHoursAvailable)
        assertEquals(listOf("Mon", "Sat"), profile.preferredTrainingDays)
        assertEquals(bikes, profile.bikes)
        // An injury saved with only a name comes back with "active" and null in its other two
        // fields.
        assertEquals(listOf(Injury("knee", "active", null)), profile.injuries)
    }

    @Test
    fun ftpEntryIsAddedThenDeleted() {
        app.signIn(null)
        val vm = app.viewModel<AthleteViewModel>()
        vm.addFtpEntry("2024-05-01", 250)
        awaitUntil { vm.ftpHistory.value.any { it.date == "2024-05-01" && it.ftp == 250 } }

        vm.deleteFtpEntry("2024-05-01")
        // Both conditions are needed, so the check runs after the reload that follows the delete.
        awaitUntil { !vm.ftpLoading.value && vm.ftpHistory.value.isEmpty() }
    }

    @Test
    fun rejectedFtpEntryShowsTheServersError() {
        app.signIn(null)
        val vm = app.viewModel<AthleteViewModel>()
        // An FTP of 5000 is expected to be refused: the error is set and the history stays empty.
        vm.addFtpEntry("2024-05-01", 5000)
        awaitUntil { vm.error.value != null }
        assertTrue(vm.ftpHistory.value.isEmpty())
    }

    @Test
    fun memberProfileShowsAClubMatesRides() {
        // Signing anna in only yields her id. The next signIn makes the default user current, and
        // that user views her profile.
        val anna = app.signIn("anna")
        app.signIn()
        // userId goes in as a route argument, the way the screen's navigation passes it.
        val vm = app.viewModel<MemberProfileViewModel>("userId" to anna)
        awaitUntil { !vm.isLoading.value }

        val summary = vm.summary.value!!
        assertEquals("Gravel exploration", summary.recentActivities.single().name)
        // Another member's profile shows rides but no goals.
        assertNull(summary.goalsProgress)
    }

    @Test
    fun memberOutsideMyClubsIsNotShown() {
        // A new user shares no club with the default user, so loading that profile is expected to
        // fail.
        val stranger = app.signIn(null)
        app.signIn()
        val vm = app.viewModel<MemberProfileViewModel>("userId" to stranger)
        awaitUntil { !vm.isLoading.value }

        assertNull(vm.summary.value)
        assertNotNull(vm.error.value)
    }
}
