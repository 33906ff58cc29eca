/*
 * Drives the stories tab of MainActivity against StubServer. Notes are saved and synced through
 * the app's own graph, a story for the last complete week is requested, and tests wait for it to
 * arrive through sync before opening, paging, clarifying or inspecting it. The helpers build on
 * each other: notes syncs entries, ask adds opening the tab, an optional job outcome and the
 * create click, generate adds waiting for arrival, and openStory opens the first slide. outcome
 * tells the server how this account's story jobs end, which drives the cancel, retry and resend
 * tests. Checks read either the screen, by tags and texts, or graph.stories and ClarificationStore
 * directly.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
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

/** From MainActivity: last week's story made by stubs/server, read and clarified, its data drawn; Goals opens it; a future week is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesTest {
    /**
     * Initializers run in declaration order, so the key store and StubServer are ready before the
     * compose rule is created.
     */
    init {
        hostStart()
        StubServer.ensure()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    /**
     * Based on the system date, unlike opensLastWeekFromGoals, which starts from the app's own
     * current day.
     */
    private val lastWeek get() = StoryPeriods.lastComplete("WEEK", LocalDate.now())

    @Before
    fun keystore() = hostStart()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling is attempted first and its failure is ignored, so fixed controls that cannot
     * scroll are still clicked.
     */
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    private fun openStories() {
        click("tab-3")
        waitFor("story-generate")
    }

    /** How stubs/server ends this account's story jobs from now on: "held", "retryable", "lost", or null as usual. */
    private fun outcome(value: String?) = stub("/stub/story-outcome", JSONObject().put("userId", graph.stories.current()!!.owner).put("outcome", value))

    /** Notes on [days] reach stubs/server through the app's own sync. */
    private fun notes(title: String, vararg days: LocalDate) {
        // Connects, chooses a new diary, and saves one note with the given title and the same text
        // on each day, counting repeats; synced then runs against the app context.
        runBlocking { connectInBackground(graph); graph.link.choose("new"); days.forEach { graph.save(null, it, title, "Along the river") } }
        compose.synced(graph.context)
    }

    /** A note on last week's Tuesday (or notes on [days]) reaches stubs/server; the card asks for last week's story. */
    private fun ask(title: String = "Walk", outcome: String? = null, vararg days: LocalDate = arrayOf(lastWeek.plusDays(1))) {
        // The days are spread back into notes' vararg, so repeating a date saves more than one
        // note on that day.
        notes(title, *days)
        openStories()
        // outcome is set only after the tab is open; it reads graph.stories.current()!!, which
        // throws if there is no current story.
        outcome?.let(::outcome)
        click("story-create")
    }

    /** The story arrives through sync. */
    private fun arrives() = compose.waitUntil(60_000) { compose.onAllNodesWithTag("story-open-new").fetchSemanticsNodes().isNotEmpty() }

    /**
     * The story is requested and waited for but not opened, for tests that act on the card.
     */
    private fun generate(title: String = "Walk") { ask(title); arrives() }

    /**
     * Also opens the new story and waits for its first slide.
     */
    private fun openStory(title: String = "Walk") { generate(title); click("story-open-new"); waitFor("story-slide-0") }

    @Test
    fun generatesLastWeeksStory() {
        generate()
        // Exactly one story in recent must have the completed status after a single request.
        assertEquals(1, runBlocking(Dispatchers.IO) { graph.stories.recent() }.count { it.status == "completed" })
    }

    @Test
    fun checksThatTheStoryIsFresh() {
        generate()
        // Either language's freshness message counts as a pass.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("This story's data has not changed") or hasText("Данные этой истории не изменились")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opensTheStory() {
        openStory()
        compose.onNodeWithTag("story-slide-number").assertExists()
        // One note on a single day of the seven-day week gives the expected "1/7".
        compose.onAllNodes(hasText("Days with entries: 1/7", substring = true) or hasText("Дней с записями: 1/7", substring = true))[0].assertExists()
    }

    @Test
    fun pagesThroughTheStoryAndReopensWhereItWasLeft() {
        // Moving to slide 1, leaving, and opening again must land on slide 1, showing that the
        // reading position is kept.
        openStory()
        click("story-next")
        waitFor("story-slide-1")
        click("story-back")
        click("story-open-new")
        waitFor("story-slide-1")
    }

    @Test
    fun readsASlidesFullText() {
        // "Walk " repeated 300 times gives a 1,500-character title, long enough for slide 1 to
        // offer a full-text view.
        openStory("Walk ".repeat(300))
        click("story-next")
        click("story-slide-1-full")
        waitFor("exact-body")
    }

    @Test
    fun opensTheEarlierVersion() {
        generate()
        click("story-create")
        // The open button already exists from the first story, so the wait also requires two
        // completed stories before clicking.
        compose.waitUntil(60_000) {
            compose.onAllNodesWithTag("story-open-new").fetchSemanticsNodes().isNotEmpty() &&
                runBlocking(Dispatchers.IO) { graph.stories.recent() }.count { it.status == "completed" } == 2
        }
        click("story-open-new")
        click("story-previous-version")
        // The previous-version button going away shows that the earlier version is now on screen.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("story-previous-version").fetchSemanticsNodes().isEmpty() }
        waitFor("story-slide-0")
    }

    @Test
    fun opensASourceEntry() {
        openStory()
        click("story-sources")
        click("story-source-open-0")
        waitFor("story-entry")
        // The opened source entry must show the note's title.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Walk")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun clarifiesAStatement() = clarify()

    /** Clarifies the story's summary and waits until the clarified text shows. */
    private fun clarify() {
        openStory()
        click("story-clarify-summary")
        waitFor("story-clarification-text")
        compose.onNodeWithTag("story-clarification-text").performTextInput("Two walks, not one")
        compose.clickEnabled("story-clarification-save")
        waitFor("story-clarification-text-summary")
    }

    @Test
    fun aVersionSavedMeanwhileIsOfferedForComparison() {
        // clarify leaves one saved clarification, which the form is reopened to edit.
        clarify()
        click("story-clarify-summary")
        // Save is enabled once the form has loaded the saved version it was filled from.
        compose.waitUntil(60_000) { compose.onAllNodes(hasTestTag("story-clarification-save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // While the form is open, another version of the clarification is saved.
        val store = ClarificationStore(graph.store)
        // The test has saved a single clarification, so the first row of the table is taken as its
        // id.
        val saved = runBlocking(Dispatchers.IO) {
            val id = graph.store.query("SELECT id FROM desired_report_clarification").use { it.moveToFirst(); uuid(it.getBlob(0)) }
            store.load(id)!!
        }
        val target = runBlocking(Dispatchers.IO) { store.targetOf(saved)!! }
        // A second version, "Three walks", is saved while the form is still open on the older one.
        runBlocking(Dispatchers.IO) { store.save(target, saved, saved.judgment, "Three walks") }
        compose.onNodeWithTag("story-clarification-text").performTextInput(" by the river")
        compose.clickEnabled("story-clarification-save")
        waitFor("story-clarification-comparison")
        // Saving the form must show a comparison and leave the version saved meanwhile as the
        // editor's text.
        assertEquals("Three walks", runBlocking(Dispatchers.IO) { store.editor(target)!!.text })
    }

    @Test
    fun drawsASlidesData() {
        // Three notes are saved on two days, two of them on the week's first day; the drawn values
        // are then checked for a 3 and a 2.
        ask("Walk", null, lastWeek, lastWeek, lastWeek.plusDays(2))
        arrives()
        click("story-open-new")
        click("story-contents")
        click("story-contents-3")
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("story-saved-value") and hasAnyDescendant(hasText("3"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasTestTag("story-series-value-0") and hasAnyDescendant(hasText("2 ", substring = true))).assertExists()
        click("story-next")
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("story-calendar-value") and hasAnyDescendant(hasText("2"))).fetchSemanticsNodes().isNotEmpty() }
        click("story-next")
        waitFor("story-timeline-2")
        // The button is matched only by its Russian text, and the first match is clicked.
        compose.onAllNodes(hasText("Открыть источник"))[0].performClick()
        waitFor("story-entry")
    }

    @Test
    fun opensLastWeekFromGoals() {
        // The goal week is the calendar week before the app's current day from DayWindows; a WEEK
        // goal is saved for its start and a note on the following day.
        val week = GoalCalendar.previousCalendarWeek(runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }).start
        runBlocking(Dispatchers.IO) { PersonalStore.newGoal(week, "WEEK", "Fix the bike").let { graph.personal.save(it, it.body) } }
        notes("Walk", week.plusDays(1))
        click("tab-1")
        click("goals-prev-week-story")
        waitFor("story-generate")
        // The range must contain the week's start as day.month.year with two-digit day and month.
        compose.onNodeWithTag("story-range").assertTextContains(week.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), substring = true)
        click("story-create")
        arrives()
    }

    @Test
    fun cancelsARunningStory() {
        // The held outcome keeps the job running so it can be cancelled; single() also requires
        // that recent holds exactly one story.
        ask(outcome = "held")
        click("story-cancel")
        compose.waitUntil(30_000) { runBlocking(Dispatchers.IO) { graph.stories.recent() }.single().status == "cancelled" }
    }

    @Test
    fun retriesAFailedStory() {
        // After the retryable failure the outcome is cleared, so the retried job completes and the
        // story arrives.
        ask(outcome = "retryable")
        waitFor("story-retry")
        outcome(null)
        click("story-retry")
        arrives()
    }

    @Test
    fun checksALostRequestAndSendsItAgain() {
        // A lost request offers a check, which then offers resend; with the outcome cleared, the
        // resent request completes.
        ask(outcome = "lost")
        click("story-check")
        waitFor("story-resend")
        outcome(null)
        click("story-resend")
        arrives()
    }

    @Test
    fun aFutureWeekIsRefused() {
        openStories()
        // From the last complete week to the running one; the week after it hasn't begun.
        click("story-next-period")
        // After one step forward the running week is shown, and the button must now be disabled
        // because the next week has not begun.
        compose.onNodeWithTag("story-next-period").performScrollTo().assertIsNotEnabled()
    }
}
