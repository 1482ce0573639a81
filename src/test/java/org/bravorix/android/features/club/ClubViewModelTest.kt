/*
 * Robolectric tests of ClubViewModel with two accounts, an admin and a joiner, registered on one
 * SignedInApp, switching the signed-in user with app.use. The helpers build on each other: clubs
 * loads a screen, create makes a club on it, requested has the joiner ask to join, and joined
 * approves that single request. Every step waits on the view model's state flows with awaitUntil,
 * since its calls return before the server answers. later waits out the club list cache before
 * switching user, so the next screen loads the new user's own clubs.
 */
package org.bravorix.android.features.club

import org.bravorix.android.HoldingProxy
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.club.data.Club
import org.bravorix.android.features.club.ui.ClubViewModel
import org.bravorix.android.features.today.SignedInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClubViewModelTest {
    private val app = SignedInApp()
    /**
     * These accounts are registered when the test class is constructed, and JUnit constructs it
     * once for each test, so each test gets its own pair of users.
     */
    private val admin = app.register()
    private val joiner = app.register()

    /** Switches to [account] once the club list cached for the previous user has expired. */
    private fun later(account: SignedInApp.Account) {
        // This adds 5,100 ms to each test that calls it.
        Thread.sleep(5_100)
        app.use(account)
    }

    /** The clubs screen of whoever is signed in, after its first load. */
    private fun clubs(): ClubViewModel =
        app.viewModel<ClubViewModel>().also { vm ->
            awaitUntil { !vm.isLoading.value }
        }

    private fun ClubViewModel.create(): Club {
        // nanoTime keeps club names distinct between tests that share the backend, so a search by
        // name finds this club.
        val name = "Club ${System.nanoTime()}"
        var created: Club? = null
        // The new club comes back through the callback. The wait needs both the callback and
        // myClubs to include it before returning.
        createClub(name, "SHORT12345", "Test rides") { created = it }
        awaitUntil { created != null && myClubs.value.any { it.id == created!!.id } }
        return created!!
    }

    /** [admin] creates a club and [joiner] asks to join it; returns the admin's screen with the request loaded. */
    private fun requested(): Pair<ClubViewModel, Club> {
        app.use(admin)
        val adminClubs = clubs()
        val club = adminClubs.create()

        app.use(joiner)
        val joinerClubs = clubs()
        joinerClubs.searchClubs(club.name)
        // The joiner joins only after the club appears in their search results, then waits for
        // both joinSuccess and the end of loading.
        awaitUntil { joinerClubs.searchResults.value.any { it.id == club.id } }
        joinerClubs.joinClub(club.id, null)
        awaitUntil { joinerClubs.joinSuccess.value != null && !joinerClubs.isLoading.value }

        app.use(admin)
        // The admin's screen made earlier is reused after switching back. Its join requests are
        // loaded on demand for this club.
        adminClubs.loadJoinRequests(club.id)
        awaitUntil { adminClubs.joinRequests.value.isNotEmpty() }
        return adminClubs to club
    }

    private fun joined(): Pair<ClubViewModel, Club> = requested().also { (vm, club) ->
        vm.approveRequest(club.id, vm.joinRequests.value.single().id)
        awaitUntil { vm.members.value.any { it.userId == joiner.userId } && vm.joinRequests.value.isEmpty() }
    }

    @Test
    fun createdClubIsListedAsMineAndSelected() {
        app.use(admin)
        val vm = clubs()
        val club = vm.create()

        val mine = vm.myClubs.value.single()
        assertEquals("SHORT12345", mine.shortName)
        // The creator's own role for the club is "admin".
        assertEquals("admin", mine.role)
        assertEquals(club.id, vm.selectedClub.value?.id)
    }

    @Test
    fun approvedRequestMakesTheJoinerAMember() {
        val (_, club) = joined()

        later(joiner)
        val joinerClubs = clubs()
        // After the cache wait, the joiner's first load shows the approved club as their only one.
        assertEquals(club.id, joinerClubs.myClubs.value.single().id)
        joinerClubs.loadMembers(club.id)
        awaitUntil { joinerClubs.members.value.isNotEmpty() }
        assertEquals(setOf(admin.userId, joiner.userId), joinerClubs.members.value.map { it.userId }.toSet())
    }

    @Test
    fun nonAdminIsNotOfferedAdminActions() {
        joined()
        later(joiner)
        // The detail sheet shows requests, member management and editing only for role "admin".
        assertEquals("member", clubs().myClubs.value.single().role)
    }

    @Test
    fun rejectedRequestLeavesMembersUnchanged() {
        val (vm, club) = requested()
        vm.rejectRequest(club.id, vm.joinRequests.value.single().id)
        awaitUntil { vm.joinRequests.value.isEmpty() }

        vm.loadMembers(club.id)
        awaitUntil { vm.members.value.isNotEmpty() }
        // Only the admin is left, since rejecting adds no member.
        assertEquals(listOf(admin.userId), vm.members.value.map { it.userId })
    }

    @Test
    fun adminPromotesDemotesAndRemovesMembers() {
        val (vm, club) = joined()
        // This gives null once the joiner is absent from members, which is the state the removal
        // step waits for.
        fun role() = vm.members.value.firstOrNull { it.userId == joiner.userId }?.role

        vm.promoteMember(club.id, joiner.userId)
        awaitUntil { role() == "admin" }
        vm.demoteMember(club.id, joiner.userId)
        awaitUntil { role() == "member" }
        vm.removeMember(club.id, joiner.userId)
        awaitUntil { role() == null }
    }

    @Test
    fun bannedMemberCannotAskAgain() {
        val (vm, club) = joined()
        vm.banMember(club.id, joiner.userId)
        awaitUntil { vm.members.value.none { it.userId == joiner.userId } }

        app.use(joiner)
        val joinerClubs = clubs()
        joinerClubs.joinClub(club.id, null)
        awaitUntil { joinerClubs.error.value != null }
        // The error text is what the view model exposes for a banned user's join, and no success
        // is set.
        assertEquals("You cannot join this club", joinerClubs.error.value)
        assertNull(joinerClubs.joinSuccess.value)
    }

    @Test
    fun anEarlierSearchAnsweredLateLeavesTheLatestResults() {
        app.use(joiner)
        // The proxy holds back the "Morning" search, so the later "Gravel" search answers first.
        // After release, the late answer must not replace the newer results.
        val proxy = HoldingProxy(held = "q=Morning")
        proxy.serving {
            val vm = clubs()
            vm.searchClubs("Morning")
            awaitUntil { proxy.holding }
            vm.searchClubs("Gravel")
            awaitUntil { vm.searchResults.value.isNotEmpty() && !vm.isSearching.value }
            proxy.release()
            // This gives the released Morning response time to arrive before the results are
            // checked.
            Thread.sleep(500)
            awaitUntil { true }
            assertEquals(listOf("Gravel Crew"), vm.searchResults.value.map { it.name })
        }
    }

    @Test
    fun editedClubShowsItsNewName() {
        app.use(admin)
        val vm = clubs()
        val club = vm.create()
        vm.updateClub(club.id, "Renamed ${club.id}", null, null)
        awaitUntil { vm.myClubs.value.single().name == "Renamed ${club.id}" }
    }

    @Test
    fun leavingRemovesTheClubAndItsSelection() {
        val (_, club) = joined()
        later(joiner)
        val vm = clubs()
        // The joiner's screen selects their only club on its first load.
        assertEquals(club.id, vm.selectedClub.value?.id)

        vm.leaveClub(club.id)
        awaitUntil { vm.myClubs.value.isEmpty() && !vm.isLoading.value }
        // Leaving empties myClubs and clears the selection without setting an error.
        assertNull(vm.selectedClub.value)
        assertTrue(vm.error.value == null)
    }
}
