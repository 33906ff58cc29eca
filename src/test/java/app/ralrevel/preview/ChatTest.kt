/*
 * Drives the chat tab of a launched MainActivity through Compose test tags and checks both the
 * screen and the assistant store behind it. Tests that never call link() only see a question
 * stored on the phone with a waiting or cancelled status. Tests that call link() first connect the
 * graph to StubServer, so the app's own sync brings a reply that reply() polls for by id. The
 * helpers run in a fixed order: openChat() before send(), and send() before reply(), since each
 * waits for the tags the step before makes appear.
 */
package app.ralrevel.preview

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isEnabled
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * From MainActivity. Unlinked, the question is stored and waits for sync, so it can be
 * cancelled; linked (stubs/server), sync brings the reply as a message, which can be followed to
 * its question and reported.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    /**
     * Runs while the test object is built, before the compose rule below is created, because
     * Kotlin runs init blocks and property initializers in declaration order.
     */
    init { hostStart() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<PreviewApplication>()
    private val graph get() = app.graph

    /**
     * A second call for each test, made after the rule has already launched the activity.
     */
    @Before
    fun keystore() = hostStart()

    private fun openChat() {
        // The first wait is long because the tab row appears only once the launched activity has
        // composed its first screen.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("tab-2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tab-2").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("conversation-input").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        compose.onNodeWithTag("conversation-input").performTextInput(text)
        compose.onNodeWithTag("conversation-send").performClick()
        // The question waits for sync: the list shows what sync brought, the request row its status.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("assistant-status").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Blocks the test thread on Dispatchers.IO until the stub server is running, the graph is
     * connected and link.choose("new") returns; the linked tests call it before opening the chat.
     */
    private fun link() = runBlocking(Dispatchers.IO) { StubServer.ensure(); connectInBackground(graph); graph.link.choose("new") }

    /** Waits until the latest question's reply shows in the conversation, brought by the app's own sync; gives the reply's id. */
    private fun reply(): String {
        // Set inside the wait's condition, so the id that ended the wait is the one returned.
        var id: String? = null
        compose.waitUntil(60_000) {
            // Reads the newest stored question on each poll, so after a second send() it follows
            // the second question, not the first.
            id = runBlocking(Dispatchers.IO) { graph.assistant.store.latest()?.reply }
            // Fetching the nodes lets the main thread run, where WorkManager starts its workers.
            compose.onAllNodesWithTag("conversation-answer-$id").fetchSemanticsNodes().isNotEmpty() && id != null
        }
        // The wait ends only once id is non-null, and waitUntil throws after 60 seconds otherwise,
        // so this assertion cannot fail.
        return id!!
    }

    @Test
    fun aSentQuestionWaitsForSync() {
        openChat()
        send("How did I sleep?")
        // Accepts either of the two status texts, so the test passes in whichever of the two
        // languages the device shows.
        compose.onNode(hasTestTag("assistant-status") and (hasText("Sending the question…") or hasText("Отправляем вопрос…"))).assertExists()
        val latest = runBlocking { withContext(Dispatchers.IO) { graph.assistant.store.latest() } }
        // Without link() the question stays stored with the waiting_sync status.
        assertEquals("waiting_sync", latest?.status)
        // Reads the field's EditableText to check that sending emptied the input.
        assertEquals("", compose.onNodeWithTag("conversation-input").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun cancelStopsAWaitingQuestion() {
        openChat()
        send("Plan my evening")
        compose.onNodeWithTag("assistant-cancel").performClick()
        // The cancel button's disappearance marks the cancel as applied, so the store is read only
        // after that.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("assistant-cancel").fetchSemanticsNodes().isEmpty() }
        val latest = runBlocking { withContext(Dispatchers.IO) { graph.assistant.store.latest() } }
        assertEquals("cancelled", latest?.status)
    }

    @Test
    fun theKnowledgeBaseOpensFromTheChat() {
        openChat()
        compose.onNodeWithTag("chat-memory").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("memory-list").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun emptyMessageCannotBeSent() {
        openChat()
        compose.onNodeWithTag("conversation-input").performTextInput("   ")
        // Whitespace alone counts as empty, so the send button stays disabled.
        compose.onNodeWithTag("conversation-send").assertIsNotEnabled()
    }

    @Test
    fun twoQuestionsGetTheirRepliesAndLeadBackToThem() {
        link()
        openChat()
        send("How did I sleep?")
        val first = reply()
        send("Plan my evening")
        val second = reply()
        // Checked after the second reply, so the first reply's card still carries its own
        // question's text once a later answer arrives.
        compose.onNode(hasTestTag("conversation-answer-$first") and hasText("How did I sleep?", substring = true)).assertExists()
        // The link inside the second reply's card must lead to that reply's own question, shown in
        // the exact-body view.
        compose.onNode(hasText("Original message of the reply") and hasAnyAncestor(hasTestTag("conversation-answer-$second"))).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Plan my evening", substring = true) and hasAnyAncestor(hasTestTag("exact-body"))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aQuestionLeftByAnEarlierStartIsRetried() {
        link()
        // Stores a question straight through the store, keyed by the current day window as a
        // string, before the chat opens, as a question left over from an earlier start would be.
        runBlocking(Dispatchers.IO) { graph.assistant.store.submitChat(DayWindows(graph.store).current(Instant.now()).toString(), "How did I sleep?", "earlier start") }
        openChat()
        // Such a leftover question offers a retry button; clicking it lets the app's sync bring
        // the reply that reply() waits for.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("assistant-retry").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("assistant-retry").performClick()
        reply()
    }

    @Test
    fun aReportedAnswerIsReceived() {
        link()
        openChat()
        send("Plan my evening")
        val id = reply()
        compose.onNodeWithTag("answer-menu-$id").performClick()
        compose.onNodeWithTag("answer-report-$id").performClick()
        // The report sheet opens with its reason list, and submit is waited on below until it
        // becomes enabled after a reason is picked.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("feedback-reason-other").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("feedback-reason-other").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("feedback-submit") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("feedback-submit").performClick()
        // Searches the unmerged tree (the true argument) for the answer's feedback line; the
        // longer wait covers sending the report.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("answer-feedback-$id") and hasText("You reported this answer"), true).fetchSemanticsNodes().isNotEmpty() }
    }
}
