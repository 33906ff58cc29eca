/*
 * Adds diary entries from the day screen of MainActivity and checks that each one lands on the
 * timeline. The UI tests share one path: wait for the timeline, open the add menu, pick a kind,
 * fill in the editor and save, then find the title with onTimeline. The kinds sleep, exercise, run
 * and meal all go through addAuthored and the author editor, while a note has its own editor tags.
 * Two tests cover refusals: the editor refuses an end before the start, and the authors store
 * refuses a sleep with no end.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity: the «+» menu, the note editor and the author editor. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddEntryTest {
    /**
     * Runs before the compose rule field is created, because initialisation follows declaration
     * order.
     */
    init {
        hostStart()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMenu(kind: String) {
        waitFor("day-timeline")
        compose.onNodeWithTag("day-add").performClick()
        // The menu item appears only after the click is processed, so the test waits for it before
        // clicking.
        waitFor("add-$kind")
        compose.onNodeWithTag("add-$kind").performClick()
    }

    private fun assertOnTimeline(title: String) {
        waitFor("day-timeline")
        compose.onTimeline(title)
    }

    /** Adds an author entry of [kind] through the editor with a title of its own. */
    private fun addAuthored(kind: String, title: String) {
        openMenu(kind)
        waitFor("author-title")
        compose.onNodeWithTag("author-title").performTextReplacement(title)
        compose.onNodeWithTag("author-save").performClick()
        assertOnTimeline(title)
    }

    @Test
    fun addsANote() {
        openMenu("note")
        waitFor("note-title")
        compose.onNodeWithTag("note-title").performTextReplacement("Call the bakery")
        compose.onNodeWithTag("note-save").performClick()
        assertOnTimeline("Call the bakery")
    }

    @Test
    fun opensTheExactTimeOnDemand() {
        waitFor("day-timeline")
        compose.onNodeWithTag("day-add").performClick()
        waitFor("add-exact")
        compose.onNodeWithTag("add-exact").performClick()
        waitFor("author-start")
        waitFor("author-zone")
    }

    @Test
    fun tapOnTheTimelineAddsAtThatTime() {
        waitFor("timeline-empty")
        // A click at the centre of the empty timeline opens the add menu for that time without
        // using the day-add button.
        compose.onNodeWithTag("timeline-empty").performTouchInput { click(center) }
        waitFor("add-note")
        compose.onNodeWithTag("add-note").performClick()
        waitFor("note-title")
        compose.onNodeWithTag("note-title").performTextReplacement("Tapped in")
        compose.onNodeWithTag("note-save").performClick()
        assertOnTimeline("Tapped in")
    }

    @Test
    fun addsASleep() = addAuthored("sleep", "Nap after lunch")

    @Test
    fun addsAWorkout() = addAuthored("exercise", "Rowing machine")

    @Test
    fun addsARun() = addAuthored("run", "Park loop")

    @Test
    fun addsAMeal() = addAuthored("meal", "Porridge with berries")

    @Test
    fun editorRefusesAnEndBeforeTheStart() {
        openMenu("sleep")
        waitFor("author-start")
        // Reads the start text the editor filled in; one hour earlier, such as T07:00 for a start
        // of T08:00, is then written into the end field.
        val start = compose.onNodeWithTag("author-start").fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text
        val before = java.time.LocalDateTime.parse(start).minusHours(1).toString()
        compose.onNodeWithTag("author-end").performTextReplacement(before)
        // The error must show and saving must be disabled without pressing save, so the check runs
        // while the text is edited.
        waitFor("author-time-error")
        compose.onNodeWithTag("author-save").assertIsNotEnabled()
    }

    @Test
    fun storeRefusesASleepWithoutEnd() {
        val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph
        val zone = ZoneId.systemDefault()
        val now = Instant.now()
        // The second AuthorTime argument, the end, is null; the offset is the zone's offset at now
        // in seconds, such as 3600 for one hour ahead of UTC.
        val value = AuthorValue(UUID.randomUUID().toString(), false, "Sleep", time = AuthorTime(now, null, zone.id, zone.rules.getOffset(now).totalSeconds, null))
        assertThrows(IllegalArgumentException::class.java) {
            // The store is called directly on IO without the editor, so the refusal must come from
            // create itself.
            runBlocking(Dispatchers.IO) { graph.authors.create("sleep", value) }
        }
    }
}
