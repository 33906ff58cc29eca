/*
 * Drives MainActivity through the day review opened from the stories tab, then reads back what the
 * app stored through the application graph. Each test opens the review with openReview, acts on
 * tagged nodes, and checks either the screen or graph.reviews for today. Today comes from
 * DayWindows over the app's own store rather than from the system date. Tests that need the server
 * connect the graph with connectInBackground before the step that uses it.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity: the day review opened from the stories tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    /**
     * Kotlin runs initializers in declaration order, so the key store and StubServer are set up
     * before the compose rule below is created and can launch the activity; hostStart runs again
     * before each test through keyStore.
     */
    init {
        hostStart()
        StubServer.ensure()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the graph of the application instance running the current test.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    @Before
    fun keyStore() = hostStart()

    /**
     * Polls for up to 30 seconds until at least one node carries the tag; it only waits and
     * asserts nothing about the node.
     */
    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Rows of a scrolling page are scrolled into view first; fixed controls are clicked where they are.
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    /**
     * The label matches either the Russian or the English text, so the review opens in either
     * language; the first match is scrolled to and clicked.
     */
    private fun openReview() {
        click("tab-3")
        val label = hasText("Итог дня") or hasText("Day review")
        compose.waitUntil(30_000) { compose.onAllNodes(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(label)[0].performScrollTo().performClick()
        waitFor("review-screen")
    }

    /**
     * Reviews are keyed by the day's ISO text from LocalDate.toString, read on the IO dispatcher.
     */
    private fun stored(day: LocalDate) = runBlocking(Dispatchers.IO) { graph.reviews.load(day.toString()) }

    /** The day the app shows now, as the app counts days. */
    private val today get() = runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }

    /**
     * performTextInput adds to whatever text the draft already holds; editsASavedReview uses
     * performTextReplacement where the old text must go.
     */
    private fun type(text: String) { waitFor("review-draft"); compose.onNodeWithTag("review-draft").performTextInput(text) }

    @Test
    fun writesAMoodAndSavesTheReview() {
        openReview()
        waitFor("review-day-summary")
        click("mood-GOOD")
        type("A calm day with a long walk")
        click("review-save")
        waitFor("saved-review-text")
        val body = stored(today).body
        assertEquals("GOOD", body.getString("mood"))
        assertEquals("A calm day with a long walk", body.getString("draft"))
    }

    @Test
    fun editsASavedReview() {
        openReview()
        type("First words")
        click("review-save")
        click("review-edit")
        waitFor("review-draft")
        compose.onNodeWithTag("review-draft").performTextReplacement("Second thoughts")
        click("review-save")
        // Storage is polled rather than a screen tag, since the second save is only known to have
        // finished once the stored draft holds the new text.
        compose.waitUntil(30_000) { stored(today).body.nullable("draft") == "Second thoughts" }
    }

    @Test
    fun asksForAnAnalysisAndReadsIt() {
        // The diary is connected and New is chosen before the review opens, so the analysis
        // request can be answered; "Rain and a good book" has five words, hence the expected "5
        // words".
        runBlocking { connectInBackground(graph); graph.link.choose("new") }
        openReview()
        type("Rain and a good book")
        click("review-analyze")
        val answer = hasText("Your review: 5 words", substring = true)
        compose.waitUntil(60_000) { compose.onAllNodes(answer).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun tellsWhenTheAnalysisIsReady() {
        openReview()
        type("Snow and warm tea")
        click("review-analyze")
        waitFor("review-analysis")
        click("review-back")
        // Connected only after leaving (New diary queues a sync), so the analysis arrives while the review is no longer on screen.
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        click("tab-0")
        val ready = hasText("Анализ дня готов") or hasText("Day analysis ready")
        compose.waitUntil(60_000) { compose.onAllNodes(ready).fetchSemanticsNodes().isNotEmpty() }
        // Clicks the open action of the notice in whichever language the screen shows.
        compose.onNode(hasText("Открыть") or hasText("Open")).performClick()
        waitFor("review-analysis-text")
    }

    @Test
    fun chatsAboutTheDay() {
        openReview()
        waitFor("review-draft")
        // The chat control is brought into view by scrolling the review screen's own container
        // until a node tagged review-chat is found.
        compose.onNodeWithTag("review-screen").performScrollToNode(hasTestTag("review-chat"))
        click("review-chat")
        waitFor("conversation-input")
    }

    @Test
    fun stepsToAnotherDay() {
        // Yesterday's record is loaded and saved again with a copied body whose draft is set, so
        // stepping back a day must show that text.
        val before = today.minusDays(1).toString()
        runBlocking(Dispatchers.IO) { graph.reviews.load(before).let { graph.reviews.save(it, JSONObject(it.body.toString()).put("draft", "Rain before")) } }
        openReview()
        type("Unsent words")
        compose.clickEnabled("review-back")
        // Leaving writes the draft first; the screen closes once it is written.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("review-screen").fetchSemanticsNodes().isEmpty() }
        click("tab-0")
        click("day-previous")
        openReview()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Rain before")).fetchSemanticsNodes().isNotEmpty() }
        // The unsent words left on today's review are expected to be readable through ReviewVisits
        // for today.
        assertEquals("Unsent words", runBlocking(Dispatchers.IO) { ReviewVisits(graph.reviews).read(today.toString()) }?.body?.nullable("draft"))
    }

    @Test
    fun anEmptyReviewIsNotSaved() {
        openReview()
        waitFor("review-save")
        compose.onNodeWithTag("review-save").assertIsNotEnabled()
        val day = today.toString()
        // Saving the unchanged empty body and reloading must leave rev and generation at 0, so a
        // save with no content is expected to write nothing.
        val empty = runBlocking(Dispatchers.IO) { graph.reviews.load(day).also { graph.reviews.save(it, it.body) }; graph.reviews.load(day) }
        assertEquals(0L, empty.rev)
        assertEquals(0L, empty.generation)
    }
}
