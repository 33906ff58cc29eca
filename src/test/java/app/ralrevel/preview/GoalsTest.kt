/*
 * Robolectric UI tests drive MainActivity's Goals tab through Compose test tags and check each
 * result by reading goals back from graph.personal. seed writes a goal straight into the store
 * before the screen opens it, and its returned id builds row, check and carry tags such as
 * goal-row-<id>. openTab, openGoal and fillAndSave chain the navigation steps. Every step waits up
 * to 30 seconds for its node, because the screen loads and saves asynchronously.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity's Goals tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoalsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so hostStart runs
     * before the compose rule below is constructed.
     */
    init {
        hostStart()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the application's graph again rather than keeping one captured
     * at construction.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    /**
     * Polls until at least one node carries the tag; if none appears within 30 seconds, waitUntil
     * throws and the test fails.
     */
    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Blocks on an IO-dispatched read, so it also serves as a polling condition inside waitUntil.
     */
    private fun goals() = runBlocking(Dispatchers.IO) { graph.personal.goals() }

    /**
     * single fails when no goal, or more than one goal, has this id.
     */
    private fun goal(id: String) = goals().single { it.id == id }

    /**
     * Saves a weekly goal for the week of day and returns the id that save yields.
     */
    private fun seed(day: LocalDate, text: String): String = runBlocking(Dispatchers.IO) {
        val editor = PersonalStore.newGoal(day, "WEEK", text)
        graph.personal.save(editor, editor.body)
    }

    private fun openTab() {
        waitFor("tab-1")
        compose.onNodeWithTag("tab-1").performClick()
        waitFor("goals-list")
    }

    private fun openGoal(id: String) {
        openTab()
        waitFor("goal-row-$id")
        compose.onNodeWithTag("goal-row-$id").performClick()
    }

    /**
     * Replacing the field's text, not appending to it, means an edit ends with exactly the new
     * text. The editor node vanishing marks the save as done.
     */
    private fun fillAndSave(text: String) {
        waitFor("goal-text")
        compose.onNodeWithTag("goal-text").performTextReplacement(text)
        compose.onNodeWithTag("personal-save").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("goals-editor").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun addsAWeeklyAndAMonthlyGoal() {
        openTab()
        compose.onNodeWithTag("goals-week-add").performClick()
        fillAndSave("Read two chapters")
        compose.onNodeWithTag("goals-month-add-empty").performClick()
        fillAndSave("Run 40 km")
        // Waits for both saves to reach the store; keying the map by text checks each period
        // regardless of list order.
        compose.waitUntil(30_000) { goals().size == 2 }
        assertEquals(
            mapOf("Read two chapters" to "WEEK", "Run 40 km" to "MONTH"),
            goals().associate { it.body.getString("text") to it.body.getString("period") },
        )
    }

    @Test
    fun editsAGoal() {
        val id = seed(LocalDate.now(), "Sleep by 23")
        openGoal(id)
        waitFor("goal-sheet-edit")
        compose.onNodeWithTag("goal-sheet-edit").performClick()
        fillAndSave("Sleep by 22:30")
        // The same id must carry the new text, so the edit updates the goal in place.
        compose.waitUntil(30_000) { goal(id).body.getString("text") == "Sleep by 22:30" }
    }

    @Test
    fun marksAGoalDone() {
        val id = seed(LocalDate.now(), "Call grandma")
        openTab()
        waitFor("goal-check-$id")
        compose.onNodeWithTag("goal-check-$id").performClick()
        compose.waitUntil(30_000) { goal(id).body.getBoolean("completed") }
    }

    @Test
    fun carriesLastWeeksGoalOver() {
        // Seeded one week back, so the goal belongs to last week, where the carry action is
        // offered.
        val id = seed(LocalDate.now().minusWeeks(1), "Fix the bike")
        openTab()
        waitFor("goal-carry-$id")
        compose.onNodeWithTag("goal-carry-$id").performClick()
        // first is the start of the current week; the copy must have a new id, the same text and
        // this start.
        val week = PersonalStore.period(LocalDate.now(), "WEEK").first.toString()
        compose.waitUntil(30_000) { goals().any { it.id != id && it.body.getString("text") == "Fix the bike" && it.body.getString("start") == week } }
    }

    @Test
    fun deletesAndRestoresAGoal() {
        val id = seed(LocalDate.now(), "Learn ten words")
        openGoal(id)
        waitFor("goal-sheet-more")
        compose.onNodeWithTag("goal-sheet-more").performClick()
        waitFor("goal-sheet-delete")
        compose.onNodeWithTag("goal-sheet-delete").performClick()
        // goal(id) still finds the goal after deletion, so deleting only flags it.
        compose.waitUntil(30_000) { goal(id).deleted }
        runBlocking(Dispatchers.IO) { deleteOrRestoreGoal(goal(id), graph, "restore") }
        // No wait is needed here, because runBlocking returned only after the restore finished.
        assertTrue(!goal(id).deleted)
    }

    @Test
    fun discussesAGoalInTheChat() {
        val id = seed(LocalDate.now(), "Swim twice")
        openGoal(id)
        waitFor("goal-sheet-discuss")
        // The scroll may fail where the node cannot scroll, so its error is swallowed and the
        // click still happens.
        compose.onNodeWithTag("goal-sheet-discuss").also { runCatching { it.performScrollTo() } }.performClick()
        waitFor("conversation-input")
        compose.onNodeWithTag("conversation-input").assert(hasText("Swim twice", substring = true))
    }

    @Test
    fun showsPastGoals() {
        // Three weeks back, so the goal is reached through the past-goals screen.
        val id = seed(LocalDate.now().minusWeeks(3), "Paint the fence")
        openTab()
        waitFor("goals-past-open")
        compose.onNodeWithTag("goals-past-open").performClick()
        waitFor("goals-past-screen")
        waitFor("goal-row-$id")
    }

    @Test
    fun aGoalNeedsText() {
        // Building a goal with blank text succeeds; only saving it must throw.
        val editor = PersonalStore.newGoal(LocalDate.now(), "WEEK", " ")
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking(Dispatchers.IO) { graph.personal.save(editor, editor.body) }
        }
    }
}
