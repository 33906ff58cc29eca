/*
 * Exercises the entry detail view reached from the day timeline: hiding and bringing back,
 * editing, comments, conflicts, workout and meal bodies, and grouped health records. Two more
 * classes cover entries folded into a group on the timeline and a calendar plan's title reset.
 * Each class seeds its data while the test object is built, through the graph's save, authors or
 * store calls, before the compose rule launches MainActivity, so the first timeline holds it.
 * Tests then open an entry by its timeline title and check either the screen or the stored entry
 * that stored() reads back through graph.reader.
 */
package app.ralrevel.preview

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import android.Manifest
import android.provider.CalendarContract
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity: open, hide and undo, edit, resolve conflicts, comment, read the body, originals, photos, return from «Hidden and deleted». */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryDetailTest {
    /**
     * Declared first, so hostStart() runs before graph and the seeded entries below are created.
     */
    init {
        hostStart()
    }

    private val title = "Letter to the landlord"
    /**
     * Read once after hostStart(); all seeding and every stored() call go through this graph.
     */
    private val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    // A note an hour ago, stored through the app's own graph before the activity starts.
    private val seeded = run {
        val zone = ZoneId.systemDefault()
        val at = recent(graph, 60)
        // The result of save becomes seeded, the id that stored() reads by default and that the
        // archive test builds tags from.
        runBlocking {
            graph.save(null, LocalDate.now(), title, "Ask about the heating.", AuthorTime(at, null, zone.id, zone.rules.getOffset(at).totalSeconds, null))
        }
    }

    // A workout added by hand three hours ago, through the app's author store.
    private val workout = run {
        val zone = ZoneId.systemDefault()
        val start = recent(graph, 180)
        val end = start.plus(40, ChronoUnit.MINUTES)
        // Start and end each take the offset at their own instant, so both offsets stay right even
        // if the 40 minutes cross a daylight-saving change.
        val time = AuthorTime(start, end, zone.id, zone.rules.getOffset(start).totalSeconds, zone.rules.getOffset(end).totalSeconds)
        runBlocking(Dispatchers.IO) {
            // create returns the id kept as workout, used by stored(workout) and in the
            // source-card and hidden tags.
            graph.authors.create("exercise", AuthorValue(UUID.randomUUID().toString(), false, "Rowing", time = time, exercise = AuthorExercise(5000.0, null)))
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Defaults to the seeded note; the timeline must be loaded before its row can be clicked.
     */
    private fun openEntry(name: String = title) {
        waitFor("day-timeline")
        compose.onTimeline(name).performClick()
        waitFor("entry-detail")
    }

    @Test
    fun opensAnEntry() {
        openEntry()
        // The title appears once the detail has loaded its entry; the body text may show in more
        // than one node, so the first is taken.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Ask about the heating.", substring = true).onFirst().assertExists()
    }

    @Test
    fun removesAnEntryFromTheFeed() {
        openEntry()
        compose.onNodeWithTag("detail-menu").performClick()
        waitFor("menu-visibility")
        compose.onNodeWithTag("menu-visibility").performClick()
        // The test reads userHidden back from the store instead of relying on the screen.
        compose.waitUntil(30_000) { stored().userHidden }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        // Undo from the snackbar reverses the hide, so userHidden turns false again.
        compose.onAllNodesWithText("Undo").onFirst().performClick()
        compose.waitUntil(30_000) { !stored().userHidden }
    }

    @Test
    fun returnsHiddenEntriesFromHiddenAndDeleted() {
        // Hides a note and a workout in turn, so both kinds are checked coming back from the
        // archive.
        for (name in listOf(title, "Rowing")) {
            openEntry(name)
            compose.onNodeWithTag("detail-menu").performClick()
            waitFor("menu-visibility")
            compose.onNodeWithTag("menu-visibility").performClick()
            val snackbar = hasText("kept in «Hidden and deleted»", substring = true)
            compose.waitUntil(30_000) { compose.onAllNodes(snackbar).fetchSemanticsNodes().isNotEmpty() }
            // Dismissed and waited out, so the next entry's snackbar is not mistaken for this one.
            compose.onNodeWithContentDescription("Dismiss").performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(snackbar).fetchSemanticsNodes().isEmpty() }
        }
        compose.onNodeWithTag("day-menu").performClick()
        waitFor("menu-archive")
        compose.onNodeWithTag("menu-archive").performClick()
        for (id in listOf(seeded, workout)) {
            // The page's stored rows above give way to a progress bar while they reload, moving the card.
            compose.clickUntil(hasTestTag("hidden-" + uuid(id)), hasTestTag("detail-return"))
            // Clicking return in the opened detail brings the entry back to the feed.
            compose.onNodeWithTag("detail-return").performClick()
            // Both the card and the button gone means the entry has left the archive and its
            // detail has closed.
            compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("hidden-" + uuid(id)) or hasTestTag("detail-return")).fetchSemanticsNodes().isEmpty() }
        }
        compose.onNodeWithTag("originals-back").performClick()
        // Back on the day screen, both returned entries show on the timeline again.
        compose.onTimeline(title).assertExists()
        compose.onTimeline("Rowing").assertExists()
    }

    @Test
    fun editsTheTitleOfAWorkout() {
        openEntry("Rowing")
        compose.onNodeWithTag("detail-edit").performClick()
        waitFor("author-title")
        // Replaces the whole field rather than appending to the existing title.
        compose.onNodeWithTag("author-title").performTextReplacement("Rowing intervals")
        compose.onNodeWithTag("author-save").performClick()
        // The saved title is read back from the store by the workout's id.
        compose.waitUntil(30_000) { stored(workout).title == "Rowing intervals" }
    }

    @Test
    fun showsTheWorkoutBody() {
        openEntry("Rowing")
        // Duration is a row of the workout body, so its text shows that the body has rendered.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Duration").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("source-card-" + uuid(workout)).assertExists()
    }

    @Test
    fun addsAComment() {
        openEntry()
        compose.onNodeWithTag("comment-input").performTextInput("Sent on Monday")
        compose.onNodeWithTag("comment-send").performClick()
        // The first comment gets index 0 in its tags.
        waitFor("comment-0")
        // Looked up in the unmerged tree, where the inner text node keeps its own tag.
        compose.onNodeWithTag("comment-text-0", useUnmergedTree = true).assertExists()
        // Reads the stored comment list to confirm exactly one comment with the typed text.
        assertEquals(listOf("Sent on Monday"), stored().commentItems.map { it.text })
    }

    @Test
    fun refusesAnEmptyComment() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            // Whitespace-only text is rejected by authors.comment itself, with no screen involved.
            runBlocking(Dispatchers.IO) { graph.authors.comment(seeded, "   ") }
        }
        // actionError turns the exception's message into the text checked here.
        assertEquals("The comment is empty", actionError(error.message, true))
    }

    @Test
    fun refusesACommentOnAMissingEntry() {
        val error = assertThrows(IllegalStateException::class.java) {
            runBlocking(Dispatchers.IO) { graph.authors.comment(ByteArray(16), "text") }
        }
        // actionError maps the IllegalStateException's message to this text.
        assertEquals("The entry is not saved on this phone yet", actionError(error.message, true))
    }

    @Test
    fun keepsMyVersionOfAConflictingWorkout() {
        // Sync marks an edit the server refused as a conflict (AuthorOutbox.result).
        runBlocking(Dispatchers.IO) { graph.store.exec("UPDATE author_pending SET status='conflict' WHERE target=?", workout) }
        openEntry("Rowing")
        // The conflict buttons sit lower in the detail, so the button is scrolled to first.
        compose.onNodeWithTag("author-keep-mine").performScrollTo().performClick()
        // Keeping mine turns the pending edit's status from conflict back to pending, read through
        // authors.load.
        compose.waitUntil(30_000) { runBlocking(Dispatchers.IO) { graph.authors.load(workout) }.status == "pending" }
        // The open entry is read again: the conflict and its buttons go.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("author-keep-mine").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun keepsMyVersionOfAConflictingNote() {
        StubServer.ensure()
        // Sync marks a note's refused push as a conflict (NoteOutbox); resolving it needs the phone connected.
        runBlocking(Dispatchers.IO) {
            // Marks the seeded note's overlay row as a conflict before the activity opens it.
            graph.store.exec("UPDATE overlay SET status='conflict' WHERE id=?", seeded)
            connectInBackground(graph)
            graph.link.choose("new")
        }
        openEntry()
        compose.onNodeWithTag("author-keep-mine").performScrollTo().performClick()
        // Any status other than conflict counts as resolved.
        compose.waitUntil(30_000) { stored().status != "conflict" }
        // Keeping mine leaves the phone's own text in place.
        assertEquals("Ask about the heating.", stored().text)
    }

    @Test
    fun expandsALongComment() {
        // Five repeats make a comment long enough to be shown collapsed, with an expand control.
        runBlocking(Dispatchers.IO) { graph.authors.comment(seeded, "The radiator in the bedroom stays cold. ".repeat(5)) }
        openEntry()
        compose.onNodeWithTag("comment-expand-0").performScrollTo().performClick()
        // The control's label turns to Collapse once the comment is expanded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Collapse").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opensAMealPhotoFullSize() {
        // An 8 by 8 PNG encoded in memory gives the photo real image bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val zone = ZoneId.systemDefault()
        val at = recent(graph, 120)
        runBlocking(Dispatchers.IO) {
            // register stores the bytes as an author file and returns the photo reference that the
            // meal holds.
            val photo = graph.authorFiles.register(png.toByteArray().inputStream(), "image/png", "Plate")
            // A meal with no items and one photo.
            val meal = AuthorNutrition.items(AuthorMealValue(items = emptyList(), photos = listOf(photo)), emptyList())
            graph.authors.create("meal", AuthorValue(UUID.randomUUID().toString(), false, "Soup", time = AuthorTime(at, null, zone.id, zone.rules.getOffset(at).totalSeconds, null), meal = meal))
        }
        openEntry("Soup")
        // The thumbnail opens the full-size viewer.
        compose.onNodeWithTag("meal-photo-thumbnail").performScrollTo().performClick()
        waitFor("meal-photo-viewer")
    }

    @Test
    fun listsTheOriginalsOfAGroupedRun() {
        val start = recent(graph, 130)
        // Builds the time object the record body holds: seconds as a string and nanos 0.
        fun time(at: Instant) = JSONObject().put("s", at.epochSecond.toString()).put("n", 0)
        // The same run from two apps, as sync stores the records the phones collected.
        runBlocking(Dispatchers.IO) {
            graph.store.transaction {
                // Two records share title, start and end, one per package and each with its
                // package name in Base64 as legacyKey, so the timeline groups them as one run.
                listOf(HealthGrouping.ZEPP, HealthGrouping.FIT).forEach { pkg ->
                    PageApply(graph.store, graph.registry).state(JSONObject().put("id", UUID.randomUUID().toString()).put("rev", "1").put("deleted", false).put("hidden", false)
                        .put("body", JSONObject().put("inline", JSONObject().put("type", "exercise").put("title", "Park run").put("start", time(start)).put("end", time(start.plus(30, ChronoUnit.MINUTES)))
                            .put("zone", ZoneId.systemDefault().id).put("origin", "HEALTH_CONNECT").put("package", pkg)
                            .put("record", UUID.randomUUID().toString()).put("legacyKey", Base64.getEncoder().encodeToString(pkg.toByteArray())).put("sourceVersion", "1")
                            .put("details", JSONObject().put("exerciseType", 56)))))
                }
            }
        }
        openEntry("Park run")
        // The originals control lists each record behind the grouped entry.
        compose.onNodeWithTag("source-originals").performScrollTo().performClick()
        waitFor("originals-sheet")
    }

    /**
     * Blocks on Dispatchers.IO to read the entry as stored, defaulting to the seeded note.
     */
    private fun stored(id: ByteArray = seeded): DayEntry = runBlocking(Dispatchers.IO) { graph.reader.stored(id) }
}

/** From MainActivity: entries at one time fold into "+N", whose sheet lists and opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryGroupTest {
    /**
     * Runs while the test object is built, before the rule launches the activity, so all twelve
     * notes exist at the first load.
     */
    init {
        hostStart()
        val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph
        val zone = ZoneId.systemDefault()
        val at = recent(graph, 120)
        // Twelve notes share one instant, so they fold into a "+N" marker on the timeline.
        runBlocking {
            (1..12).forEach { graph.save(null, LocalDate.now(), "Shelf $it", "Box $it", AuthorTime(at, null, zone.id, zone.rules.getOffset(at).totalSeconds, null)) }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensAnEntryFromTheGroupSheet() {
        // Overflow tags carry a suffix, so nodes are found by prefix.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTagPrefix("overflow-")).fetchSemanticsNodes().isNotEmpty() }
        // Invokes the node's click action directly instead of a touch at its bounds.
        compose.onAllNodes(hasTestTagPrefix("overflow-")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("group-sheet").fetchSemanticsNodes().isNotEmpty() }
        // The sheet's rows are tagged row- plus a suffix; the first row is opened.
        compose.onAllNodes(hasTestTagPrefix("row-")).onFirst().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("entry-detail").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Matches any node whose test tag starts with prefix; a node without a tag never matches.
     */
    private fun hasTestTagPrefix(prefix: String) = SemanticsMatcher("tag $prefix*") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }
}

/** From MainActivity: a calendar plan renamed by hand gets the calendar's title back from the entry menu. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EntryResetTest {
    /**
     * Runs before the compose rule is built.
     */
    init {
        hostStart()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after the rule has launched the activity, so its application object exists for the
     * permission grant.
     */
    @Before
    fun standIns() {
        // Registers the test calendar provider under CalendarContract.AUTHORITY, and the next line
        // grants READ_CALENDAR, so the app can read calendar events.
        Robolectric.setupContentProvider(stub.calendar.CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)
    }

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun resetsTheTitleToTheCalendars() {
        val graph = (compose.activity.application as PreviewApplication).graph
        waitFor("day-timeline")
        // The current day window, into which the plans are collected.
        val day = runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }
        // The stand-in calendar's plans are collected the way the calendar page collects them.
        runBlocking {
            withContext(Dispatchers.IO) { graph.calendars.collector().select("1", true, setOf("1")) }
            graph.calendars.collect(day, compose.activity.lifecycle)
        }
        // Polls the day until the calendar's Dentist plan has been stored.
        compose.waitUntil(30_000) { runBlocking { graph.day(day) }.entries.any { it.title == "Dentist" } }
        val plan = runBlocking { graph.day(day) }.entries.first { it.title == "Dentist" }
        runBlocking(Dispatchers.IO) {
            val editor = graph.authors.load(plan.id)
            // titleSource false with a new title matches a rename by hand, the state the reset
            // menu item undoes.
            graph.authors.save(editor, editor.value.copy(titleSource = false, title = "Teeth"))
        }
        compose.onTimeline("Teeth").performClick()
        waitFor("entry-detail")
        compose.onNodeWithTag("detail-menu").performClick()
        waitFor("author-reset-title")
        compose.onNodeWithTag("author-reset-title").performClick()
        // The reset brings back the calendar's title, read from the store.
        compose.waitUntil(30_000) { runBlocking(Dispatchers.IO) { graph.reader.stored(plan.id) }.title == "Dentist" }
    }
}
