/*
 * Drives AiCoachViewModel against the backend reached through ChatKit, with one signed-in user per
 * test. Most tests call ask, which sends a message and waits for the streamed reply to finish.
 * They then read the view model's flows: messages, thinking steps, tool calls, suggestions,
 * drafts, memory facts, sessions and response style. State the server keeps is checked by building
 * a second view model with coach(), or by direct kit.call requests as the same user. The last test
 * calls the SSE client on its own to see how a refused stream fails.
 */
package org.bravorix.android.features.aicoach

import android.util.Base64
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bravorix.android.awaitUntil
import org.bravorix.android.core.di.NetworkModule
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.AuthInterceptor
import org.bravorix.android.core.network.SseClient_Factory
import org.bravorix.android.core.network.TokenManager
import org.bravorix.android.features.aicoach.ui.AiCoachViewModel
import org.bravorix.android.features.messenger.ChatKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiCoachViewModelTest {
    private val kit = ChatKit()
    /**
     * Created once per test instance. The same user id is passed to kit.call, so direct API checks
     * see this rider's data.
     */
    private val me = kit.signIn(kit.newUser())

    /**
     * Each call builds a new view model, so a second call acts like reopening the chat screen. It
     * returns only after the initial load ends.
     */
    private fun coach(): AiCoachViewModel = kit.viewModel<AiCoachViewModel>().also { vm ->
        awaitUntil { !vm.isLoading.value }
    }

    /** Sends [text] and waits for the streamed reply to end; returns the reply. */
    private fun AiCoachViewModel.ask(text: String): String {
        sendMessage(text)
        // Both flags must be false. If there is no last message, the comparison null == false is
        // false, so the poll keeps waiting. The limit is 20 seconds, because streaming takes
        // longer than other loads.
        awaitUntil(20_000) { !isStreaming.value && messages.value.lastOrNull()?.isStreaming == false }
        return messages.value.last().displayContent
    }

    @Test
    fun consentThenStreamedReplyWithStatusThinkingToolCallsAndSuggestions() {
        val vm = coach()
        vm.acceptConsent()
        awaitUntil { vm.consentAccepted.value }

        val reply = vm.ask("How is my form?")
        assertTrue(reply, reply.contains("How is my form?"))
        assertNotNull(vm.currentSessionId.value)
        assertTrue(vm.thinkingSteps.value.single().isComplete)
        assertEquals("training_summary", vm.activeToolCalls.value.single().tool)
        assertTrue(vm.activeToolCalls.value.single().isComplete)
        assertEquals(2, vm.suggestions.value.size)
        assertEquals(null, vm.error.value)
        // The exchange is kept by the server and comes back in a new chat screen.
        val reopened = coach()
        awaitUntil { reopened.messages.value.size == 2 }
        // The reopened copy is compared by content, while the live reply was read through
        // displayContent.
        assertEquals(reply, reopened.messages.value.last().content)
    }

    @Test
    fun chartArrivesAsImageAndAttachedImageIsSent() {
        val vm = coach()
        vm.ask("Show me a chart of my week")
        // The reply is expected to carry exactly one attachment. Its data is Base64, and 0x89 is
        // the first byte of the PNG signature.
        val chart = vm.messages.value.last().attachments!!.single()
        assertEquals("chart", chart.type)
        val png = Base64.decode(chart.data, Base64.DEFAULT)
        assertEquals(0x89.toByte(), png[0])

        // The decoded chart bytes are reused as the attached image, so the next request carries
        // one attachment.
        vm.attachImage(png)
        assertNotNull(vm.attachedImagePreview.value)
        val reply = vm.ask("What do you see?")
        assertTrue(reply, reply.contains("1 attachment"))
        // The image is let go when its stream ends, a moment after the reply's done event.
        awaitUntil { vm.attachedImagePreview.value == null }
    }

    @Test
    fun errorEventEndsTheStreamWithItsMessage() {
        val vm = coach()
        // Bytes that are not an image make the stream end with an error event. The error is
        // expected to quote them, and the reply is expected to stay empty.
        vm.attachImage("not an image".toByteArray())
        vm.ask("Look at this")
        assertTrue(vm.error.value!!.contains("not an image"))
        assertTrue(vm.messages.value.last().displayContent.isEmpty())
    }

    @Test
    fun cancelledStreamKeepsThePartialReplyAndShowsNoError() {
        val vm = coach()
        // The full answer is fetched first to get a length to compare against. The same question
        // is then sent again and cancelled as soon as any text shows.
        val full = vm.ask("Tell me about my week")
        vm.sendMessage("Tell me about my week")
        awaitUntil { vm.messages.value.last().displayContent.isNotEmpty() }
        vm.cancelStream()
        awaitUntil { vm.messages.value.last().isStreaming == false }
        val partial = vm.messages.value.last().displayContent
        // The pause gives any late stream events time to land, so the checks below show the
        // partial reply did not change after cancelling.
        Thread.sleep(500)
        awaitUntil { true }
        assertTrue(partial.length < full.length)
        assertEquals(partial, vm.messages.value.last().displayContent)
        assertTrue(vm.suggestions.value.isEmpty())
        assertEquals(null, vm.error.value)
    }

    @Test
    fun draftIsExplainedRestoredAndApprovedIntoTheCalendar() {
        val vm = coach()
        vm.ask("Please plan a tempo workout, 75 min")
        // Exactly one draft is expected, with the 75 minutes named in the question.
        val draft = vm.pendingDrafts.value.single()
        assertEquals(75, draft.durationMinutes)
        vm.requestExplanation(draft.id)
        awaitUntil { vm.draftExplanations.value[draft.id]?.contains("Tempo ride") == true }

        // A fresh view model must load the same pending draft, so drafts are kept by the server
        // and not only in memory.
        val restored = coach()
        awaitUntil { restored.pendingDrafts.value.map { it.id } == listOf(draft.id) }
        restored.approveDraft(draft.id)
        // take(7) of a yyyy-MM-dd date gives its yyyy-MM month. The poll ends once that month's
        // workouts include one titled Tempo ride.
        awaitUntil { kit.call(me, "GET", "training/workouts?month=${draft.date.take(7)}")["workouts"]!!.jsonArray.any { it.jsonObject["title"]?.jsonPrimitive?.content == "Tempo ride" } }
        assertTrue(restored.pendingDrafts.value.isEmpty())

        vm.ask("Add a recovery session")
        val second = vm.pendingDrafts.value.last()
        vm.rejectDraft(second.id)
        awaitUntil { vm.pendingDrafts.value.none { it.id == second.id } }
        // The server's pending list is checked too, so a rejection is more than a local removal.
        assertTrue(kit.call(me, "GET", "ai/drafts/pending")["drafts"]!!.jsonArray.isEmpty())
    }

    @Test
    fun draftMadeStaleByACalendarChangeIsKeptWithTheConflictMessage() {
        val vm = coach()
        vm.ask("Plan an endurance workout for today")
        val draft = vm.pendingDrafts.value.single()
        // Adding a workout on the draft's date after the draft was made makes it stale. Approval
        // is then expected to fail with a Calendar changed error, and the draft stays pending.
        kit.call(me, "POST", "training/workouts", """{"date":"${draft.date}","title":"Club ride","workout_type":"endurance"}""")
        vm.approveDraft(draft.id)
        awaitUntil { vm.error.value != null }
        assertTrue(vm.error.value!!.contains("Calendar changed"))
        assertEquals(listOf(draft.id), vm.pendingDrafts.value.map { it.id })
    }

    @Test
    fun memoryFactsAreCountedConfirmedCorrectedAndDeleted() {
        val vm = coach()
        vm.ask("I am a vegetarian.")
        // Each statement about the rider is expected to yield one fact that waits for review.
        awaitUntil { vm.pendingFactsCount.value == 1 }
        vm.ask("My bike is a gravel bike.")
        vm.loadMemoryFacts()
        awaitUntil { vm.memoryFacts.value.size == 2 }
        // Destructuring needs exactly two facts, in this order. The first is confirmed and then
        // deleted, and the second is corrected.
        val (first, second) = vm.memoryFacts.value

        vm.confirmFact(first.id)
        awaitUntil { vm.memoryFacts.value.first().isConfirmed }
        // Confirming one of the two pending facts leaves 1, and correcting the other brings the
        // count to 0.
        assertEquals(1, vm.pendingFactsCount.value)
        vm.correctFact(second.id, "My bike is a road bike")
        awaitUntil { vm.memoryFacts.value.last().fact == "My bike is a road bike" }
        assertEquals(0, vm.pendingFactsCount.value)
        vm.deleteFact(first.id)
        awaitUntil { vm.memoryFacts.value.size == 1 }
        vm.deleteAllFacts()
        awaitUntil { vm.memoryFacts.value.isEmpty() }
        // The server must also report no facts, so deleteAllFacts is more than a local clear.
        assertTrue(kit.call(me, "GET", "ai/memory/facts")["facts"]!!.jsonArray.isEmpty())

        vm.ask("I have a knee injury.")
        vm.loadMemoryFacts()
        awaitUntil { vm.memoryFacts.value.size == 1 }
        // Rejecting the only new fact must both remove it and leave nothing pending.
        vm.rejectFact(vm.memoryFacts.value.single().id)
        awaitUntil { vm.memoryFacts.value.isEmpty() && vm.pendingFactsCount.value == 0 }
    }

    @Test
    fun pastSessionReopensAfterANewOneAndCanBeClosed() {
        val vm = coach()
        vm.ask("First topic")
        val first = vm.currentSessionId.value!!
        vm.createNewSession()
        // Both conditions are needed: a new session id, and a message list cleared for it.
        awaitUntil { vm.currentSessionId.value != first && vm.messages.value.isEmpty() }
        vm.ask("Second topic")

        vm.loadSessions()
        awaitUntil { vm.sessions.value.size == 2 }
        // The past session's summary is expected to be built from its first message.
        assertEquals("Talked about: First topic", vm.sessions.value.single { it.id == first }.summary)
        vm.loadSession(first)
        awaitUntil { vm.currentSessionId.value == first && vm.messages.value.first().content == "First topic" }

        // After reopening the first session, exactly one session is expected to be active, and
        // closing it must leave none.
        val current = vm.sessions.value.single { it.isActive }.id
        vm.closeSession(current)
        awaitUntil { vm.sessions.value.none { it.isActive } }
    }

    @Test
    fun responseStyleIsKeptAndShortensReplies() {
        kit.call(me, "POST", "training/workouts", """{"date":"${java.time.LocalDate.now().plusDays(2)}","title":"Long ride"}""")
        val vm = coach()
        val long = vm.ask("How am I doing?")
        vm.setResponseStyle("concise")
        awaitUntil { vm.responseStyle.value == "concise" }
        // A fresh view model reading "concise" shows the style is stored, not just held in this
        // instance.
        assertEquals("concise", coach().responseStyle.value)
        assertTrue(vm.ask("How am I doing?").length < long.length)
        vm.setResponseStyle("pogacar_calm_pro")
        awaitUntil { vm.responseStyle.value == "pogacar_calm_pro" }
    }

    @Test
    fun voiceInputReachesTheCoachAsItsTranscript() {
        val vm = coach()
        vm.acceptConsent()
        awaitUntil { vm.consentAccepted.value }
        // A 1234-byte file of zeros. The expected transcript names that byte count, which ties the
        // reply to this upload.
        val recording = java.io.File(kit.app.cacheDir, "coach.m4a").apply { writeBytes(ByteArray(1234)) }

        vm.sendVoiceMessage(recording)
        // Two messages are expected: the user's transcript and the coach's reply.
        awaitUntil(20_000) { vm.messages.value.size == 2 && !vm.isStreaming.value }
        assertEquals("Voice message of 1234 bytes", vm.messages.value.first().content)
        assertTrue(vm.messages.value.last().displayContent.contains("Voice message of 1234 bytes"))
    }

    @Test
    fun streamRefusedByTheServerFailsWithHttpError() {
        val tokens = TokenManager(kit.app)
        // Builds the SSE client outside the view model, from the same OkHttp client and auth
        // interceptor the network module provides.
        val client = SseClient_Factory.newInstance(NetworkModule.provideOkHttpClient(AuthInterceptor(tokens)), tokens)
        // The server refuses an empty message. Collecting the flow with toList raises that as an
        // exception, which runCatching holds.
        val failure = runCatching { runBlocking { client.streamChat(JsonObject(mapOf("message" to JsonPrimitive("")))).toList() } }
        // The cast fails the test if the error is anything but ApiError.Http.
        assertEquals(400, (failure.exceptionOrNull() as ApiError.Http).code)
    }
}
