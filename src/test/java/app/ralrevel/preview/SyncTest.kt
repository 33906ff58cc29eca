/*
 * Runs the app's sync worker by hand against the local stub server and checks the diary entries it
 * leaves for one fixed day. Each test first links the app through connect with a mode. It then
 * saves notes on the phone or seeds entries on the server through seed, and reads back the day's
 * notes keyed by title. The return value of sync is asserted in the first two tests but not in the
 * stale-revision test.
 */
package app.ralrevel.preview

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Diary sync through the app's own PreviewSyncWorker against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class)
class SyncTest {
    init { hostStart(); StubServer.ensure() }

    private val app = ApplicationProvider.getApplicationContext<PreviewApplication>()
    private val graph get() = app.graph
    private val day = LocalDate.of(2026, 3, 14)

    /** Runs the app's sync worker once, as WorkManager would (work-testing is not on the class path). */
    private suspend fun sync(): ListenableWorker.Result {
        // Every executor the worker is given runs its task at once on the calling thread, so no
        // pool is involved.
        val direct = Executor(Runnable::run)
        // The zeros are the run attempt count and the generation. The progress and foreground
        // updaters throw, so a worker that reports progress or asks for the foreground fails the
        // test.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            Dispatchers.Default, WorkManagerTaskExecutor(direct), Configuration.Builder().build().workerFactory,
            { _, _, _ -> error("progress") }, { _, _, _ -> error("foreground") })
        // doWork is called directly, so a retry or failure Result comes back to the assertion
        // unchanged, with no backoff or rerun.
        return PreviewSyncWorker(app, params).doWork()
    }

    /**
     * associateBy keeps the last note for each title, so two notes with one title would show as
     * one key.
     */
    private suspend fun notes() = graph.day(day).entries.filter { it.kind == "note" }.associateBy { it.title }

    private suspend fun connect(mode: String) { connectInBackground(graph); graph.link.choose(mode) }

    /**
     * graph.link.owner is read at call time, so in these tests seed always follows connect.
     */
    private fun seed(vararg entries: JSONObject) = stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray(entries)))

    @Test
    fun aFreshInstallPushesItsNoteAndPullsTheComputersNote() = runBlocking {
        connect("new")
        graph.save(null, day, "Walk", "Along the river")
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals("synced", notes().getValue("Walk").status)
        seed(JSONObject().put("body", note("From the desk")))
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(setOf("Walk", "From the desk"), notes().keys)
    }

    @Test
    fun aSecondInstallRestoresTheDiaryFromASnapshot() = runBlocking {
        connect("restore")
        assertEquals(ListenableWorker.Result.success(), sync())
        // The !! turns a missing lifecycle progress into a test failure rather than a false
        // comparison.
        assertEquals(false, graph.lifecycleProgress()!!.hydrated)
        seed(JSONObject().put("body", note("Kept on the desk")))
        assertEquals(ListenableWorker.Result.success(), sync())
        assertEquals(setOf("Kept on the desk"), notes().keys)
    }

    @Test
    fun aPushOnAStaleRevisionIsRefusedAndThePhonesEditWins() = runBlocking {
        connect("new")
        graph.save(null, day, "Walk", "Along the river")
        sync()
        val walk = notes().getValue("Walk")
        // The seed carries the walk's own id, so the server holds another version of that entry
        // before the phone's edit is saved and synced.
        seed(JSONObject().put("id", walk.id.uuid()).put("body", note("Desk edit")))
        graph.save(walk, day, "Walk", "Along the sea")
        sync()
        // scalar is a blocking query, so it runs on the IO dispatcher. Exactly one outbox row must
        // be left in the conflict state.
        assertEquals(1L, withContext(Dispatchers.IO) { graph.store.scalar("SELECT count(*) FROM outbox WHERE state='conflict'") })
        val walk2 = notes().getValue("Walk")
        // Text and base revision are compared as one pair, so a failure shows both values.
        assertEquals("Along the sea" to 3L, walk2.text to walk2.baseRev)
    }

    /**
     * Builds the smallest note body seed sends: the fixed day, a moment given as seconds string s
     * and nanos n, the UTC zone, empty text and an empty photo list.
     */
    private fun note(title: String) = JSONObject().put("type", "note").put("day", day.toString())
        .put("at", JSONObject().put("s", "1773489600").put("n", 0)).put("zone", "UTC").put("title", title).put("text", "")
        .put("photos", JSONArray())
}
