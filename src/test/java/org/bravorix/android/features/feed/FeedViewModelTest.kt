/*
 * Robolectric tests of FeedViewModel against TestBackend through FeedTestKit. Most tests sign in
 * as a new club owner, whose club feed starts empty. They post through ApiService directly, then
 * refresh or reload the view model and wait on items. One test uses HoldingProxy to keep delta
 * sync requests open, which catches a load midway. Another points the API base URL property at a
 * closed port. The offline tests switch connectivity with kit.online and read or seed the Room
 * pending operation table themselves.
 */
package org.bravorix.android.features.feed

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.bravorix.android.ComponentHostActivity
import org.bravorix.android.HoldingProxy
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.database.entity.PendingOperationEntity
import org.bravorix.android.features.feed.data.model.FeedItem
import org.bravorix.android.features.feed.data.model.FeedItemType
import org.bravorix.android.features.feed.ui.FeedMode
import org.bravorix.android.features.feed.ui.FeedScreen
import org.bravorix.android.features.feed.ui.FeedViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedViewModelTest {
    private val kit = FeedTestKit()

    @get:Rule
    val compose = createEmptyComposeRule()

    /** A new club owner's feed, loaded; returns the view model and the club id. */
    private fun ownerFeed(): Pair<FeedViewModel, Int> {
        val clubId = kit.signInNewClubOwner()
        val vm = kit.feedViewModel()
        // The feed has picked a club mode and finished loading before the helper returns.
        awaitUntil { vm.feedMode.value is FeedMode.Club && !vm.isLoading.value }
        return vm to clubId
    }

    private fun FeedViewModel.item(match: (FeedItem) -> Boolean): FeedItem? = items.value.firstOrNull(match)

    /**
     * This makes real JPEG bytes from a 4×4 ARGB bitmap at quality 80, for the photo post upload.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    private fun textPost(text: String, clubId: Int) = runBlocking {
        // The post goes straight to the api, with the club id sent as a string, so a view model
        // learns of it only on a refresh, resume or reload.
        kit.api.createComment(JsonObject(mapOf("content" to JsonPrimitive(text), "club_ids" to JsonPrimitive("$clubId"))))
    }

    /** Posts [text] to the club and refreshes until the feed shows it. */
    private fun FeedViewModel.shownPost(text: String, clubId: Int): FeedItem {
        textPost(text, clubId)
        // The post was made outside the view model, so a refresh is needed before it can show.
        refresh()
        awaitUntil { item { it.textContent == text } != null }
        return item { it.textContent == text }!!
    }

    @Test
    fun loadsTheFirstClubFeedAndRefreshesIt() {
        kit.signInRider()
        val vm = kit.feedViewModel()
        awaitUntil { vm.items.value.any { it.itemType == FeedItemType.ACTIVITY } }
        // The seeded rider's feed opens on the club named "MRC".
        assertEquals("MRC", (vm.feedMode.value as FeedMode.Club).clubName)
        assertTrue(vm.items.value.any { it.itemType == FeedItemType.RIDE_STORY })

        vm.refresh()
        awaitUntil { !vm.isRefreshing.value }
        assertTrue(vm.items.value.any { it.name == "Morning loop" })
    }

    @Test
    fun loadMoreAppendsTheNextPage() {
        val clubId = kit.signInNewClubOwner()
        // The first load shows 15 items, so 17 posts leave 2 for the next page: 15 + 2 = 17.
        repeat(17) { textPost("post $it", clubId) }
        val vm = kit.feedViewModel()
        awaitUntil { vm.items.value.size == 15 && !vm.isLoading.value }
        // A refresh runs a delta; paging goes on from there.
        vm.refresh()
        awaitUntil { !vm.isRefreshing.value }
        vm.loadMore()
        awaitUntil { vm.items.value.size == 17 }
        // The second loadMore finds nothing further, so once it ends the count must still be 17.
        vm.loadMore()
        awaitUntil { !vm.isLoadingMore.value }
        assertEquals(17, vm.items.value.size)
    }

    @Test
    fun theEndOfTheListReachedWhileTheFirstLoadRunsGetsTheNextPageOnceItEnds() {
        val clubId = kit.signInNewClubOwner()
        repeat(17) { textPost("post $it", clubId) }
        // A proxy holds the delta syncs, so a second start's first load runs on with the cached page shown.
        val proxy = HoldingProxy(held = "feed/delta")
        proxy.serving {
            val first = kit.feedViewModel()
            // The first view model fills the cache with the first page of 15. The second one shows
            // that page while its delta request is held.
            awaitUntil { first.items.value.size == 15 && !first.isLoading.value }
            val vm = kit.feedViewModel()
            awaitUntil { proxy.holding && vm.items.value.size == 15 }
            Robolectric.buildActivity(ComponentHostActivity::class.java).setup().get()
                .setContent { FeedScreen(feedViewModel = vm, onActivityClick = {}) }
            // This scrolls to the list's end while the first load is still running, as the next
            // assertion confirms.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(15)
            compose.waitForIdle()
            assertTrue(vm.isLoading.value)
            proxy.release()
            // Each poll calls waitForIdle so recomposition and the pending next-page request can
            // run after release.
            awaitUntil { compose.waitForIdle(); vm.items.value.size == 17 }
        }
    }

    @Test
    fun switchingToTheOtherClubShowsThatClubsPostsOnly() {
        val first = kit.signInNewClubOwner()
        val second = kit.createClub("Second ${kit.tokens.userId}", "SEC")
        textPost("In the first club", first)
        textPost("In the second club", second)
        val vm = kit.feedViewModel()
        awaitUntil { vm.items.value.isNotEmpty() && !vm.isLoading.value }
        // Which club the feed opens on is not fixed, so the test switches to whichever one is not
        // shown.
        val other = if ((vm.feedMode.value as FeedMode.Club).clubId == first) second else first
        val otherText = if (other == first) "In the first club" else "In the second club"

        vm.setModeManual(FeedMode.Club(other, "Other"))
        awaitUntil { vm.item { it.textContent == otherText } != null && !vm.isLoading.value }
        // The list must hold exactly the other club's single post, with nothing carried over from
        // the first.
        assertEquals(listOf(otherText), vm.items.value.map { it.textContent })
    }

    @Test
    fun chosenFeedModeIsKeptForTheNextStart() {
        kit.signInRider()
        val vm = kit.feedViewModel()
        awaitUntil { vm.feedMode.value is FeedMode.Club && !vm.isLoading.value }
        val ride = runBlocking { kit.groupRideRepository.getGroupRides("past").getOrThrow().rides }
            .first { it.title == "Club hill climb" }
        vm.setModeManual(FeedMode.Ride(ride.id, ride.title))
        awaitUntil { !vm.isLoading.value && vm.items.value.isNotEmpty() }

        // A new view model must restore the ride mode. It waits until a mode other than None has
        // been chosen.
        val next = kit.feedViewModel()
        awaitUntil { next.feedMode.value != FeedMode.None }
        assertEquals(FeedMode.Ride(ride.id, "Club hill climb"), next.feedMode.value)
    }

    @Test
    fun postsTextAndPhoto() {
        val (vm, clubId) = ownerFeed()
        // Null photo bytes make this a text-only post. The second call adds a photo, coordinates,
        // a place name and the club list.
        vm.createPhotoPost(null, "Just text", null, null, null)
        awaitUntil { vm.item { it.textContent == "Just text" } != null }
        vm.createPhotoPost(jpeg(), "With a photo", 45.5, 6.1, "Col", listOf(clubId))
        awaitUntil { vm.item { it.textContent == "With a photo" }?.imageUrl != null }
    }

    @Test
    fun postsVideo() {
        val (vm, _) = ownerFeed()
        // The 64 bytes are the values 0 to 63 written to a temp .mp4, just enough for an upload.
        val file = File.createTempFile("clip", ".mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        vm.createVideoPost(Uri.fromFile(file), 3, "Descent", context = kit.context)
        awaitUntil { vm.item { it.itemType == FeedItemType.VIDEO_POST } != null }
        assertEquals("video", vm.item { it.itemType == FeedItemType.VIDEO_POST }!!.media.single().type)
    }

    @Test
    fun uploadsVoiceNoteOnce() {
        val (vm, _) = ownerFeed()
        val file = File.createTempFile("note", ".m4a").apply { writeBytes(ByteArray(32)) }
        vm.uploadVoiceNote(file = file, durationSeconds = 5, latitude = null, longitude = null, locationName = null, clubIds = emptyList())
        // The wait is for a voice note that is no longer pending. Counting exactly one shows the
        // pending entry was replaced, not kept beside the sent one.
        awaitUntil { vm.items.value.any { it.itemType == FeedItemType.VOICE_NOTE && !it.isPending } }
        assertEquals(1, vm.items.value.count { it.itemType == FeedItemType.VOICE_NOTE })
    }

    @Test
    fun reactsAndTakesTheReactionBack() {
        val (vm, clubId) = ownerFeed()
        vm.toggleReaction(vm.shownPost("React to me", clubId), "clubup")
        // Waiting until refreshing stops as well keeps a running refresh from overwriting the
        // state the second toggle reads.
        awaitUntil { vm.item { it.textContent == "React to me" }!!.clubupCount == 1 && !vm.isRefreshing.value }
        // The item is read again because the FeedItem from shownPost still holds the state before
        // the reaction.
        vm.toggleReaction(vm.item { it.textContent == "React to me" }!!, "clubup")
        awaitUntil { vm.item { it.textContent == "React to me" }!!.let { !it.hasClubup && it.clubupCount == 0 } }
    }

    @Test
    fun readsAddsAndDeletesComments() {
        val (vm, clubId) = ownerFeed()
        val post = vm.shownPost("Discuss", clubId)
        vm.loadComments(post.reactionTargetType, post.id)
        vm.createComment(post.reactionTargetType, post.id, "Nice one")
        awaitUntil { vm.comments.value.any { it.text == "Nice one" } }
        // Adding a comment also raises the post's commentCount in items to 1.
        assertEquals(1, vm.item { it.id == post.id }!!.commentCount)

        vm.deleteComment(vm.comments.value.single().id, post.reactionTargetType, post.id)
        awaitUntil { vm.comments.value.isEmpty() }
        // A reload from the server confirms the delete, not just the local removal.
        vm.loadComments(post.reactionTargetType, post.id)
        awaitUntil { !vm.isLoadingComments.value }
        assertTrue(vm.comments.value.isEmpty())
    }

    @Test
    fun deletesOwnPostAndMovesAPostToAnotherClub() {
        val (vm, clubId) = ownerFeed()
        val otherClub = kit.createClub("Other ${kit.tokens.userId}", "OTH")
        textPost("Goes away", clubId)
        textPost("Moves", clubId)
        vm.refresh()
        awaitUntil { vm.item { it.textContent == "Moves" } != null && vm.item { it.textContent == "Goes away" } != null }

        vm.deleteFeedPost(vm.item { it.textContent == "Goes away" }!!)
        awaitUntil { vm.item { it.textContent == "Goes away" } == null }

        vm.updatePostClubs(vm.item { it.textContent == "Moves" }!!.id, listOf(otherClub))
        // Each poll fetches the other club's feed from the server until the moved post is listed
        // there.
        awaitUntil { runBlocking { kit.feedRepository.getFeed(clubId = otherClub).getOrThrow().items }.any { it.textContent == "Moves" } }
        val inFirst = runBlocking { kit.feedRepository.getFeed(clubId = clubId).getOrThrow().items }
        assertFalse(inFirst.any { it.textContent == "Moves" || it.textContent == "Goes away" })
    }

    @Test
    fun greenDotShowsForARideAboutToStart() {
        val clubId = kit.signInNewClubOwner()
        // Public rides made earlier in this run start an hour after they were made; starting sooner keeps
        // this one on the first page of upcoming rides.
        val start = Instant.now().plus(5, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString()
        runBlocking {
            kit.groupRideRepository.createGroupRide("Soon", null, start, null, null, null, null, "road", "no_drop", clubId).getOrThrow()
        }
        val vm = kit.feedViewModel()
        awaitUntil { vm.showFeedGreenDot.value }
        assertEquals("Soon", vm.activeRides.value.single().title)
    }

    @Test
    fun resumeFetchesOnlyWhatChangedSinceTheLastSync() {
        val (vm, clubId) = ownerFeed()
        textPost("Before", clubId)
        vm.refresh()
        awaitUntil { vm.item { it.textContent == "Before" } != null && !vm.isRefreshing.value }
        textPost("After", clubId)
        // handleResume suspends, so it is run with runBlocking. The order "After", "Before" with
        // nothing else shows that the new post was put first and "Before" was not added twice.
        runBlocking { vm.handleResume() }
        awaitUntil { vm.item { it.textContent == "After" } != null }
        assertEquals(listOf("After", "Before"), vm.items.value.map { it.textContent })
    }

    @Test
    fun offlinePostsAndCommentsAreQueuedShownAsPendingAndSentWhenBackOnline() {
        val (vm, clubId) = ownerFeed()
        kit.online(false)
        // The newline and quotes check that the text survives the queue's payload unchanged, as
        // the two checks below confirm.
        vm.createPhotoPost(null, "Line one\nline \"two\"", null, null, null)
        awaitUntil { vm.snackbarEvent.value != null }
        // The comment goes to target id 1 and is queued while offline all the same.
        vm.createComment("feed_post", 1, "later")
        awaitUntil { runBlocking { kit.db.pendingOperationDao().getPending() }.size == 2 }
        val ops = runBlocking { kit.db.pendingOperationDao().getPending() }
        assertEquals(setOf("text_post", "comment"), ops.map { it.operationType }.toSet())

        // Reloading merges queued posts into items with isPending set.
        vm.loadFeed()
        awaitUntil { vm.item { it.isPending } != null }
        assertEquals("Line one\nline \"two\"", vm.item { it.isPending }!!.textContent)

        // Once the app has seen the drop, the network's return replays the queue to the server.
        awaitUntil { !kit.app.component.connectivityObserver().isConnected.value }
        kit.online(true)
        // The queue is sent after reconnecting, which can take longer, so the timeout is raised to
        // 20,000 ms.
        awaitUntil(20_000) {
            runBlocking { kit.feedRepository.getFeed(clubId = clubId).getOrThrow().items }.any { it.textContent == "Line one\nline \"two\"" }
        }
    }

    @Test
    fun aPostTheUnreachableStandInCannotTakeIsQueued() {
        kit.signInRider()
        val stand = System.getProperty("bravorix.api.url")
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there.
        // The view model made below sees this URL, and finally puts the old one back.
        System.setProperty("bravorix.api.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/")
        try {
            val vm = kit.feedViewModel()
            vm.createPhotoPost(null, "While the server is away", null, null, null)
            // The failed post must land in the queue with its text in the payload.
            awaitUntil { runBlocking { kit.db.pendingOperationDao().getPending() }.any { it.payload.contains("While the server is away") } }
        } finally {
            System.setProperty("bravorix.api.url", stand)
        }
    }

    @Test
    fun queuedItemsAreMergedOnceAcrossReloads() {
        val (vm, _) = ownerFeed()
        runBlocking {
            listOf("a", "b").forEach {
                // The two rows inserted straight into the table stand in for queued text posts
                // with JSON payloads.
                kit.db.pendingOperationDao().insert(
                    PendingOperationEntity(id = it, operationType = "text_post", payload = "{\"content\":\"$it\"}", createdAt = 1L)
                )
            }
        }
        // Loading twice and needing exactly two pending items each time shows that reloads don't
        // merge the queue in again.
        repeat(2) {
            vm.loadFeed()
            awaitUntil { !vm.isLoading.value && vm.items.value.count { it.isPending } == 2 }
        }
        assertEquals(listOf("a", "b"), vm.items.value.filter { it.isPending }.mapNotNull { it.textContent }.sorted())
    }
}
