/*
 * Drives the knowledge base from MainActivity's settings hub: creating, editing, linking, deleting
 * and restoring notes, opening a note's history, and refusing an empty note. Notes can be seeded
 * through MemoryStore before the screen opens. Results are checked by loading the notes back from
 * the store on Dispatchers.IO. The helpers chain in order: openMemory reaches the list, openNote
 * searches for a title and opens its detail, and click waits for a tag before pressing it. The
 * empty-note rule is checked twice, through the UI error and through a direct save that must
 * throw.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity: the knowledge base opened from the settings hub. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MemoryTest {
    init {
        hostStart()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph
    /**
     * A new MemoryStore over the app's store is built on every access; helpers and tests share
     * only the underlying store.
     */
    private val store get() = MemoryStore(graph.store)

    @Before
    fun keyStore() = hostStart()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Rows of a scrolling page are scrolled into view first; fixed controls are clicked where they are.
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    /**
     * Goes through the day menu, settings and the memory entry, then waits for the list to appear.
     */
    private fun openMemory() {
        click("day-menu")
        click("menu-settings")
        click("settings-memory")
        waitFor("memory-list")
    }

    /** A note saved through the store, as an earlier session would have left it. */
    private fun note(title: String): String = UUID.randomUUID().toString().also { id ->
        runBlocking(Dispatchers.IO) {
            // Loading an id that is not stored yet gives the state the save starts from. The body
            // gets the title and a text of the title plus " text", which later tests look for on
            // screen.
            store.save(store.load(id), MemoryStore.empty(id).put("title", title).put("text", "$title text"), MemoryStore.emptyLinks(id))
        }
    }

    /**
     * Reads the stored note, including its deleted flag and links, so tests can poll it.
     */
    private fun load(id: String) = runBlocking(Dispatchers.IO) { store.load(id) }

    private fun openNote(title: String) {
        waitFor("memory-search")
        compose.onNodeWithTag("memory-search").performTextReplacement(title)
        // Only rows tagged memory-row that have the title as one of their texts count; the first
        // match is opened.
        val row = hasTestTag("memory-row") and hasText(title)
        compose.waitUntil(30_000) { compose.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(row)[0].performScrollTo().performClick()
        waitFor("memory-detail")
    }

    @Test
    fun createsANoteAndFindsIt() {
        openMemory()
        click("memory-add")
        waitFor("memory-field-title")
        waitFor("memory-field-title")
        compose.onNodeWithTag("memory-field-title").performTextInput("Coffee only before noon")
        waitFor("memory-field-text")
        compose.onNodeWithTag("memory-field-text").performTextInput("No coffee after 12")
        click("memory-save")
        // The memory-edit button appears once the save has finished and the note is shown in its
        // detail view.
        waitFor("memory-edit")
        click("memory-detail-back")
        waitFor("memory-search")
        // Lower-case "coffee" must find the title that starts with "Coffee", and exactly one row
        // must match.
        compose.onNodeWithTag("memory-search").performTextReplacement("coffee")
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("memory-row").fetchSemanticsNodes().size == 1 }
        click("memory-row")
        waitFor("memory-saved-state")
    }

    @Test
    fun editsANote() {
        val id = note("Morning run")
        openMemory()
        openNote("Morning run")
        click("memory-edit")
        waitFor("memory-field-title")
        compose.onNodeWithTag("memory-field-title").performTextReplacement("Evening run")
        click("memory-save")
        // Passes once the stored title has become the new one.
        compose.waitUntil(30_000) { load(id).body.getString("title") == "Evening run" }
    }

    @Test
    fun linksANoteAndFollowsTheLink() {
        val from = note("Sister Anna")
        val to = note("Anna's birthday")
        openMemory()
        openNote("Sister Anna")
        click("memory-edit")
        waitFor("memory-link-search")
        compose.onNodeWithTag("memory-link-search").performTextInput("birthday")
        // The ancestor filter keeps the match inside the detail panel, so a list row with the same
        // title is never the one clicked.
        compose.clickUntil(hasText("Anna's birthday") and hasAnyAncestor(hasTestTag("memory-detail")), hasTestTag("memory-link-evidence"))
        compose.onNodeWithTag("memory-link-evidence").performTextInput("She told me")
        click("memory-link-add")
        click("memory-save")
        // Exactly one link must be stored on the source note, and its target must be the second
        // note's id.
        compose.waitUntil(30_000) { load(from).links.getJSONArray("links").length() == 1 }
        assertEquals(to, load(from).links.getJSONArray("links").getJSONObject(0).getString("target"))
        // Opening link 0 must show the target's text; its backlink must then lead back to the
        // source note, whose text is awaited.
        click("memory-link-0-open")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Anna's birthday text")).fetchSemanticsNodes().isNotEmpty() }
        click("memory-backlink")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Sister Anna text")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun deletesAndRestoresANote() {
        val id = note("Old habit")
        openMemory()
        openNote("Old habit")
        click("memory-delete")
        // Deletion is checked on the stored flag. Restoring then clears the flag, and the delete
        // button must come back.
        compose.waitUntil(30_000) { load(id).deleted }
        click("memory-restore")
        compose.waitUntil(30_000) { !load(id).deleted }
        waitFor("memory-delete")
    }

    /** The history lists the revisions the server committed; a note only on this phone has none yet. */
    @Test
    fun opensTheHistoryOfANote() {
        note("Tea")
        openMemory()
        openNote("Tea")
        click("memory-history-open")
        // A message in either language is accepted, so the test does not depend on the device
        // locale.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("No earlier revisions.") or hasText("Прежних редакций нет.")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun refusesAnEmptyNote() {
        openMemory()
        click("memory-add")
        // Saving with both fields untouched must show the error.
        click("memory-save")
        waitFor("memory-error")
        val id = UUID.randomUUID().toString()
        // The same rule holds in the store: an empty body throws IllegalArgumentException with the
        // message memory_empty.
        val error = assertThrows(IllegalArgumentException::class.java) {
            runBlocking(Dispatchers.IO) { store.save(store.load(id), MemoryStore.empty(id), MemoryStore.emptyLinks(id)) }
        }
        assertEquals("memory_empty", error.message)
    }
}
