/*
 * Drives MessengerViewModel against the test backend through ChatKit. In each test the peer builds
 * a conversation with direct API calls, the test signs in as me, then calls view-model methods and
 * waits with awaitUntil until its StateFlows or the server's own message list show the expected
 * result. serverMessages reads the server as the peer, so assertions check what reached the
 * backend and not only what the view model shows. Polling and other timed work only move when
 * advanceClock idles the main looper, and network loss is simulated with ChatKit.online.
 */
package org.bravorix.android.features.messenger

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.HoldingProxy
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.di.DatabaseModule
import org.bravorix.android.core.util.BadgeViewModel
import org.bravorix.android.features.messenger.ui.MessengerViewModel
import org.bravorix.android.reportPosition
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A gallery app's provider: serves files of the cache folder through a ParcelFileDescriptor. */
class GalleryProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/png"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MessengerViewModelTest {
    /**
     * Each test gets a fresh kit and two newly registered users. Their names are built from
     * System.nanoTime, so they differ from run to run.
     */
    private val kit = ChatKit()
    private val me = kit.newUser()
    private val peer = kit.newUser()

    /** A conversation between me and the peer, in which the peer has written [lines]. */
    private fun conversationFromPeer(vararg lines: String): Int {
        // The peer opens the conversation with me, which makes me the other member. The new id is
        // read from the conversation object in the answer.
        val id = kit.call(peer, "POST", "mobile/messenger/conversations", """{"user_id":${me.id}}""")["conversation"]!!.jsonObject["id"]!!.jsonPrimitive.int
        // Messages are posted one at a time in order, so the last line given becomes the
        // conversation's latest message.
        lines.forEach { kit.call(peer, "POST", "mobile/messenger/conversations/$id/messages", """{"message_type":"text","content":"$it"}""") }
        return id
    }

    /**
     * Reads as the peer, who is a member of each conversation checked this way, so the result
     * bypasses the view model entirely.
     */
    private fun serverMessages(conversationId: Int) =
        kit.call(peer, "GET", "mobile/messenger/conversations/$conversationId/messages")["messages"]!!.jsonArray.map { it.jsonObject }

    private fun openChat(conversationId: Int): MessengerViewModel = kit.viewModel<MessengerViewModel>().also { vm ->
        vm.loadMessages(conversationId)
        // Waits for the load to finish and for at least one message, so callers can read
        // messages.value right away. It would wait forever on a conversation with no messages.
        awaitUntil { !vm.isLoading.value && vm.messages.value.isNotEmpty() }
    }

    @Test
    fun conversationListShowsUnreadCountMuteAndDrawerBadge() {
        val id = conversationFromPeer("Ride tomorrow?", "Bring lights")
        kit.signIn(me)
        val vm = kit.viewModel<MessengerViewModel>()
        awaitUntil { vm.conversations.value.isNotEmpty() }
        val row = vm.conversations.value.single()
        // Both of the peer's messages are unread for me, and the preview shows the later one.
        assertEquals(2, row.unreadCount)
        assertEquals("Bring lights", row.lastMessagePreview)
        // members includes the signed-in user, so the other member is found by excluding
        // currentUserId.
        assertEquals(peer.id, row.members.single { it.id != vm.currentUserId }.id)

        val badges = kit.viewModel<BadgeViewModel>()
        // The drawer badge counts the same two unread messages under the messenger key.
        awaitUntil { badges.badgeCounts.value["messenger"] == 2 }

        vm.muteConversation(id, true)
        awaitUntil { vm.conversations.value.single().muted }
        // A fresh view model reloads the list, which shows that the mute was stored and not only
        // set in local state.
        val again = kit.viewModel<MessengerViewModel>()
        awaitUntil { again.conversations.value.singleOrNull()?.muted == true }
    }

    @Test
    fun openingChatMarksItReadAndPollingShowsPeerMessageUntilStopped() {
        val id = conversationFromPeer("First")
        kit.signIn(me)
        val vm = openChat(id)
        assertEquals(listOf("First"), vm.messages.value.map { it.content })
        // The server's unread count is polled because the read mark may land after the messages
        // appear.
        awaitUntil { kit.call(me, "GET", "mobile/messenger/unread-count")["unread_count"]!!.jsonPrimitive.int == 0 }
        // The list is reloaded explicitly, so the check does not depend on the open chat
        // refreshing the row.
        vm.loadConversations()
        awaitUntil { vm.conversations.value.singleOrNull()?.unreadCount == 0 }

        kit.call(peer, "POST", "mobile/messenger/conversations/$id/messages", """{"message_type":"text","content":"Second"}""")
        // Five seconds of clock let the chat's polling timer fire and fetch Second.
        advanceClock(5)
        awaitUntil { vm.messages.value.lastOrNull()?.content == "Second" }

        vm.stopPolling()
        kit.call(peer, "POST", "mobile/messenger/conversations/$id/messages", """{"message_type":"text","content":"Third"}""")
        // After stopPolling, six seconds of clock, a real 300 ms pause and one more awaitUntil
        // give any stray fetch time to land. Second must still be last, which proves Third was
        // never fetched.
        advanceClock(6)
        Thread.sleep(300)
        awaitUntil { true }
        assertEquals("Second", vm.messages.value.last().content)
    }

    @Test
    fun sendReplyReactAndDelete() {
        val id = conversationFromPeer("Coffee stop?")
        kit.signIn(me)
        val vm = openChat(id)
        val question = vm.messages.value.single()

        // Setting the reply target before sending makes the new message carry replyToId and an
        // embedded replyTo holding the question.
        vm.setReplyingTo(question)
        vm.sendMessage(id, "Yes, at km 40")
        awaitUntil { vm.messages.value.size == 2 }
        val answer = vm.messages.value.last()
        assertEquals(me.id, answer.sender?.id)
        assertEquals(question.id, answer.replyToId)
        assertEquals("Coffee stop?", answer.replyTo?.content)
        // A successful send clears the reply target.
        assertEquals(null, vm.replyingTo.value)

        vm.reactToMessage(question.id, "👍")
        // The test checks the reaction entry for this emoji on the peer's question and requires
        // its me flag to be true.
        awaitUntil { vm.messages.value.first().reactions["👍"]?.me == true }

        vm.deleteMessage(answer.id)
        awaitUntil { vm.messages.value.last().isDeleted }
        // Deletion is soft: the server keeps the message and sets is_deleted, which the view model
        // shows as isDeleted.
        assertTrue(serverMessages(id).last()["is_deleted"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun sentMessageThatAPollBroughtFirstIsHeldOnce() {
        val id = conversationFromPeer("Tonight?")
        kit.signIn(me)
        // Between the app and the stand-in, a proxy holds the send's answer until the poll has run.
        val proxy = HoldingProxy("/$id/messages", method = "POST")
        proxy.serving {
            val vm = openChat(id)
            vm.setReplyingTo(vm.messages.value.single())
            vm.sendMessage(id, "See you at 8")
            // The send has reached the server while its answer is still held, so the next poll can
            // bring the message in first.
            awaitUntil { serverMessages(id).size == 2 }
            advanceClock(5)
            awaitUntil { vm.messages.value.any { it.content == "See you at 8" } }
            // Releasing the held answer now makes the view model merge a send result for a message
            // the poll already added.
            proxy.release()
            // replyingTo clears only when the send's answer arrives, so this waits until the
            // release takes effect.
            awaitUntil { vm.replyingTo.value == null }
            // Exactly two messages are expected: the sent one appears once, not once from the poll
            // and again from the send answer.
            assertEquals(listOf("Tonight?", "See you at 8"), vm.messages.value.map { it.content })
        }
    }

    @Test
    fun photoGifAndVoiceNoteAreUploadedAndSent() {
        val id = conversationFromPeer("Show me")
        kit.signIn(me)
        val vm = openChat(id)
        // The photo is picked from a gallery's content provider, read through a ParcelFileDescriptor.
        val photo = File(kit.app.cacheDir, "p.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)) }
        // Registers the provider under the gallery authority so that the content URI below
        // resolves to it.
        Robolectric.setupContentProvider(GalleryProvider::class.java, "gallery")
        vm.sendPhoto(id, Uri.parse("content://gallery/p.png"), kit.app)
        // Waits for either outcome, so a failed upload shows up in the next assertion instead of
        // as a timeout.
        awaitUntil { (vm.messages.value.size == 2 || vm.error.value != null) && !vm.isSending.value }
        assertEquals(null, vm.error.value)
        // The uploaded file, fetched back from its mediaUrl, must match the picked bytes exactly.
        assertArrayEquals(photo.readBytes(), kit.download(vm.messages.value.last().mediaUrl!!))

        vm.searchGifs("bike")
        awaitUntil { vm.gifResults.value.isNotEmpty() }
        vm.sendGif(id, vm.gifResults.value.first().gifUrl)
        awaitUntil { vm.messages.value.size == 3 && !vm.isSending.value }
        // Sending a chosen GIF clears the search results.
        assertTrue(vm.gifResults.value.isEmpty())

        // The voice note is a local file of 64 bytes, holding the values 0 to 63.
        vm.sendVoiceNote(id, File(kit.app.cacheDir, "v.m4a").apply { writeBytes(ByteArray(64) { it.toByte() }) })
        awaitUntil { vm.messages.value.size == 4 && !vm.isSending.value }

        // The server stores one message per send, in order, each with its own type.
        assertEquals(listOf("text", "photo", "gif", "voice"), serverMessages(id).map { it["message_type"]!!.jsonPrimitive.content })
        // drop(1) skips the peer's text message, and every media message must carry an absolute
        // URL.
        assertTrue(vm.messages.value.drop(1).all { it.mediaUrl?.startsWith("http") == true })
        assertEquals(null, vm.error.value)
    }

    @Test
    fun sharedLocationReachesTheChatWithTheDevicePosition() {
        val id = conversationFromPeer("Where are you?")
        kit.signIn(me)
        val vm = openChat(id)
        shadowOf(kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted and a fixed position reported before sharing, so the shared
        // location comes from the device.
        reportPosition(46.51972, 6.63231)

        vm.sendLocation(id, kit.app)
        awaitUntil(20_000) { vm.messages.value.size == 2 && !vm.isSending.value }
        val shared = serverMessages(id).last()
        assertEquals("location", shared["message_type"]!!.jsonPrimitive.content)
        // content holds the coordinates rounded to four decimals (46.51972 becomes 46.5197), while
        // media_metadata keeps the full longitude.
        assertEquals("46.5197, 6.6323", shared["content"]!!.jsonPrimitive.content)
        assertEquals(6.63231, shared["media_metadata"]!!.jsonObject["longitude"]!!.jsonPrimitive.double, 0.0)
        assertEquals(null, vm.error.value)
    }

    @Test
    fun newConversationStartsFromMemberPicker() {
        kit.signIn(me)
        val vm = kit.viewModel<MessengerViewModel>()
        vm.loadAvailableMembers()
        // Members are loaded on demand, and the peer must appear among them.
        awaitUntil { vm.availableMembers.value.any { it.id == peer.id } }
        var created = 0
        vm.createConversation(peer.id) { created = it }
        // The callback receives the new conversation's id, which must then appear in the list.
        awaitUntil { created > 0 && vm.conversations.value.any { it.id == created } }
    }

    @Test
    fun offlineTextIsQueuedThenReplayedWhenBackOnline() {
        val id = conversationFromPeer("Are you there?")
        kit.signIn(me)
        val vm = openChat(id)
        val db = DatabaseModule.provideAppDatabase(kit.app)
        // The app's database is opened directly, and the test waits until the chat has cached the
        // conversation that the offline steps read.
        awaitUntil { runBlocking { db.conversationDao().getAllConversations() }.isNotEmpty() }
        kit.online(false)

        vm.sendMessage(id, "Sent from the tunnel")
        awaitUntil { vm.messages.value.size == 2 }
        // Offline, the text is shown at once and flagged isPending.
        assertTrue(vm.messages.value.last().isPending)
        // The message shows before its queue entry is written.
        awaitUntil { runBlocking { db.pendingOperationDao().getPending() }.isNotEmpty() }
        val queue = runBlocking { db.pendingOperationDao().getPending() }
        // The queue holds exactly one operation, and it is the text message.
        assertEquals("message", queue.single().operationType)
        // Only text waits for the network; media is refused at once.
        vm.sendGif(id, "http://example.invalid/x.gif")
        // The refusal is synchronous, so the error is checked without waiting.
        assertEquals("Cannot send GIFs offline", vm.error.value)
        // Offline, the list comes from the cache.
        val cached = kit.viewModel<MessengerViewModel>()
        awaitUntil { cached.conversations.value.isNotEmpty() }
        assertEquals(id, cached.conversations.value.single().id)

        // Back online once the app has seen the drop, WorkManager runs the queued sync and the
        // message reaches the server.
        awaitUntil { !kit.app.component.connectivityObserver().isConnected.value }
        kit.online(true)
        // The replay runs asynchronously through WorkManager, hence the longer timeout.
        awaitUntil(20_000) { serverMessages(id).any { it["content"]?.jsonPrimitive?.content == "Sent from the tunnel" } }
    }

    @Test
    fun anotherConversationOpenedOfflineDoesNotShowTheFirstOnesMessages() {
        val first = conversationFromPeer("Ride tomorrow?")
        val other = kit.newUser()
        // A second conversation with me, opened by a third user, that has no messages.
        val second = kit.call(other, "POST", "mobile/messenger/conversations", """{"user_id":${me.id}}""")["conversation"]!!.jsonObject["id"]!!.jsonPrimitive.int
        kit.signIn(me)
        val vm = openChat(first)
        // Leaving the first chat stops its polling, as the chat screen does.
        vm.stopPolling()
        kit.online(false)

        vm.loadMessages(second)
        // isLoading is shared with the first chat's load and the conversation list, so the wait
        // is for the list itself: it must empty, not keep the first chat's messages.
        awaitUntil { !vm.isLoading.value && vm.messages.value.isEmpty() }
    }

    @Test
    fun failuresBecomeTheErrorShown() {
        conversationFromPeer("Hi")
        kit.signIn(me)
        val vm = kit.viewModel<MessengerViewModel>()
        // A conversation between a new user and the peer. Me is not a member, so my send to it
        // must fail.
        val strangers = kit.call(kit.newUser(), "POST", "mobile/messenger/conversations", """{"user_id":${peer.id}}""")
        val foreign = strangers["conversation"]!!.jsonObject["id"]!!.jsonPrimitive.int
        vm.sendMessage(foreign, "let me in")
        awaitUntil { vm.error.value != null }
        // The error text comes from the server's refusal.
        assertTrue(vm.error.value!!.contains("not in this conversation"))
        // Cleared so that the next wait sees only the location error.
        vm.clearError()

        // Without the location permission no position can be shared.
        vm.sendLocation(foreign, kit.app)
        awaitUntil { vm.error.value != null }
        assertEquals("Could not get location. Check permissions.", vm.error.value)
        // The failure also resets the sending flag.
        assertFalse(vm.isSending.value)
    }
}
