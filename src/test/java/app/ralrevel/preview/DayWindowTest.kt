package app.ralrevel.preview

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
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

/** Jobs A21–A23 from MainActivity's ⋮ menu and status line: day window, saved originals, sync sheet. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DayWindowTest {
    init {
        hostStart()
    }

    private val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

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
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("window-end").fetchSemanticsNodes().size == 2 }
        val draft = runBlocking(Dispatchers.IO) { dayWindowPair(graph, LocalDate.now()) }.second
        compose.onAllNodesWithTag("window-end").onLast().performTextReplacement(end(LocalDateTime.parse(draft.start)).toString())
        compose.onNodeWithTag("window-save").performClick()
    }

    @Test
    fun savesAManualDayWindow() {
        typeEnd { it.plusHours(20) }
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("window-editor").fetchSemanticsNodes().isEmpty() }
        val saved = runBlocking(Dispatchers.IO) { dayWindowLoad(graph, LocalDate.now()) }.body
        assertEquals("manual", saved.getString("mode"))
    }

    @Test
    fun refusesAnEndBeforeTheStart() {
        typeEnd { it.minusHours(1) }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Конец должен быть позже начала", substring = true).fetchSemanticsNodes().isNotEmpty() }
        waitFor("window-editor")
    }

    @Test
    fun storeRefusesAWindowEndingAtItsStart() {
        val editor = runBlocking(Dispatchers.IO) { dayWindowPair(graph, LocalDate.now()) }.first
        val body = JSONObject(editor.body.toString()).put("mode", "manual").put("end", editor.body.getJSONObject("start"))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking(Dispatchers.IO) { DayWindowStore(graph.store).save(editor, body) }
        }
    }

    @Test
    fun opensSavedOriginals() {
        menu("menu-archive")
        waitFor("originals-page")
        waitFor("originals-day")
    }

    @Test
    fun syncSheetQueuesASync() {
        waitFor("sync-status-line")
        compose.onNodeWithTag("sync-status-line").performClick()
        waitFor("sync-sheet")
        compose.onNodeWithTag("sync-now").performClick()
        compose.waitForIdle()
    }
}
