/*
 * Drives MainActivity under Robolectric to record weight and water measurements, comment on a
 * weight, find it in the weight history, edit the profile and dismiss the onboarding. Each result
 * is checked in the app's own graph. Setup in the constructor brings up the host and the stub
 * server before the compose rule launches the activity. Tests act through test tags and wait with
 * 30-second polls, then read the store back with runBlocking on Dispatchers.IO. Range rules are
 * also checked by calling the save functions directly, which must throw IllegalArgumentException.
 */
package app.ralrevel.preview

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.ZoneId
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

/** Weight and water, their sheet and comments, the profile and the onboarding. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MeasurementTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this block runs
     * before the compose rule below is created.
     */
    init {
        hostStart()
        StubServer.ensure() // before the activity starts, as the onboarding test connects the phone
    }

    /**
     * Launches MainActivity for each test; its activityRule scenario is also used below to
     * recreate the activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on every access rather than cached, so each call reads the application's current
     * graph.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    /**
     * Polls for up to 30 000 ms until at least one semantics node carries the tag; on timeout
     * waitUntil throws, failing the test.
     */
    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads the entries of the app's current day, as DayWindows derives it from now, and keeps
     * those of kind measurement; tests poll this until a save made through the UI has reached the
     * store.
     */
    private fun measurements() = runBlocking(Dispatchers.IO) { graph.day(DayWindows(graph.store).current(Instant.now())).entries.filter { it.kind == "measurement" } }

    /** Stores a weight through the editor's own save. */
    private fun storeWeight(value: String): MeasurementEditor = runBlocking(Dispatchers.IO) {
        val zone = ZoneId.systemDefault().id
        // The weight history counts calendar days, so the weight stays on the calendar date of the app's day.
        val at = minOf(recent(graph, 10), DayWindows(graph.store).current(Instant.now()).plusDays(1).atStartOfDay(ZoneId.of(zone)).toInstant().minusSeconds(60))
        // A new editor (null id) for WEIGHT, stamped with that instant and the system zone,
        // supplies the record template that is filled in below.
        val editor = loadMeasurement(null, graph, "WEIGHT", AuthorTime(at, null, zone, null, null))
        val record = editor.observation.record
        record.getJSONObject("single").put("value", json("f64" to bits(value.toDouble())))
        // The save goes through the same saveMeasurement path the editor uses, so its range check
        // applies. The result is read back as a measurement and returned for tests that need the
        // stored reference.
        graph.personal.measurement(graph.personal.saveMeasurement(editor, MetricObservation(editor.observation.meta, record)))
    }

    /**
     * Opens the add menu, picks the kind, types the value and saves. With saves false it returns
     * right after the click, so a caller can check a refused value.
     */
    private fun addFromMenu(kind: String, value: String, saves: Boolean = true) {
        waitFor("day-timeline")
        compose.onNodeWithTag("day-add").performClick()
        waitFor("add-$kind")
        compose.onNodeWithTag("add-$kind").performClick()
        waitFor("measurement-value")
        compose.onNodeWithTag("measurement-value").performTextReplacement(value)
        compose.onNodeWithTag("measurement-save").performClick()
        // The editor closing is the sign that the save was accepted.
        if (saves) compose.waitUntil(30_000) { compose.onAllNodesWithTag("measurement-editor").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun recordsAWeightAndAWaterFromTheMenu() {
        // A comma decimal is typed here, and the assertion below expects 72.5, so the editor must
        // accept a comma as the decimal separator.
        addFromMenu("WEIGHT", "72,5")
        addFromMenu("HYDRATION", "300")
        // Waiting for two entries makes sure both saves have landed; their amounts are then
        // compared as a set, so their order does not matter.
        compose.waitUntil(30_000) { measurements().size == 2 }
        assertEquals(setOf(72.5, 300.0), measurements().map { it.amount?.number }.toSet())
        // The timeline must show 72.5 with a dot, even though a comma was typed.
        listOf("72.5", "300").forEach { compose.onTimeline(it) }
    }

    @Test
    fun aTappedWeightOpensItsEditorAndTakesAComment() {
        // Stored directly, so the test starts from an existing weight; the returned measurement is
        // the one loadComments is queried with.
        val stored = storeWeight("70.2")
        waitFor("day-timeline")
        compose.onTimeline("70.2").performClick()
        waitFor("measurement-comment")
        compose.onNodeWithTag("measurement-comment").performTextReplacement("after the run")
        compose.onNodeWithTag("measurement-comment-send").performClick()
        // Passes once any stored comment contains the typed text.
        compose.waitUntil(30_000) { runBlocking(Dispatchers.IO) { loadComments(graph, stored) }.any { "after the run" in it } }
    }

    @Test
    fun theWeightHistoryFromSettingsShowsAStoredWeight() {
        storeWeight("70.2")
        waitFor("day-menu")
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-health")
        compose.onNodeWithTag("settings-health").performScrollTo().performClick()
        waitFor("settings-health-weight")
        // Both settings rows are scrolled into view before the click, as the settings pages
        // scroll.
        compose.onNodeWithTag("settings-health-weight").performScrollTo().performClick()
        // The panel shows neither chart nor selection while it reloads.
        compose.clickUntil(hasTestTag("weight-history-chart"), hasTestTag("weight-history-selected") and hasText("70.2", substring = true))
    }

    @Test
    fun theEditorRefusesAWeightOutOfRange() {
        // 600 is out of range, so the editor stays open; saves is false, and the error node is
        // awaited instead.
        addFromMenu("WEIGHT", "600", saves = false)
        waitFor("measurement-error")
        // No entry of kind measurement was stored for the day.
        assertTrue(measurements().isEmpty())
        // The value 1 is refused by the save path itself as well, not only by the editor's UI.
        assertThrows(IllegalArgumentException::class.java) { storeWeight("1") }
    }

    @Test
    fun theProfileIsEditedFromSettings() {
        waitFor("day-menu")
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-profile")
        compose.onNodeWithTag("settings-profile").performClick()
        waitFor("profile-height")
        compose.onNodeWithTag("profile-height").performTextReplacement("181")
        compose.onNodeWithTag("personal-save").performScrollTo().performClick()
        // Passes once the profile read back from the store has a height of 181.0.
        compose.waitUntil(30_000) { real(runBlocking(Dispatchers.IO) { graph.personal.profile() }.body.nullable("height")) == 181.0 }
    }

    @Test
    fun theProfileRefusesAHeightOutOfRange() {
        // The profile editor is loaded directly. savePersonalEditor then gets state holders seeded
        // from the editor's own rev, generation and canonical body, as the sheet would hold them.
        val editor = runBlocking(Dispatchers.IO) { personalSheetProfile(graph) }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking(Dispatchers.IO) {
                // The pending text sets height to 20, which is out of range, so the save must
                // throw IllegalArgumentException.
                savePersonalEditor(
                    null, editor, mutableLongStateOf(editor.rev), mutableLongStateOf(editor.generation), mutableStateOf(canonical(editor.body)),
                    graph, false, "put", true, false, mutableStateOf("""{"height":"20"}"""), mutableStateOf("height"),
                )
            }
        }
    }

    @Test
    fun onboardingIsOfferedOnTheFirstStartOfANewDiaryAndLaterClosesIt() {
        // Connects the phone to the stub server, chooses a new diary, then queues its first sync.
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        // Dismissals are kept per dataset scope, which the new diary's first sync sets: the app starts again after it.
        compose.synced(graph.context)
        compose.activityRule.scenario.recreate()
        waitFor("onboarding-later")
        compose.onNodeWithTag("onboarding-later").performScrollTo().performClick()
        // Choosing later must close the profile page.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("profile-page").fetchSemanticsNodes().isEmpty() }
        // Calling ColdStartOffer with this coroutine scope must then return false, so the
        // dismissal has taken effect.
        compose.waitUntil(30_000) { !runBlocking(Dispatchers.IO) { ColdStartOffer(graph)(this) } }
    }
}
