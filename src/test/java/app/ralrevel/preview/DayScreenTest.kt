/*
 * Checks the day screen of MainActivity against one note that is saved through the app's graph
 * while the test object is built. Saving happens before the compose rule launches the activity, so
 * the first timeline composed already holds the note. Every test calls settle() before its checks,
 * since settle() waits for that timeline to appear.
 */
package app.ralrevel.preview

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From MainActivity: the day's timeline, changing the day, refreshing it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DayScreenTest {
    /**
     * Declared above the seeded note and the rule, so it runs before both.
     */
    init { hostStart() }

    // A note an hour ago, stored through the app's own graph before the activity starts.
    private val title = "Walk by the river"

    private val seeded = run {
        val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph
        val zone = ZoneId.systemDefault()
        val at = recent(graph, 60)
        runBlocking {
            // The offset is taken for the note's own instant rather than for now, so it stays
            // right across a daylight-saving change; the end and its offset are null for a note
            // with a single moment.
            graph.save(null, LocalDate.now(), title, "text", AuthorTime(at, null, zone.id, zone.rules.getOffset(at).totalSeconds, null))
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Thirty seconds covers the first load of the day after a launch or a refresh.
     */
    private fun settle() = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag("day-timeline").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun timelineShowsTheDaysEntries() {
        settle()
        // Matched by substring, since the entry's content description holds the title among other
        // text.
        compose.onNodeWithContentDescription(title, substring = true).assertExists()
    }

    @Test
    fun arrowsChangeTheDay() {
        settle()
        // Captures today's title before moving away, to compare with it after coming back.
        val today = compose.onNodeWithTag("day-title").fetchSemanticsNode().config
        // On the current day there is no later day, so the next arrow starts disabled.
        compose.onNodeWithTag("day-next").assertIsNotEnabled()
        compose.onNodeWithTag("day-previous").performClick()
        // The note vanishing shows that the previous day has loaded.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(title, substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("day-next").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(title, substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("day-title").assertTextEquals(today[SemanticsProperties.Text].first().text)
    }

    @Test
    fun refreshReadsTheDayAgain() {
        settle()
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-refresh").performClick()
        // Lets the refresh start before settle() waits for the timeline again.
        compose.waitForIdle()
        settle()
        compose.onNodeWithContentDescription(title, substring = true).assertExists()
        // A failed reread would show the day-error tag.
        assertTrue(compose.onAllNodesWithTag("day-error").fetchSemanticsNodes().isEmpty())
    }
}
