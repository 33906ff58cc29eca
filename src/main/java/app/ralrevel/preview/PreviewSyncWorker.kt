package app.ralrevel.preview

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Bounded push/pull rounds through the persisted payload protocol.
 *
 * Rounds run under the graph's mutex and stop after [maxBatches] rounds or a
 * five-minute window; the remainder is handed to a fresh continuation.
 */
class PreviewSyncWorker @JvmOverloads constructor(
    context: Context,
    params: WorkerParameters,
    private val injectedGraph: PreviewGraph? = null,
    private val maxBatches: Int = Int.MAX_VALUE,
    private val continueWork: (() -> Unit)? = null,
) : CoroutineWorker(context, params) {
    /**
     * Runs on the IO dispatcher and turns each outcome into a WorkManager result: success when
     * there is nothing to sync, the backlog is drained or a continuation was scheduled; failure on
     * a replica stop or a revoked device; retry on any other HTTP fault or exception.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // An injected graph skips both the application cast and the force-stop check. Otherwise
        // the run ends as success without syncing whenever defer() returns true.
        val engine = injectedGraph ?: run {
            val application = applicationContext as PreviewApplication
            if (application.syncAfterForceStop.defer()) return@withContext Result.success()
            application.graph
        }
        // Due activations run first; their failures do not stop the sync.
        runCatching { engine.replace.activateIfDue() }
        runCatching { engine.returns.activation.activateIfDue() }
        // Sync work is serialized on the graph's process-wide mutex.
        engine.mutex.withLock {
        // A missing connection, or a link mode other than "new" or "restore", ends the run as
        // success, so nothing is retried. These early returns leave withLock, which releases the
        // mutex.
        val link = engine.connection() ?: return@withContext Result.success()
        if (engine.link.mode !in setOf("new", "restore")) return@withContext Result.success()
        try {
        // Rounds stop after five minutes or maxBatches, whichever comes first.
        val activeLimit = SystemClock.elapsedRealtime() + 5 * 60_000L
        // Stop-file arming happens only in packages whose name ends in ".acceptance".
        val instrumented = applicationContext.packageName.endsWith(".acceptance")
        if (instrumented) {
            val arm = applicationContext.filesDir.resolve("acceptance-stop-file-bytes")
            if (arm.exists()) {
                // The arm file holds either "bytes" or "bytes:pid". For example, "4096" sets
                // stopAfterFileBytes to 4096 and is rewritten as "4096:1234" in pid 1234. A later
                // run in pid 1234 sets stoppedUntilRestart, and a run in any other pid deletes the
                // file.
                val parts = arm.readText().trim().split(":")
                val pid = android.os.Process.myPid().toString()
                if (parts.size == 1) {
                    val bytes = parts[0].toLong()
                    link.replica.stopAfterFileBytes = bytes
                    // The PID binds the stop to this process; a later process
                    // deletes the file instead of stopping again.
                    arm.writeText("${parts[0]}:$pid")
                } else if (parts[1] == pid) {
                    link.replica.stoppedUntilRestart = true
                } else {
                    arm.delete()
                }
            }
        }
        // Counts finished passes. With maxBatches of 1 the loop runs exactly once, and with the
        // default Int.MAX_VALUE only the five-minute limit ends it.
        var round = 0
        while (true) {
            if (!link.lifecycle.hydrated) {
                // An empty restore waits for the computer.
                if (
                    engine.link.mode == "restore" &&
                    link.lifecycle.row() == null &&
                    engine.link.restoreTarget().getString("head") == "0"
                ) {
                    engine.status.value = "Ожидание восстановления через компьютер · дневник пуст"
                    return@withContext Result.success()
                }
                // Not hydrated yet: import the replica step by step.
                val identityChanged = link.lifecycle.step(64, 8) {
                    engine.status.value = it
                }
                // step returns true when the replica identity changed, and only then is
                // admissionChanged called.
                if (identityChanged) engine.admissionChanged()
            }
            // This is tested again rather than with else, so a pass that completes hydration goes
            // on to push and pull in the same round.
            if (link.lifecycle.hydrated) {
                engine.adoptLocalZone()
                // Without pushAllowed, a round only pulls, reconciles, records ends and fetches
                // files. The second push, pull, reconcile and settle pass runs only when pushing
                // is allowed.
                if (engine.pushAllowed) {
                    link.outbox.initialize()
                    link.outbox.push()
                }
                link.replica.pull()
                link.outbox.reconcile()
                if (engine.pushAllowed) PhoneWins(engine.store, engine.registry).settle()
                link.replica.noteEnds()
                engine.adoptLocalZone()
                if (engine.pushAllowed) {
                    link.outbox.push()
                    link.replica.pull()
                    link.outbox.reconcile()
                    PhoneWins(engine.store, engine.registry).settle()
                }
                link.replica.files(8)
                val files = link.lifecycle.missingFiles()
                // Counts outbox rows still in 'prepared' or 'accepted'. When this count and the
                // missing-file count are both zero the run succeeds; otherwise another round
                // starts.
                val journal = engine.store.scalar(
                    "SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')",
                )
                val backlog = SyncBacklog.read(engine.store)
                engine.status.value = syncStatusLine(
                    files,
                    backlog.inFlight,
                    backlog.waiting,
                    backlog.attention,
                )
                if (journal == 0L && files == 0L) return@withContext Result.success()
            }
            round++
            if (round >= maxBatches || SystemClock.elapsedRealtime() >= activeLimit) break
        }
            // The remainder belongs to a fresh continuation.
            if (continueWork != null) continueWork.invoke() else engine.enqueue()?.result?.get()
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not swallowed by the generic Exception handler
            // below.
            throw e
        } catch (e: ReplicaStop) {
            engine.status.value = "Загрузка остановлена: ${e.message} · локальные записи сохранены"
            Result.failure()
        } catch (fault: HttpFault) {
            // Only letters, digits and underscores of the error code reach the log.
            runCatching {
                // Keeps at most 64 characters. For example, "bad-code!" is logged as "badcode".
                val code = fault.code.filter { it.isLetterOrDigit() || it == '_' }.take(64)
                // Uses the lowest seq among prepared outbox rows, or 0 when there are none. The
                // runCatching keeps a failed query or log call from replacing the chosen result.
                val heads = engine.store.scalar(
                    "SELECT coalesce(min(seq),0) FROM outbox WHERE state='prepared'",
                )
                Log.w("RalreVelSync", "sync stopped: HTTP ${fault.status} $code head=$heads")
            }
            // Compared against the unfiltered code, so only an exact "device_revoked" ends the
            // work without a retry.
            if (fault.code == "device_revoked") {
                engine.status.value = "Телефон отключён от аккаунта · записи сохранены локально"
                Result.failure()
            } else {
                engine.status.value = interruptedStatusLine(fault.code)
                Result.retry()
            }
        } catch (e: Exception) {
            // Log only the exception class and the outbox head.
            runCatching {
                val heads = engine.store.scalar(
                    "SELECT coalesce(min(seq),0) FROM outbox WHERE state='prepared'",
                )
                Log.w("RalreVelSync", "sync stopped: ${e.javaClass.simpleName} head=$heads")
            }
            engine.status.value = "Синхронизация прервана · локальные записи сохранены"
            // Any other exception, including failures thrown by the outbox or the replica, leaves
            // local rows in place and asks WorkManager to retry.
            Result.retry()
        }
        }
    }

}
