/*
 * Drives a story-report job from local creation through remote submission, status polling, waiting
 * for the report to reach the local replica, and a final acknowledgement. Public entry points
 * check the hold and job ownership, then hand the work to `launch`, which allows one active
 * coroutine per key. From there the flow runs `send` or `action`, then `continueFrom`, then `poll`
 * while the job is active, then `deliver` once the job is completed. Job state lives in
 * `StoryJobStore` rows, and every step re-reads the row by id. Remote calls go through the
 * replaceable `call` hook.
 */
package app.ralrevel.preview

import java.io.IOException
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Orchestrate task creation, remote polling, report delivery wait and acknowledge-only
 * completion.
 */
class StoryGenerationRuntime(private val g: PreviewGraph) {
    /**
     * Random per-instance id stored on rows this runtime inserts or resends. `recover` uses it to
     * skip rows in `sending` that are tagged with it.
     */
    val process: String = UUID.randomUUID().toString()

    val store: StoryJobStore by lazy {
        StoryJobStore(g.store)
    }

    /**
     * The SupervisorJob keeps one failing job coroutine from cancelling the others in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + replaceHoldHandler)

    /**
     * Coroutines keyed by job id, or by "<id>:cancel" for cancellations, so a cancel is not
     * blocked by a poll already running for the same job.
     */
    private val running = ConcurrentHashMap<String, Job>()

    /**
     * When set, the next accepted reply in `send` is discarded and treated as a transport failure,
     * so the same body is sent again.
     */
    @Volatile
    var dropNextResponse = false

    /**
     * The default throws IOException while the link is disconnected, so callers handle it as a
     * network failure.
     */
    @Volatile
    var call: (FeedbackContext, String, org.json.JSONObject?) -> org.json.JSONObject = { context, path, body ->
        if (!g.link.connected) throw IOException("not_connected")
        PreviewTransport(ContextTokens(g.link, context) { datasetScope(g.store) }).request(path, body)
    }

    @Volatile
    var context: () -> FeedbackContext? = { current() }

    /**
     * Pauses between poll rounds; once the list runs out the last value repeats, giving 500, 1000,
     * 1000, 2000, 3000, then 5000 ms each round.
     */
    @Volatile
    var observeDelaysMs = listOf(500L, 1_000L, 1_000L, 2_000L, 3_000L, 5_000L)

    @Volatile
    var observeLimitMs = 15 * 60_000L

    @Volatile
    var deliverLimitMs = 5 * 60_000L

    /**
     * Returns null when there is no identity or when either `userId` or `installationId` is empty.
     */
    fun current(): FeedbackContext? {
        val identity = g.link.identity ?: return null
        return FeedbackContext(
            identity.optString("userId").takeIf { it.isNotEmpty() } ?: return null,
            identity.optString("installationId").takeIf { it.isNotEmpty() } ?: return null,
            datasetScope(g.store))
    }

    fun recent(): List<StoryJobLocal> = context()?.let(store::recent).orEmpty()

    /**
     * Overlay rows still pending are counted only if they have no prepared outbox row with the
     * same id, so one write is not counted twice.
     */
    fun pendingWrites(): Long = g.store.scalar(
        "SELECT (SELECT count(*) FROM outbox WHERE state='prepared')" +
            "+(SELECT count(*) FROM overlay o WHERE o.status='pending' AND NOT EXISTS(" +
            "SELECT 1 FROM outbox x WHERE x.id=o.id AND x.state='prepared'))" +
            "+(SELECT count(*) FROM personal_intent WHERE status IN ('pending','prepared'))" +
            "+(SELECT count(*) FROM author_pending WHERE status IN ('pending','prepared'))" +
            "+(SELECT count(*) FROM source_pending WHERE status IN ('pending','prepared'))")

    /**
     * The larger of the two sync counters, or 0 when the sync table has no row.
     */
    fun replicaHead(): Long = g.store.query("SELECT h,feed_c FROM sync").use {
        if (it.moveToFirst()) maxOf(it.getLong(0), it.getLong(1)) else 0L
    }

    /**
     * True only when the report entity is not deleted, is at `rev` or later, and a `saved_report`
     * row exists at exactly the entity's current rev.
     */
    fun delivered(report: String, rev: Long): Boolean = g.store.scalar(
        "SELECT count(*) FROM entity e JOIN saved_report r ON r.id=e.id AND r.rev=e.rev " +
            "WHERE e.id=? AND e.kind='savedReport' AND NOT e.deleted AND e.rev>=?",
        uuid(report), rev) > 0

    /**
     * Checks run in this order: context, connection, hold, period range, then local writes. If
     * writes are still pending, a sync is enqueued and PendingWrites is thrown, so no job row is
     * created.
     */
    fun start(period: String, start: LocalDate): StoryJobLocal {
        val ctx = context() ?: throw IllegalStateException("not_connected")
        if (!g.link.connected) throw IllegalStateException("not_connected")
        g.hold.check()
        val range = StoryPeriods.of(period, start)
        val pending = pendingWrites()
        if (pending > 0) {
            g.enqueue(); throw PendingWrites(pending)
        }
        val id = UUID.randomUUID().toString()
        val body = json("kind" to "storyRequest", "requestId" to id, "owner" to ctx.owner, "period" to period,
            "startDay" to start.toString(), "language" to if (Locale.getDefault().language == "en") "en" else "ru",
            "replicaHead" to replicaHead().toString(), "writer" to g.intentWriter(ctx.scope))
        // The row is inserted before `send` is launched, because `send` reads the body back from
        // the store.
        val row = store.insert(ctx, id, range, body, process)
        launch(id) { send(id) }
        return row
    }

    /**
     * A job counts as owned only when its stored context equals the current one; if there is no
     * current context, the match fails.
     */
    private fun own(id: String): StoryJobLocal? =
        store.get(id)?.takeIf { it.context == context() }

    fun cancel(id: String) {
        if (g.hold.reason() != null || own(id) == null) return
        launch("$id:cancel") {
            action(id, "cancel", json("kind" to "storyCancel"))
        }
    }

    fun retry(id: String, confirmUnknown: Boolean) {
        if (g.hold.reason() != null) return
        val row = own(id) ?: return
        // A job in `unknown` status is retried only when the caller confirms it.
        if (row.status == "unknown" && !confirmUnknown) return
        // The writer is resolved before launching; if it throws, the retry is silently skipped.
        val writer = try {
            g.intentWriter(row.context.scope)
        } catch (e: Exception) {
            return
        }
        launch(id) {
            action(id, "retry", json("kind" to "storyRetry", "confirmUnknown" to confirmUnknown,
                "writer" to writer))
        }
    }

    fun resend(id: String) {
        if (g.hold.reason() != null || own(id) == null || !store.resend(id, process)) return
        launch(id) { send(id) }
    }

    fun check(id: String) {
        if (g.hold.reason() != null || own(id) == null) return
        launch(id) { poll(id, true) }
    }

    fun recover() {
        if (g.hold.reason() != null) return
        val ctx = context() ?: return
        store.unfinished(ctx).forEach { row ->
            val active = running[row.id]?.isActive == true
            // A row in `sending` from another process gets a poll. The same case from this process
            // is left alone, because its `send` loop owns it.
            if (!active && !(row.status == "sending" && row.process == process)) {
                launch(row.id) { poll(row.id, true) }
            }
        }
    }

    /**
     * `compute` is atomic per key, so an active coroutine is kept and the new block is dropped; a
     * finished one is replaced.
     */
    private fun launch(id: String, block: suspend () -> Unit) {
        running.compute(id) { _, current ->
            if (current?.isActive == true) current else scope.launch { block() }
        }
    }

    /**
     * Gives up after three transport failures. For example, attempt 1 fails and it waits 1000 ms;
     * attempt 2 fails and it waits 2000 ms; attempt 3 fails and the job becomes `interrupted` with
     * `status_unknown`.
     */
    private suspend fun send(id: String) {
        val current = store.get(id) ?: return
        if (current.status != "sending") return
        val body = JSONObject(current.body)
        var transport = 0
        while (true) {
            transport += 1
            try {
                val accepted = call(current.context, "/v1/reports/jobs", body)
                if (dropNextResponse) {
                    dropNextResponse = false
                    throw IOException("acceptance_lost_reply")
                }
                store.apply(id, accepted)
                continueFrom(id)
                return
            } catch (e: DispatchContextChanged) {
                store.move(id, setOf("sending"), "interrupted", "context_changed"); return
            } catch (error: HttpFault) {
                store.move(id, setOf("sending"), "failed", error.code); return
            } catch (e: IOException) {
                // transport failure: retried below with a growing pause
            }
            if (transport == 3) {
                store.move(id, setOf("sending"), "interrupted", "status_unknown")
                return
            }
            delay(1_000L * transport)
        }
    }

    /**
     * Failures are written only to the `error` column with a fresh timestamp; the job status is
     * not changed here.
     */
    private suspend fun action(id: String, verb: String, body: JSONObject) {
        val row = store.get(id) ?: return
        try {
            store.apply(id, call(row.context, "/v1/reports/jobs/$id/$verb", body))
            continueFrom(id)
        } catch (e: DispatchContextChanged) {
            Unit
        } catch (error: HttpFault) {
            g.store.exec("UPDATE story_job SET error=?,updated_ms=? WHERE id=?", error.code, System.currentTimeMillis(), id)
        } catch (e: IOException) {
            g.store.exec("UPDATE story_job SET error=?,updated_ms=? WHERE id=?", "network", System.currentTimeMillis(), id)
        }
    }

    /**
     * Picks the next phase from the stored row: active jobs are polled, and completed jobs that
     * are not yet acknowledged are delivered.
     */
    private suspend fun continueFrom(id: String) {
        val row = store.get(id) ?: return
        when {
            row.active -> poll(id, false)
            row.status == "completed" && !row.acked -> deliver(id)
        }
    }

    /**
     * Five network failures in a row end the loop. The count resets only after a reply whose
     * status is still active.
     */
    private suspend fun poll(id: String, recovering: Boolean) {
        val started = System.nanoTime()
        var network = 0
        var observe = 0
        while (true) {
            val row = store.get(id) ?: return
            var payload: JSONObject? = null
            try {
                payload = call(row.context, "/v1/reports/jobs/$id", null)
            } catch (e: DispatchContextChanged) {
                return
            } catch (error: HttpFault) {
                // A 404 marks the job not found; any other HTTP fault just stops polling.
                if (error.status == 404) store.notFound(id)
                return
            } catch (e: IOException) {
                network += 1
                if (network >= 5) {
                    if (row.status == "sending") store.move(id, setOf("sending"), "interrupted", "status_unknown")
                    return
                }
            }
            if (payload != null) {
                store.apply(id, payload)
                when (payload.getString("status")) {
                    "completed" -> { deliver(id); return }
                    // Any status outside ACTIVE other than `completed` ends polling after the row
                    // is updated.
                    !in StoryJobStore.ACTIVE -> return
                }
                network = 0
            }
            // Elapsed time is checked in milliseconds after each round, so one poll session stops
            // after about `observeLimitMs`.
            if ((System.nanoTime() - started) / 1_000_000 >= observeLimitMs) return
            val delayMs = observeDelaysMs.getOrElse(observe) { observeDelaysMs.last() }
            observe += 1
            delay(delayMs)
        }
    }

    /**
     * Waits until the replica holds the report at the required rev. It enqueues a sync at once and
     * then at most every 10 s, checks once a second, and returns without acknowledging after
     * `deliverLimitMs`.
     */
    private suspend fun deliver(id: String) {
        val row = store.get(id) ?: return
        val reportId = row.report ?: return
        val rev = row.reportRev ?: return
        val started = System.nanoTime()
        var pullRequested = 0L
        while (!delivered(reportId, rev)) {
            if (pullRequested == 0L || (System.nanoTime() - pullRequested) / 1_000_000 >= 10_000L) {
                g.enqueue(); pullRequested = System.nanoTime()
            }
            if ((System.nanoTime() - started) / 1_000_000 >= deliverLimitMs) return
            delay(1_000L)
        }
        // `acked` comes from the row read before the wait, not from a fresh read.
        if (row.acked) return
        try {
            store.apply(id, call(row.context, "/v1/reports/jobs/$id/ack", json("kind" to "storyAck",
                "report" to reportId, "rev" to rev.toString())))
        } catch (e: DispatchContextChanged) {
            Unit
        } catch (error: HttpFault) {
            // Ack failures are stored with an `ack_` prefix so they stand apart from submission
            // errors.
            g.store.exec("UPDATE story_job SET error=?,updated_ms=? WHERE id=?", "ack_${error.code}", System.currentTimeMillis(), id)
        } catch (e: IOException) {
            g.store.exec("UPDATE story_job SET error=?,updated_ms=? WHERE id=?", "ack_network", System.currentTimeMillis(), id)
        }
    }
}
