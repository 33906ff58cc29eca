/*
 * Exercises backup copies and diary replacement from MainActivity against the stub server. System
 * document pickers are answered by pick, which takes the activity's latest started-for-result
 * intent and hands back a file URI, so the save, check, restore and replace steps alternate clicks
 * with pick. copyOf builds a second PreviewGraph with its own database, file folder and no-backup
 * folder and uses it to make a copy of another account. prepareReplacement walks the replace flow
 * on the main graph up to its confirm card. Long steps are awaited on graph state, such as engine
 * jobs and outcome values, or on exact outcome texts.
 */
package app.ralrevel.preview

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity: make, save and check a backup copy; restore a copy; replace the diary with one; recover an interrupted replacement; a damaged file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    init { hostStart() }

    /**
     * Initialised after the init block and before the compose rule, so the stub server is up
     * before the activity is launched.
     */
    private val ready = run { hostStart(); StubServer.ensure() }

    @get:Rule // the v2 rule: effects resume on the main thread, so the screens' loaded views are seen
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    private fun waitFor(tag: String) = compose.waitUntil(60_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun click(tag: String) = compose.clickEnabled(tag)

    /**
     * Tag and text must match on the same node, so an earlier outcome text on that row does not
     * end the wait.
     */
    private fun outcome(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("replace-outcome") and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings(row: String) { waitFor("day-menu"); click("day-menu"); click("menu-settings"); click("settings-$row") }

    /** The document picker's part: answers the launched picker with [file]. */
    private fun pick(file: File) {
        // Idling first lets the click launch the picker; nextStartedActivityForResult then takes
        // that launch, so each launched picker must be answered once, in order.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idling again lets the screen handle the result before the next click.
        compose.waitForIdle()
    }

    @Test
    fun makesSavesAndChecksABackupCopy() {
        // Connects and chooses a new diary, so the seed below has an owner to write to.
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray().put(note("Copied"))))
        compose.synced(graph.context) // the copy binds the diary the sync brings
        openSettings("backup")
        click("backup-start")
        click("backup-save")
        // The target file exists and is empty before the save, just as a created document from a
        // picker would be.
        val file = File(graph.context.cacheDir, "copy.zip").apply { writeBytes(ByteArray(0)) }
        pick(file)
        // The save is finished once no job remains and a last result is recorded.
        compose.waitUntil(60_000) { graph.backup.engine.job() == null && graph.backup.engine.last() != null }
        click("backup-check")
        // The check reads the same file back through a second answered picker.
        pick(file)
        waitFor("backup-check-result")
        // last() is a map whose ok entry tells whether the saved copy passed the check.
        assertEquals(true, graph.backup.checker.last()!!["ok"])
    }

    /** A backup copy of another installation's own account holding [notes], made by its runtime. */
    private fun copyOf(vararg notes: JSONObject): File {
        // Only the no-backup folder is overridden, so the second graph's link record stays apart
        // from the main one, while its database and file names are passed directly.
        val other = PreviewGraph(object : ContextWrapper(graph.context) {
            override fun getNoBackupFilesDir() = File(graph.context.noBackupFilesDir, "other").apply { mkdirs() }
        }, "other.db", "other-files")
        runBlocking { connectInBackground(other); other.link.choose("new") }
        stub("/stub/seed", JSONObject().put("userId", other.link.owner).put("entries", JSONArray(notes.toList())))
        other.backup.start()
        // The copy is complete when the job is in state ready and nothing is running any more.
        compose.waitUntil(60_000) { other.backup.engine.job()?.state == "ready" && other.backup.running == null }
        // The job's partial file is copied out to other.zip, overwriting any earlier one.
        return File(graph.context.cacheDir, "other.zip").also { other.backup.engine.partial(other.backup.engine.job()!!).copyTo(it, true) }
    }

    private fun titles() = runBlocking(Dispatchers.IO) { graph.day(LocalDate.of(2026, 3, 14)).entries.map { it.title } }

    @Test
    fun restoresACopyIntoAFreshInstall() {
        val copy = copyOf(note("Kept in the copy"))
        openSettings("account")
        click("account-connect")
        click("account-restore")
        click("account-restore-copy")
        click("restore-pick")
        pick(copy)
        click("restore-inspect")
        click("restore-confirm")
        // The restore itself is done at this point, but the diary's entries arrive later through
        // sync.
        compose.waitUntil(60_000) { graph.restore.outcome.value == "restored" }
        // The restored diary comes in by the app's own sync; waiting for idle lets the main thread start it.
        compose.waitUntil(60_000) { compose.waitForIdle(); titles() == listOf("Kept in the copy") }
    }

    /** A synced diary holding "Replaced", prepared to be replaced with [copy] up to the confirm card. */
    private fun prepareReplacement(copy: File) {
        runBlocking { connectInBackground(graph) }
        stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray().put(note("Replaced"))))
        runBlocking { chooseNewThenEnqueue(graph) }
        compose.synced(graph.context)
        openSettings("account")
        click("replace-open")
        click("replace-choose")
        pick(copy)
        click("replace-inspect")
        outcome("The diary is checked.")
        click("replace-hold")
        outcome("The replacement is prepared; save a copy of the diary.")
        click("replace-backup-start")
        click("replace-backup-save")
        pick(File(graph.context.cacheDir, "mine.zip").apply { writeBytes(ByteArray(0)) })
        click("replace-backup-bind")
        click("replace-continue")
        waitFor("replace-confirm")
    }

    @Test
    fun replacesTheDiaryWithACopy() {
        // Given an instant, note files the entry on the current day window, so it shows on the day
        // the timeline opens on after the restart.
        prepareReplacement(copyOf(note("From the copy", recent(graph, 5))))
        click("replace-confirm-button")
        compose.waitUntil(60_000) { graph.replace.outcome.value == "restart_required" }
        restartApp(compose.activityRule.scenario) // a new process opens the copy's diary and activates it at start
        // The replacement record is cleared once the new process has activated the copy.
        compose.waitUntil(30_000) { graph.link.replacement() == null }
        click("day-menu")
        click("menu-refresh")
        compose.onTimeline("From the copy")
    }

    @Test
    fun aRebuiltJournalIsCheckedAndCancelled() {
        prepareReplacement(copyOf(note("From the copy")))
        // The probe throws when the engine reaches complete:records, which cuts the cancel short
        // midway and leads to the failed:local_error outcome.
        graph.replace.engine.probe = { if (it == "complete:records") throw IllegalStateException("the process ends here") }
        click("replace-cancel-prepare")
        compose.waitUntil(60_000) { graph.replace.outcome.value == "failed:local_error" }
        restartApp(compose.activityRule.scenario)
        openSettings("account")
        click("replace-open")
        click("replace-recover")
        outcome("The operation journal is rebuilt; check the state.")
        click("replace-continue") // Check the state: the server's answer is that the replacement is cancelled
        outcome("Cancelled; the diary is unchanged.")
        // After the check, no replacement record is left on the link.
        assertEquals(null, graph.link.replacement())
        restartApp(compose.activityRule.scenario)
        runBlocking { graph.save(null, LocalDate.of(2026, 3, 14), "After", "") }
        compose.synced(graph.context)
        // A new entry after the cancel syncs alongside the old one, so the diary kept Replaced and
        // did not take From the copy.
        assertEquals(setOf("Replaced", "After"), titles().toSet())
        openSettings("account")
        click("replace-open")
        waitFor("replace-choose")
        // The recover prompt is gone, so the rebuilt journal does not come back after a restart.
        compose.onNodeWithTag("replace-recover-needed").assertDoesNotExist()
    }

    @Test
    fun aDamagedCopyFailsTheCheck() {
        // A short file with a few header bytes followed by plain text, not a copy made by the app.
        val file = File(graph.context.cacheDir, "damaged.zip").apply { writeBytes("PK\u0003\u0004 not a copy".toByteArray()) }
        // The check is started on the graph directly, without a picker.
        graph.backup.check(Uri.fromFile(file))
        compose.waitUntil(30_000) { !graph.backup.checking && graph.backup.checker.last() != null }
        // ok false means the damaged file was rejected rather than failing with an error.
        assertEquals(false, graph.backup.checker.last()!!["ok"])
    }

    /** A note on 14 March 2026, or at [at] on the day the screen opens on. */
    private fun note(title: String, at: Instant? = null): JSONObject = JSONObject().put("body", JSONObject().put("type", "note")
        .put("day", at?.let { runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }.toString() } ?: "2026-03-14")
        .put("at", JSONObject().put("s", "${at?.epochSecond ?: 1773489600}").put("n", 0)).put("zone", if (at == null) "UTC" else ZoneId.systemDefault().id)
        .put("title", title).put("text", "").put("photos", JSONArray()))
}
