/*
 * Drives the day screen's ⋮ menu into the day-window editor, the hidden-and-deleted archive, the
 * health settings and the sync sheet, then checks what each leaves in the graph. menu() always
 * waits for the timeline first, so every path starts from the loaded day screen; typeEnd() builds
 * on it to fill the editor's exact fields. One test skips the screen and calls DayWindowStore
 * directly, to check that the store refuses a window whose end equals its start.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsProperties
import java.time.Instant
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity's ⋮ menu and status line: day window, hidden and deleted, sleep records, sync sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DayWindowTest {
    /**
     * Runs before graph and the rule are initialized, in declaration order.
     */
    init {
        hostStart()
    }

    /**
     * Read once while the test object is built, after hostStart(), and shared by the screen steps
     * and the direct store calls.
     */
    private val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each step waits for its tag because pages and menu items appear only after they have been
     * composed.
     */
    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun menu(item: String) {
        waitFor("day-timeline")
        compose.onNodeWithTag("day-menu").performClick()
        waitFor(item)
        compose.onNodeWithTag(item).performClick()
    }

    /** Opens the editor's exact fields and types [end] as the start of the next day. */
    private fun typeEnd(end: (LocalDateTime) -> LocalDateTime) {
        menu("menu-boundary")
        waitFor("window-exact")
        compose.onNodeWithTag("window-exact").performClick()
        waitFor("window-start")
        // The start field holds ISO local date-time text, which LocalDateTime.parse reads and
        // toString writes back; a start at 06:00 with plusHours(20) is typed as 02:00 the next
        // day.
        val start = compose.onNodeWithTag("window-start").fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // The editor scrolls, so the end field, and later the save button, are brought into view
        // before use.
        compose.onNodeWithTag("window-editor").performScrollToNode(hasTestTag("window-end"))
        compose.onNodeWithTag("window-end").performTextReplacement(end(LocalDateTime.parse(start)).toString())
        compose.onNodeWithTag("window-editor").performScrollToNode(hasTestTag("window-save"))
        compose.onNodeWithTag("window-save").performClick()
    }

    @Test
    fun savesAManualDayWindow() {
        // Taken before editing, so the saved window is read back for this same day.
        val day = runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }
        typeEnd { it.plusHours(20) }
        // The editor closes on a successful save, so its absence marks the write as done.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("window-editor").fetchSemanticsNodes().isEmpty() }
        val saved = runBlocking(Dispatchers.IO) { dayWindowLoad(graph, day) }.body
        assertEquals("manual", saved.getString("mode"))
    }

    @Test
    fun refusesAnEndBeforeTheStart() {
        typeEnd { it.minusHours(1) }
        // Matches the editor's refusal text by substring.
        val refusal = hasText("Конец должен быть позже начала", substring = true)
        // performScrollToNode throws while no matching node exists, so runCatching turns each
        // failed attempt into another poll.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithTag("window-editor").performScrollToNode(refusal) }.isSuccess }
    }

    @Test
    fun storeRefusesAWindowEndingAtItsStart() {
        val editor = runBlocking(Dispatchers.IO) { dayWindowPair(graph, DayWindows(graph.store).current(Instant.now())) }.first
        // Copies the loaded body through its string form so the editor's own JSON stays untouched,
        // then sets the mode to manual and the end to the same value as the start.
        val body = JSONObject(editor.body.toString()).put("mode", "manual").put("end", editor.body.getJSONObject("start"))
        // The store itself rejects an end equal to the start with IllegalArgumentException, apart
        // from the editor's own check.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking(Dispatchers.IO) { DayWindowStore(graph.store).save(editor, body) }
        }
    }

    @Test
    fun opensHiddenAndDeleted() {
        menu("menu-archive")
        waitFor("originals-page")
        waitFor("originals-day")
    }

    @Test
    fun refreshesSleepRecords() {
        menu("menu-settings")
        waitFor("settings-health")
        compose.onNodeWithTag("settings-health").performClick()
        waitFor("settings-health-sleep")
        compose.onNodeWithTag("settings-health-sleep").performClick()
        waitFor("sleep-records-page")
        compose.onNodeWithTag("sleep-records-refresh").performClick()
        // The page's note names Health Connect; the refresh's outcome is the second line that does.
        val onPage = hasText("Health Connect", substring = true) and hasAnyAncestor(hasTestTag("sleep-records-page"))
        compose.waitUntil(30_000) { compose.onAllNodes(onPage).fetchSemanticsNodes().size == 2 }
        // The refresh button is enabled again once the refresh has finished.
        compose.onNodeWithTag("sleep-records-refresh").assertIsEnabled()
    }

    @Test
    fun syncSheetQueuesASync() {
        // The sheet's sync needs the stub server running before the account is connected.
        StubServer.ensure()
        // The note is saved on the current day before navigation, so the sync has an entry to
        // carry.
        val day = runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()).also { graph.save(null, it, "Walk", "Along the river") } }
        menu("menu-settings")
        // Connects the account with a new diary and returns through settings to the day screen,
        // where the status line is shown.
        for (tag in listOf("settings-account", "account-connect", "account-new", "account-back", "settings-back")) compose.clickEnabled(tag)
        waitFor("sync-status-line")
        compose.onNodeWithTag("sync-status-line").performClick()
        waitFor("sync-sheet")
        compose.onNodeWithTag("sync-now").performClick()
        // WorkManager runs the queued sync: the note reaches stubs/server and the status line leaves "Not connected".
        compose.synced(graph.context)
        // The seeded note's stored status after the sync, found by its title on that day.
        assertEquals("synced", runBlocking(Dispatchers.IO) { graph.day(day).entries.single { it.title == "Walk" }.status })
        compose.onNodeWithTag("sync-devices").performClick()
        waitFor("computers-page")
    }
}
