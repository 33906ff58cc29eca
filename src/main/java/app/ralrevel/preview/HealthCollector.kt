/*
 * Copies health records into the local store, one kind at a time, and keeps a resumable checkpoint
 * row per kind in collector_checkpoint. Each kind first reads a bounded time window page by page,
 * then switches to change-token reads. An expired token restarts the window read and logs a
 * coverage gap. run visits kinds oldest watermark first, shares one page budget across them and
 * records per-kind progress in advanced. Each page's edits and its checkpoint update are committed
 * in one transaction. Recoverable failures mark the row 'retry' and surface as one IOException
 * after the loop.
 */
package app.ralrevel.preview

import androidx.health.connect.client.records.Record
import java.time.Instant
import java.io.IOException
import java.util.concurrent.CancellationException

// Optional kinds, each with its feature code.
val optionalHealthFeatures = mapOf(
    "SKIN_TEMPERATURE" to 2,
    "MINDFULNESS" to 5,
    "PLANNED_EXERCISE" to 3,
)

/**
 * PLANNED_EXERCISE windows run 365 days (31,536,000 s) past now, so future planned sessions fall
 * inside the initial read.
 */
fun initialEnd(kind: String, now: Instant): Instant = when (kind) {
    "PLANNED_EXERCISE" -> now.plusSeconds(365 * 86_400L)
    else -> now
}

internal fun Record.edit(): HealthEdit = when {
    isCoreHealth() -> HealthEdit.Core(coreObservation())
    else -> HealthEdit.Metric(metricObservation())
}

internal class HealthCollector(
    private val data: CollectorStore,
    private val port: HealthSourcePort,
    private val checkpointPrefix: String = "hc:",
) {
    /**
     * When set, the next applied page throws inside its transaction after writing edits, so edits
     * and checkpoint roll back together. The flag resets first, so only one page fails, and run
     * rethrows that error instead of marking retry.
     */
    var failBeforeCheckpoint: Boolean = false
    /**
     * Holds whether each kind visited this run moved its checkpoint, in visit order. It is cleared
     * at the start of every run.
     */
    val advanced: LinkedHashMap<String, Boolean> = LinkedHashMap()

    suspend fun run(now: Instant = Instant.now(), maxPages: Int = 4): Boolean {
        advanced.clear()
        // floor is in nanoseconds and may be null.
        val floor = UsageBoundary.healthFloorNanos(data.s)
        // A kind with no checkpoint row gets watermark 0, so never-collected kinds sort before all
        // others.
        val watermarks = sourceHealthTypes.keys.associateWith { source ->
            data.s.query(
                "SELECT watermark FROM collector_checkpoint WHERE name=?",
                checkpointPrefix + source,
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getLong(0)
                } else {
                    0L
                }
            }
        }
        var pages = 0
        var lastError: Exception? = null
        // Least recently collected sources first.
        val iterator = watermarks.keys
            .sortedBy { source -> minOf(watermarks.getValue(source), now.toEpochMilli()) }
            .iterator()
        // The budget is checked before each kind and every kind is visited at most once per run,
        // so a kind with more pages waits for a later run.
        while (pages < maxPages && iterator.hasNext()) {
            val source = iterator.next()
            val name = checkpointPrefix + source
            // A kind without permission is skipped without using budget. If it has no row yet, the
            // UPDATE changes nothing.
            if (!port.permitted(source)) {
                data.s.exec("UPDATE collector_checkpoint SET status='permission' WHERE name=?", name)
                continue
            }
            try {
                syncSource(source, name, now, floor) { pages += 1 }
            } catch (denied: SecurityException) {
                data.s.exec("UPDATE collector_checkpoint SET status='permission' WHERE name=?", name)
            } catch (rejected: CancellationException) {
                throw rejected
            } catch (rejected: CollectionNotAdmitted) {
                throw rejected
            } catch (held: ReplacementHold) {
                throw held
            } catch (rejected: SourceIdentityException) {
                // The issue and the retry status are written together. The failure still spends
                // one page so a failing kind cannot loop forever.
                data.s.transaction {
                    SourceStore(data.s).issue(rejected.kind, rejected.raw, rejected.reason)
                    data.s.exec("UPDATE collector_checkpoint SET status='retry' WHERE name=?", name)
                }
                lastError = lastError ?: rejected
                pages += 1
            } catch (error: Exception) {
                if (error.message == "intentional_collector_rollback") {
                    throw error
                }
                data.s.exec("UPDATE collector_checkpoint SET status='retry' WHERE name=?", name)
                lastError = lastError ?: error
                pages += 1
            }
        }
        // Any recorded failure wins over pending(), with the first failure as the cause.
        lastError?.let { throw IOException("health_source_retry", it) }
        return pending()
    }

    // countPage is called once a page has been read from the source.
    private suspend fun syncSource(
        source: String,
        name: String,
        now: Instant,
        floor: Long?,
        countPage: () -> Unit,
    ) {
        // On the first visit the token is fetched before any read, so changes made during the
        // window read are picked up later through it.
        if (data.s.scalar("SELECT count(*) FROM collector_checkpoint WHERE name=?", name) == 0L) {
            val token = port.token(source)
            data.s.transaction {
                data.s.insert(
                    "collector_checkpoint",
                    "name,mode,token,page,start_ms,end_ms,watermark,status,boot",
                    listOf(
                        name,
                        "initial",
                        token,
                        null,
                        initialStart(now, floor),
                        initialEnd(source, now).toEpochMilli(),
                        0,
                        "collecting",
                        0,
                    ),
                )
            }
        }
        val checkpoint = data.s.query(
            "SELECT mode,token,page,start_ms,end_ms FROM collector_checkpoint WHERE name=?",
            name,
        ).use { cursor ->
            check(cursor.moveToFirst())
            Checkpoint(
                mode = cursor.getString(0),
                token = cursor.getString(1),
                page = if (cursor.isNull(2)) null else cursor.getString(2),
                start = cursor.getLong(3),
                end = cursor.getLong(4),
            )
        }
        // Window reads resume from the saved page cursor, while change reads start from the saved
        // token. SLEEP changes that are still valid are reconciled before being applied.
        val page = when (checkpoint.mode) {
            "initial" -> port.read(
                kind = source,
                start = Instant.ofEpochMilli(checkpoint.start),
                end = Instant.ofEpochMilli(checkpoint.end),
                page = checkpoint.page,
            )
            else -> {
                val changes = port.changes(source, checkpoint.token)
                if (source == "SLEEP" && !changes.expired) {
                    changes.reconcileSleepChanges(port, data.s, floor, now)
                } else {
                    changes
                }
            }
        }
        // The page is counted before the permission re-check, so a read followed by revocation
        // still uses budget.
        countPage()
        if (!port.permitted(source)) {
            throw SecurityException()
        }
        // Deletions since the old token cannot be known, so the gap from the last window end to
        // now is logged. The kind then restarts a window read with a fresh token and 'reconciling'
        // status.
        if (page.expired) {
            val token = port.token(source)
            data.s.transaction {
                data.s.insert(
                    "collector_coverage",
                    "source,start_ms,end_ms,state,reason",
                    listOf(name, checkpoint.end, now.toEpochMilli(), "gap", "expired_token_deletions_unknown"),
                )
                data.s.exec(
                    "UPDATE collector_checkpoint SET mode='initial',token=?,page=NULL,start_ms=?,end_ms=?,status='reconciling' WHERE name=?",
                    token,
                    initialStart(now, floor),
                    initialEnd(source, now).toEpochMilli(),
                    name,
                )
            }
            // This counts as no progress only when the row was already in initial mode and the
            // fresh token equals the old one.
            advanced[source] = !(checkpoint.mode == "initial" && checkpoint.token == token)
            return
        }
        val more = page.more
        data.s.transaction {
            page.applyTo(data, source, floor)
            if (failBeforeCheckpoint) {
                failBeforeCheckpoint = false
                error("intentional_collector_rollback")
            }
            // The watermark stays 0 while pages remain, keeping the kind at the front. On the last
            // page it switches to changes, stamps now and records the window as read.
            if (checkpoint.mode == "initial") {
                data.s.exec(
                    "UPDATE collector_checkpoint SET page=?,mode=?,watermark=?,status='collecting' WHERE name=?",
                    page.next,
                    if (more) "initial" else "changes",
                    if (more) 0L else now.toEpochMilli(),
                    name,
                )
                if (!more) {
                    data.s.insert(
                        "collector_coverage",
                        "source,start_ms,end_ms,state,reason",
                        listOf(
                            name,
                            checkpoint.start,
                            checkpoint.end,
                            "read",
                            "bounded_available_history_no_absence_deletes",
                        ),
                    )
                }
            } else {
                // A change page must carry a next token. Status becomes 'local' once no more
                // changes are pending.
                data.s.exec(
                    "UPDATE collector_checkpoint SET token=?,watermark=?,status=? WHERE name=?",
                    checkNotNull(page.next),
                    now.toEpochMilli(),
                    if (more) "collecting" else "local",
                    name,
                )
            }
        }
        // A page that returns the same cursor or token it was given counts as not advancing.
        val advancedCheckpoint = if (more) {
            if (checkpoint.mode == "initial") {
                page.next != checkpoint.page
            } else {
                page.next != checkpoint.token
            }
        } else {
            true
        }
        advanced[source] = advancedCheckpoint
    }

    /**
     * Returns true as soon as a permitted kind lacks a caught-up changes checkpoint, including
     * when it has no row. It returns false when no permitted kind is behind.
     */
    private suspend fun pending(): Boolean {
        for (source in sourceHealthTypes.keys) {
            if (!port.permitted(source)) {
                continue
            }
            val local = data.s.scalar(
                "SELECT count(*) FROM collector_checkpoint WHERE name=? AND mode='changes' AND status='local'",
                checkpointPrefix + source,
            )
            if (local == 0L) {
                return true
            }
        }
        return false
    }

    /**
     * floorDiv rounds down, e.g. 1,700,000,000,123,456,789 ns gives 1,700,000,000,123 ms. With a
     * null floor the start is 30 days (2,592,000 s) before now.
     */
    private fun initialStart(now: Instant, floor: Long?): Long =
        floor?.let { Math.floorDiv(it, 1_000_000L) }
            ?: now.minusSeconds(30L * 86_400L).toEpochMilli()

    private data class Checkpoint(
        val mode: String,
        val token: String,
        val page: String?,
        val start: Long,
        val end: Long,
    )
}
