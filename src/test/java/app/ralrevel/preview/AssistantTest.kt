/*
 * Runs the assistant, meal estimate, story, freshness and feedback flows through the app graph
 * against the stub server, with no screen. Each test links the phone through connect and submits a
 * request off the main thread. It then polls with until, which idles the main looper on every
 * round so queued work can run, until the local store shows a finished result. Replies are read
 * back from the feedback store by the reply id held in the finished request, and feedback is then
 * submitted on them.
 */
package app.ralrevel.preview

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The assistant, meal estimates, stories, freshness and AI feedback of stubs/server, through the app's own runtimes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class)
class AssistantTest {
    /**
     * StubServer.ensure runs in init, so the server is up before each test's first call.
     */
    init { hostStart(); StubServer.ensure() }

    private val app = ApplicationProvider.getApplicationContext<PreviewApplication>()
    private val graph get() = app.graph
    private val day = LocalDate.of(2026, 3, 14)

    /**
     * Runs a blocking read of the app's stores on the IO dispatcher and returns its value to the
     * caller.
     */
    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }

    /** Waits until the app's state shows [what], letting the main thread run, where WorkManager starts the app's queued sync. */
    private suspend fun <T : Any> until(what: () -> T?): T = withTimeout(60_000) {
        // Each round idles the looper, runs what on IO and returns the first non-null value;
        // otherwise it waits 100 ms, and after 60 seconds withTimeout throws
        // TimeoutCancellationException.
        while (true) { shadowOf(Looper.getMainLooper()).idle(); io(what)?.let { return@withTimeout it }; delay(100) }
        // This line is never reached, because the loop only leaves by returning or by the timeout;
        // error returns Nothing, which lets the block type as T.
        @Suppress("UNREACHABLE_CODE") error("")
    }

    /**
     * Choosing a new diary gives the link an owner before anything is submitted.
     */
    private suspend fun connect() { connectInBackground(graph); graph.link.choose("new") }

    private suspend fun ask(text: String): AssistantLocal {
        connect()
        val local = io { graph.assistant.submitChat(day.toString(), text) }
        // A chat counts as done only when it is completed and has a reply id, because reply()
        // dereferences that id with !!.
        return until { graph.assistant.store.get(local.id)?.takeIf { it.status == "completed" && it.reply != null } }
    }

    /** The reply as it arrived on the phone by pull. */
    private suspend fun reply(done: AssistantLocal) = until { graph.feedback.store.target(done.reply!!) }

    @Test
    fun aChatMessageGetsItsReply() = runBlocking {
        val done = ask("How did I sleep?")
        // The stub's reply carries the question text, which ties the reply to this chat; the
        // second reply() call finds the target already stored.
        assertTrue(reply(done).preview.contains("How did I sleep?"))
        assertEquals("CHAT", reply(done).purpose)
    }

    @Test
    fun aDayReviewGetsItsAnalysis() = runBlocking {
        connect()
        graph.save(null, day, "Walk", "Along the river")
        val e = io { graph.reviews.load(day.toString()) }
        // The review body is copied through its JSON text before mood and draft are added, so
        // e.body itself is left unchanged.
        val local = io { graph.assistant.submitReview(e, JSONObject(e.body.toString()).put("mood", "GOOD").put("draft", "A calm day")) }
        val done = until { graph.assistant.store.get(local.id)?.takeIf { it.status == "completed" && it.reply != null } }
        assertEquals("DAY_REVIEW", reply(done).purpose)
        assertTrue(reply(done).preview.contains("Walk"))
    }

    @Test
    fun aMealGetsItsEstimate() = runBlocking {
        connect()
        val local = io { graph.mealEstimates.start("visit", "meal", "", "200 g rice, 2 eggs", emptyList()) }
        val estimate = until { graph.mealEstimates.store.get(local.id)?.entry() }
        // Two items come back in input order, the rice first and then the eggs.
        assertEquals(listOf(200.0, 110.0), estimate.items.map { it.grams })
    }

    @Test
    fun aWeekGetsItsStoryAndItsFreshness() = runBlocking {
        connect()
        graph.save(null, day, "Walk", "Along the river")
        // takeIf gives null while story writes are still pending, so until keeps polling until
        // none remain.
        until { graph.stories.pendingWrites().takeIf { it == 0L } }
        // The WEEK period containing the day; its start date keys both the story job and the
        // version lookup.
        val monday = StoryPeriods.containing("WEEK", day)
        val job = io { graph.stories.start("WEEK", monday) }
        until { graph.stories.store.get(job.id)?.takeIf { it.acked } }
        // The !! fails the test if no story version is found for that period.
        val header = io { versionOf(graph, "WEEK", monday.toString()) }!!
        io { graph.freshness.recheck(header) }
        // freshness.key must be non-null for this header, or the !! throws inside the poll.
        val verdict = until { graph.freshness.entry(graph.freshness.key(header)!!)?.verdict }
        assertEquals("current", verdict.state)
    }

    @Test
    fun aReportedAnswerIsReceived() = runBlocking {
        val target = reply(ask("Plan my evening"))
        val sent = io { graph.feedback.submit(target, "other", "Too vague") }
        assertEquals("received", until { graph.feedback.store.get(sent.id)?.takeIf { it.status != "sending" } }.status)
    }

    @Test
    fun aReportOnAnAnswerAComputerChangedIsRefused() = runBlocking {
        val target = reply(ask("Plan my evening"))
        // Seeds an entry under the reply's own message id with the text Edited, so the server's
        // copy of the answer differs from the one being reported.
        stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray().put(JSONObject().put("id", target.message)
            .put("body", JSONObject().put("type", "message").put("sourceKey", target.message).put("day", day.toString()).put("text", "Edited")
            .put("createdAt", "${target.createdMs}").put("order", "${target.createdMs}").put("author", "ASSISTANT").put("purpose", "CHAT")))))
        val sent = io { graph.feedback.submit(target, "other", "Too vague") }
        val refused = until { graph.feedback.store.get(sent.id)?.takeIf { it.status != "sending" } }
        // Comparing a pair checks the status and the error in one assertion.
        assertEquals("refused" to "message_changed", refused.status to refused.error)
    }
}
