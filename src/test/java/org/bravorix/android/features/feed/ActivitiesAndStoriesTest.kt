/*
 * Robolectric tests of the activity list, activity detail and ride story screens, signed in
 * through FeedTestKit as the seeded rider or as a newly registered club owner. Some tests read
 * expected data straight from FeedRepository and compare it with view model state. Others call
 * view model methods and wait on their flows. One test hosts RideStoryDetailScreen in a
 * Robolectric activity and answers its photo picker with a URI to a file that was never written.
 */
package org.bravorix.android.features.feed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.bravorix.android.ComponentHostActivity
import org.bravorix.android.awaitUntil
import org.bravorix.android.features.feed.data.model.FeedItemType
import org.bravorix.android.features.feed.ui.ActivitiesViewModel
import org.bravorix.android.features.feed.ui.ActivityDetailViewModel
import org.bravorix.android.features.feed.ui.RideStoryDetailScreen
import org.bravorix.android.features.feed.ui.RideStoryDetailViewModel
import org.bravorix.android.tapWhenShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivitiesAndStoriesTest {
    private val kit = FeedTestKit()

    @get:Rule
    val compose = createEmptyComposeRule()

    /** The rider's seeded ride story, as the feed lists it. */
    private fun storyItem() = runBlocking { kit.feedRepository.getFeed(limit = 100).getOrThrow().items }
        .first { it.itemType == FeedItemType.RIDE_STORY && it.name == "Club hill climb" }

    @Test
    fun listsOwnActivitiesNewestFirst() {
        kit.signInRider()
        val vm = kit.viewModel<ActivitiesViewModel>()
        awaitUntil { !vm.isLoading.value && vm.activities.value.isNotEmpty() }
        // Only the first two names are checked, in the order the list holds them.
        assertEquals(listOf("Morning loop", "Tempo intervals"), vm.activities.value.take(2).map { it.name })
        assertNull(vm.error.value)
    }

    @Test
    fun newUserHasAnEmptyListAndAFailedLoadShowsAnError() {
        kit.signInNewClubOwner()
        val vm = kit.viewModel<ActivitiesViewModel>()
        // Waiting for both loading and syncing to end makes the empty list final, not a state
        // before the first fetch.
        awaitUntil { !vm.isLoading.value && !vm.isSyncing.value }
        assertTrue(vm.activities.value.isEmpty())
        assertNull(vm.error.value)

        // Without tokens the reload fails. The test only checks that some error is set.
        kit.tokens.clearAll()
        vm.loadActivities()
        awaitUntil { vm.error.value != null }
    }

    @Test
    fun activityDetailGivesKudosAndComments() {
        kit.signInRider()
        val id = runBlocking { kit.feedRepository.getMyActivities().getOrThrow().items.first().id }
        val vm = kit.viewModel<ActivityDetailViewModel>()
        vm.loadActivity(id)
        awaitUntil { vm.activity.value != null && !vm.isLoadingComments.value }
        val before = vm.activity.value!!
        // Only a change in hasClubup is awaited, so the test passes whether or not the rider had
        // already reacted.
        vm.toggleReaction("clubup")
        awaitUntil { vm.activity.value!!.hasClubup != before.hasClubup }
        vm.createComment("Strong ride")
        awaitUntil { vm.comments.value.any { it.text == "Strong ride" } }
        vm.deleteComment(vm.comments.value.first { it.text == "Strong ride" }.id)
        awaitUntil { vm.comments.value.none { it.text == "Strong ride" } }
    }

    @Test
    fun rideStoryOpensFromTheFeedAndTakesAPhoto() {
        kit.signInRider()
        // Other tests' finished public rides show as stories too; the seeded one is the rider's own.
        val storyItem = storyItem()
        val vm = kit.viewModel<RideStoryDetailViewModel>()
        vm.loadStory(storyItem.rideId!!)
        awaitUntil { vm.story.value != null }
        assertEquals("Club hill climb", vm.story.value!!.title)

        // Three bytes stand for the photo. The success event is cleared by consumeUploadSuccess,
        // while the loaded story stays.
        vm.uploadPhoto(storyItem.rideId!!, byteArrayOf(1, 2, 3))
        awaitUntil { vm.uploadSuccess.value != null }
        vm.consumeUploadSuccess()
        assertNull(vm.uploadSuccess.value)
        assertNotNull(vm.story.value)
    }

    @Test
    fun aPickedPhotoThatCanNoLongerBeOpenedIsSkipped() {
        kit.signInRider()
        val rideId = storyItem().rideId!!
        // setup() takes the activity through create, start and resume so it can host composables.
        val activity = Robolectric.buildActivity(ComponentHostActivity::class.java).setup().get()
        val vm = kit.viewModel<RideStoryDetailViewModel>()
        activity.setContent { RideStoryDetailScreen(rideId, onBack = {}, viewModel = vm) }
        // Tapping "Add photo" starts an activity for result, which the shadow records and the
        // result below answers.
        compose.tapWhenShown(hasContentDescription("Add photo"))

        // The picked photo was deleted before the app read it.
        val gone = Uri.fromFile(File(kit.context.cacheDir, "deleted.jpg"))
        // The result goes to the picker's own launch intent with RESULT_OK and a URI to a file in
        // the cache folder that does not exist.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(gone))
        compose.waitForIdle()
        // The screen must drop the unreadable photo without starting an upload, reporting success
        // or setting an error.
        assertFalse(vm.isUploading.value)
        assertNull(vm.uploadSuccess.value)
        assertNull(vm.error.value)
    }

    @Test
    fun clubActivitiesPageOnFromTheFirstPage() {
        kit.signInRider()
        // Page 2 with two per page must match items three and four of the first four feed items.
        // For example, feed ids [a, b, c, d] give drop(2) = [c, d].
        val feed = runBlocking { kit.feedRepository.getFeed(limit = 4).getOrThrow().items }
        val second = runBlocking { kit.feedRepository.getClubActivities(page = 2, perPage = 2).getOrThrow() }
        assertEquals(feed.drop(2).map { it.id }, second.items.map { it.id })
    }

    @Test
    fun missingStoryShowsAnError() {
        kit.signInRider()
        val vm = kit.viewModel<RideStoryDetailViewModel>()
        // No story is expected to exist with this id, so loading leaves story null and sets error.
        vm.loadStory(999_999)
        awaitUntil { vm.error.value != null }
        assertNull(vm.story.value)
    }
}
