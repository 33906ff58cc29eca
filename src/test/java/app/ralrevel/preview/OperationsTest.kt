/*
 * Runs the app's long operations (backup, restore, account deletion, the Google-linked return and
 * diary replacement) through the graph's own runtimes against the stub server, without driving the
 * UI. Each runtime step is started, then finished polls its busy flag while idling the main
 * looper, and the test asserts the outcome string. Copies come from a second installation built
 * over separate files in the same process, seeded through the stub server's seed endpoint. Order
 * matters throughout: a phone is connected before its owner is used for seeding, and each runtime
 * step waits for the previous step's outcome.
 */
package app.ralrevel.preview

import android.content.ContextWrapper
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The long-running operations through the app's own runtimes against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class)
class OperationsTest {
    init { hostStart(); StubServer.ensure() }

    private val app = ApplicationProvider.getApplicationContext<PreviewApplication>()
    private val graph get() = app.graph
    /**
     * Seeded notes carry this same calendar day, so titles() reads exactly those notes.
     */
    private val day = java.time.LocalDate.of(2026, 3, 14)

    /**
     * Connects the phone in the background, then picks the given mode for its diary, such as new
     * or restore.
     */
    private fun connect(mode: String) = runBlocking { connectInBackground(graph); graph.link.choose(mode) }

    /** Waits until [done], letting the main thread run, where WorkManager starts the app's queued sync. */
    private fun until(done: () -> Boolean) {
        // Gives up silently after 60 seconds; the assertion that follows then reports the failure.
        val end = System.currentTimeMillis() + 60_000
        // Idling the main looper on each pass lets work posted there run; the check is then
        // retried every 50 ms.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(50) }
    }

    /** Waits until [busy] is false and returns what the runtime's outcome says. */
    private fun finished(outcome: () -> String?, busy: () -> Boolean): String? { until { !busy() }; return outcome() }

    /**
     * Titles of the entries this graph holds for day.
     */
    private fun titles() = runBlocking { graph.day(day).entries.map { it.title } }

    /** Another installation (a second phone of its own account) in the same process: the app's own graph over its own files. */
    private fun otherInstall() = PreviewGraph(object : ContextWrapper(app) {
        // Redirects the no-backup directory to a newly created subdirectory named other. With its
        // own database and files names as well, this second installation shares no storage with
        // the first.
        override fun getNoBackupFilesDir() = File(app.noBackupFilesDir, "other").apply { mkdirs() }
    }, "other.db", "other-files")

    /** Makes a backup copy on [g]'s account holding [titles] and returns the validated copy. */
    private fun backupOf(g: PreviewGraph, vararg titles: String): File {
        // The other installation gets its own new account, and the stub then seeds the given
        // titles as notes for that owner.
        runBlocking { connectInBackground(g); g.link.choose("new") }
        stub("/stub/seed", JSONObject().put("userId", g.link.owner).put("entries", JSONArray(titles.map(::note))))
        val b = g.backup
        b.start()
        assertEquals("ready", finished({ b.outcome.value }, { b.running != null }))
        // The finished job's partial file is copied over copy.zip in the cache, replacing any
        // earlier copy.
        return File(app.cacheDir, "copy.zip").also { b.engine.partial(b.engine.job()!!).copyTo(it, true) }
    }

    @Test
    fun makesABackupCopyOfTheServersDiary() {
        val copy = backupOf(graph, "Copied")
        // The copy's length must match the byte count the backup job recorded.
        assertEquals(copy.length(), graph.backup.engine.job()!!.resultBytes)
    }

    @Test
    fun restoresACopyIntoAFreshInstall() {
        val copy = backupOf(otherInstall(), "Kept in the copy")
        // This phone connects in restore mode before the copy is picked.
        connect("restore")
        val r = graph.restore
        // Each step waits for its outcome before the next: pick stages the file, inspect builds
        // the preview, and confirm restores.
        r.pick(Uri.fromFile(copy))
        assertEquals("staged", finished({ r.outcome.value }, { r.busy }))
        r.inspect()
        assertEquals("previewed", finished({ r.outcome.value }, { r.busy }))
        r.confirm(r.preview.value!!)
        assertEquals("restored", finished({ r.outcome.value }, { r.busy }))
        // Restored entries arrive asynchronously, so titles are polled before the exact list is
        // compared.
        until { titles().isNotEmpty() }
        assertEquals(listOf("Kept in the copy"), titles())
    }

    @Test
    fun aRestoreIntoADiaryAComputerHasWrittenIsRefused() {
        val copy = backupOf(otherInstall(), "Kept in the copy")
        connect("restore")
        // A note seeded on this account makes the target non-empty. The middle outcomes are only
        // waited for, and the preview already reports empty as false before confirm is refused.
        seed(note("From the desk"))
        val r = graph.restore
        r.pick(Uri.fromFile(copy))
        finished({ r.outcome.value }, { r.busy })
        r.inspect()
        finished({ r.outcome.value }, { r.busy })
        assertEquals(false, r.preview.value!!.empty)
        r.confirm(r.preview.value!!)
        assertEquals("failed:target_not_empty", finished({ r.outcome.value }, { r.busy }))
    }

    @Test
    fun deletesTheAccount() {
        connect("new")
        val d = graph.deletion
        d.start("none_acknowledged", graph.link.owner)
        // The first wait ends when running becomes null, and the outcome must then be null. The
        // second wait polls the stored record instead of a busy flag and returns its phase.
        val o = finished({ d.outcome.value }, { d.running != null })
        assertEquals(null, o)
        // The runtime's poll of the public status takes the accepted deletion on to completed.
        assertEquals(DeletionPhase.COMPLETED, finished({ d.record()!!.phase }, { d.record()!!.phase != DeletionPhase.COMPLETED }))
    }

    /** The Google sign-in stand-in: the ID token stubs/server hands over for [sub]. */
    private fun google(sub: String) = object : GoogleCredentials {
        // The caller's nonce is passed to the stub, which returns an ID token for that sub; the
        // result pairs that token with the sub.
        override suspend fun idToken(serverClientId: String, nonce: String) =
            CredentialResult.Token(stub("/stub/google-token", JSONObject().put("sub", sub).put("nonce", nonce)).getString("idToken"), sub)
    }

    @Test
    fun returnsAGoogleLinkedAccountToANewPhone() {
        // The same audience is used both for linking and for the return.
        val audience = "123456789012-stubsignin.apps.googleusercontent.com"
        val old = otherInstall()
        runBlocking { connectInBackground(old); old.link.choose("new") }
        stub("/stub/seed", JSONObject().put("userId", old.link.owner).put("entries", JSONArray().put(note("Returned"))))
        // The old installation's id is read from its identity and passed along when the Google sub
        // is linked to its account.
        val installation = old.link.identity!!.getString("installationId")
        val sub = UUID.randomUUID().toString()
        old.returns.link(old.link.owner!!, installation, audience, google(sub))
        assertEquals("linked", finished({ old.returns.outcome.value }, { old.returns.busy }))
        // This phone starts its own new account, then signs in with the same sub that was linked
        // on the old one.
        connect("new")
        val r = graph.returns
        r.start(r.context()!!, audience, google(sub))
        assertEquals("restart_required", finished({ r.outcome.value }, { r.busy }))
        // The return barrier must point at the old installation's account.
        assertEquals(old.link.owner, graph.link.returnBarrier()?.descriptor?.target?.userId)
    }

    @Test
    fun aReturnToAGoogleAccountLinkedToNoAccountIsRefused() {
        connect("new")
        val r = graph.returns
        // A random sub has never been linked to any account, so the return must be refused.
        r.start(r.context()!!, "123456789012-stubsignin.apps.googleusercontent.com", google(UUID.randomUUID().toString()))
        assertEquals("refused:google_identity_unknown", finished({ r.outcome.value }, { r.busy }))
    }

    /** Stages a copy of another account's diary and holds this phone's diary for its replacement. */
    private fun held(): ReplaceRuntime {
        // Makes a copy from another account. This phone then starts a new account, and the stub
        // seeds a note on it.
        val copy = backupOf(otherInstall(), "From the copy")
        connect("new")
        seed(note("Replaced"))
        // A computer's note reaches the phone by its next sync, which Sync now queues; the replace entry opens once it is loaded.
        graph.enqueue()
        // Polls until the seeded note is loaded and ReplaceLocalFacts.entry returns null.
        until { titles().isNotEmpty() && ReplaceLocalFacts.entry(graph) == null }
        val r = graph.replace
        r.pick(Uri.fromFile(copy))
        assertEquals("staged", finished({ r.outcome.value }, { r.busy }))
        r.inspect()
        assertEquals("inspected", finished({ r.outcome.value }, { r.busy }))
        // hold must leave the outcome at backup, the state both tests below continue from.
        r.hold()
        assertEquals("backup", finished({ r.outcome.value }, { r.busy }))
        return r
    }

    @Test
    fun replacesTheDiaryWithACopy() {
        val r = held()
        // The saved copy of the diary being replaced: the backup's receipt (last-export.json) written when it is saved.
        val b = graph.backup
        // A backup of the diary being replaced is made and published to an empty file before
        // bindBackup.
        b.start()
        assertEquals("ready", finished({ b.outcome.value }, { b.running != null }))
        b.publish(Uri.fromFile(File(app.cacheDir, "mine.zip").apply { writeBytes(ByteArray(0)) }))
        assertEquals("published", finished({ b.outcome.value }, { b.running != null }))
        r.bindBackup()
        assertEquals("start", finished({ r.outcome.value }, { r.busy }))
        r.run()
        assertEquals("ready", finished({ r.outcome.value }, { r.busy }))
        // confirm is given what the replace job shows.
        r.confirm(r.engine.job()!!.shown!!)
        assertEquals("restart_required", finished({ r.outcome.value }, { r.busy }))
    }

    @Test
    fun aReplacementWithoutASavedCopyOfTheDiaryIsRefused() {
        val r = held()
        r.bindBackup()
        // This is the same held state but with no published backup, so bindBackup fails with
        // backup_missing.
        assertEquals("failed:backup_missing", finished({ r.outcome.value }, { r.busy }))
    }

    /**
     * A note entry in the shape the stub's seed endpoint takes, dated on the same day as the day
     * field.
     */
    private fun note(title: String): JSONObject = JSONObject().put("body", JSONObject().put("type", "note").put("day", "2026-03-14")
        .put("at", JSONObject().put("s", "1773489600").put("n", 0)).put("zone", "UTC").put("title", title).put("text", "")
        .put("photos", JSONArray()))

    /**
     * Uses this graph's owner, so it works only after connect.
     */
    private fun seed(vararg entries: JSONObject) = stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray(entries)))
}
