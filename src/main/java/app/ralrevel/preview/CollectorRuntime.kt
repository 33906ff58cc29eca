/*
 * Runs collection passes that read health and phone-usage sources into the local store, and
 * publishes a Russian status text through a state flow. Both collect and ForegroundCollection go
 * through collectPass. collectPass takes the shared mutex on IO, checks admission, then reads
 * health and then usage through collectSource, which turns each source's failure into a fallback
 * value. After the reads it counts outbox, gap and held rows to choose the status. refreshSleep
 * takes the same mutex, so it never overlaps a pass. schedule and enqueue register the WorkManager
 * jobs that run PreviewCollectorWorker.
 */
package app.ralrevel.preview

import android.database.Cursor
import androidx.lifecycle.Lifecycle
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * UNION drops duplicate reasons across the three tables, and a trailing LIMIT on a compound SELECT
 * caps the whole union at 20 rows. Any reason code not listed falls into the generic
 * late-correction message.
 */
internal fun collectorIssues(s: NativeStore): List<String> {
    val scoped = s.query(
        "SELECT DISTINCT reason FROM pending_correction " +
            "UNION SELECT DISTINCT reason FROM collector_coverage WHERE state='gap' " +
            "UNION SELECT DISTINCT reason FROM source_issue LIMIT 20"
    ).use { found: Cursor ->
        buildList {
            while (found.moveToNext()) {
                // Several codes share one message, so the list can repeat a text. For example,
                // stored reasons ambiguous_delete and ambiguous_identity both add the same
                // ambiguous-ID sentence.
                add(
                    when (found.getString(0)) {
                        "ambiguous_delete", "ambiguous_identity", "unrecognised_identity_collision" ->
                            "ID источника неоднозначен: страница не подтверждена, чужие авторские связи не присвоены."
                        "boot_changed_unknown_tail" ->
                            "После перезагрузки есть непроверенный промежуток; время простоя не добавлено."
                        "replacement_boundary_unknown" ->
                            "После замены дневника, пока система не сообщила, какое приложение было открыто, время приложений неизвестно. Это пробел, а не нулевое использование."
                        "return_boundary_unknown" ->
                            "После возврата аккаунта, пока система не сообщила, какое приложение было открыто, время приложений неизвестно. Это пробел, а не нулевое использование."
                        "expired_token_deletions_unknown" ->
                            "Истёк token здоровья: доступные записи перечитаны; прежние удаления не подтверждены."
                        "no_signals_history_unknown" ->
                            "За часть периода система не вернула сигналы. Это пробел в покрытии, а не нулевое использование."
                        "return_calendar_foreign_identity" ->
                            "Событие календаря совпало по идентификатору с событием прежнего телефона из восстановленной истории; оно не перезаписано."
                        else ->
                            "Поздняя поправка требует сверки сеанса. Сохранённые итоги остаются доступными."
                    }
                )
            }
        }
    }
    // The health-history text is appended after the capped list, so the result can exceed 20
    // entries.
    return HealthHistory.unconfirmed(s)?.let { scoped + HealthHistory.text(it) } ?: scoped
}

/**
 * The optional ports and the background check let callers inject sources; when they are null, the
 * Android sources built below are used.
 */
class CollectorRuntime(
    private val graph: PreviewGraph,
    healthPort: HealthSourcePort? = null,
    usagePort: UsageSourcePort? = null,
    healthBackground: (suspend () -> Boolean)? = null,
) {
    private val context = graph.context
    private val mutex = Mutex()
    /**
     * Unlike the per-call `failed` set, this set outlives a pass. A source stays listed in the
     * "Ошибка сбора" status prefix until a later read of it passes its clearedBy test.
     */
    private val sourceFailures = mutableSetOf<CollectorSource>()

    // EN: Collector store built from the bundled metrics.json asset.
    // RU: Хранилище сборщика, построенное из встроенного metrics.json.
    internal val data by lazy {
        // The asset is read and parsed on first access only. The parsed object becomes
        // CollectorStore.registry, which maps metric names to objects carrying an integer code.
        CollectorStore(graph.store, JSONObject(context.assets.open("metrics.json").bufferedReader().use { it.readText() }))
    }
    val health = AndroidHealthSource(context)
    val usage = AndroidUsageSource(context)
    /**
     * Both ports, injected or default, are wrapped with the admission read gate, so every read
     * goes through graph.admission.reads.
     */
    private val healthSource: HealthSourcePort = AdmittedHealthSource(healthPort ?: health, graph.admission.reads)
    private val usageSource: UsageSourcePort = AdmittedUsageSource(usagePort ?: usage, graph.admission.reads)
    /**
     * The default asks the Android health source even when a custom healthPort was injected.
     */
    private val background: suspend () -> Boolean = healthBackground ?: suspend { health.backgroundAllowed() }
    private val errorJournal = CrashJournal(context)
    val status = MutableStateFlow("Сбор ещё не подключён")
    /**
     * ForegroundCollection gets a loader for health positions that runs on IO, plus the same
     * collectPass used by collect.
     */
    internal val foreground = ForegroundCollection(
        { withContext(Dispatchers.IO) { HealthCollection.positions(graph.store) } },
        ::collectPass,
    )

    /**
     * Without a lifecycle (the worker path), a stalled cursor or a source failure throws
     * IOException so the caller can retry. With a lifecycle, both cases just return pass.more. An
     * advanced map like {X→false} counts as a stall.
     */
    suspend fun collect(lifecycle: Lifecycle? = null): Boolean {
        val failures = mutableSetOf<CollectorSource>()
        val pass = collectPass(lifecycle, failures)
        if (
            lifecycle == null &&
            pass.advanced.any { (_, advanced) -> !advanced }
        ) {
            if (failures.isEmpty()) {
                // The status is only overwritten when no source failed, so a failure message set
                // by collectPass stays visible.
                status.value = "Сбор отложен: источник повторяет прежнюю страницу"
            }
            throw IOException("health_source_cursor_stalled")
        }
        // A failure with more=true still returns true rather than throwing, leaving the next pass
        // to continue.
        if (lifecycle == null && failures.isNotEmpty() && !pass.more) throw IOException("collector_source_retry")
        return pass.more
    }
    /**
     * KEEP leaves an existing periodic job untouched. 15 minutes is WorkManager's minimum periodic
     * interval. A one-off run is then queued so collection starts without waiting for the period.
     */
    fun schedule() {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "diary-preview-collect-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PreviewCollectorWorker>(15, TimeUnit.MINUTES).build(),
        )
        enqueue()
    }

    /**
     * APPEND_OR_REPLACE chains the new run after a pending one, or replaces a chain that failed or
     * was cancelled. Retries back off exponentially from 30 seconds.
     */
    fun enqueue(): Operation = WorkManager.getInstance(context).enqueueUniqueWork(
        "diary-preview-collect",
        ExistingWorkPolicy.APPEND_OR_REPLACE,
        OneTimeWorkRequestBuilder<PreviewCollectorWorker>()
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build(),
    )

    suspend fun refreshSleep(from: Instant, to: Instant, lifecycle: Lifecycle?) = withContext(Dispatchers.IO) {
        mutex.withLock {
            graph.admission.pass {
                var count = 0
                val source = lifecycle?.let { ForegroundHealthSource(healthSource, it) } ?: healthSource
                val floor = UsageBoundary.healthFloorNanos(graph.store)
                // The floor is nanoseconds since the epoch and raises the start. For example,
                // from=10:00 with a floor at 12:00 reads from 12:00. When the floor is at or past
                // `to`, nothing is read and 0 is returned.
                val effectiveFrom = floor?.let { maxOf(from, java.time.Instant.ofEpochSecond(0, it)) } ?: from
                if (effectiveFrom < to) {
                    var pageCursor: String? = null
                    val seenCursors = mutableSetOf<String>()
                    do {
                        // Permission is checked before and after each read, so a revoke during the
                        // read discards that page instead of storing it.
                        if (!source.permitted("SLEEP")) throw SecurityException()
                        val page = source.read("SLEEP", effectiveFrom, to, pageCursor)
                        if (!source.permitted("SLEEP")) throw SecurityException()
                        // Each page commits in its own transaction, so pages already applied stay
                        // stored if a later page throws.
                        graph.store.transaction { page.applyTo(data, "SLEEP", floor) }
                        // Only core edits inside the floor are counted, and a non-zero count alone
                        // triggers graph.enqueue.
                        count += page.edits.count { edit ->
                            edit is HealthEdit.Core && HealthFloor.covered(edit.body, floor)
                        }
                        pageCursor = page.next
                        // The first null cursor is never recorded. A cursor seen twice means the
                        // source is looping, so the loop stops with an exception instead of
                        // reading forever.
                        if (pageCursor != null && !seenCursors.add(pageCursor)) {
                            throw IllegalStateException("health_source_cursor_stalled")
                        }
                    } while (pageCursor != null)
                    if (count > 0) graph.enqueue()
                }
                count
            }
        }
    }
    /**
     * Both outboxes re-arm retired items inside one transaction before the sync work is queued.
     */
    suspend fun retryRetired(): Operation? = withContext(Dispatchers.IO) {
        graph.store.transaction {
            CollectorOutbox(graph.store, data.registry).retryRetired()
            SourceOutbox(graph.store).retryRetired()
        }
        graph.enqueue()
    }

    suspend fun issues(): List<String> = withContext(Dispatchers.IO) {
        collectorIssues(graph.store)
    }

    /**
     * Cancellation, CollectionNotAdmitted and ReplacementHold are rethrown so they abort the whole
     * pass. Any other exception marks the source failed for this pass and across passes, is
     * journaled under the source's stage, and yields the fallback.
     */
    private suspend fun <T> collectSource(
        source: CollectorSource,
        failed: MutableSet<CollectorSource>,
        fallback: T,
        clearedBy: (T) -> Boolean = { true },
        read: suspend () -> T,
    ): T {
        /**
         * EN: A source that already failed during this pass is skipped.
         * RU: Источник, уже давший ошибку в этом pass, пропускается.
         */
        if (failed.contains(source)) return fallback
        val value = try {
            read()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (not: CollectionNotAdmitted) {
            throw not
        } catch (hold: ReplacementHold) {
            throw hold
        } catch (failure: Exception) {
            failed += source
            sourceFailures += source
            errorJournal.record(source.stage, failure)
            return fallback
        }
        // This second guard covers only clearedBy. If clearedBy throws, the source is treated as
        // failed just as if the read had thrown.
        return try {
            if (clearedBy(value)) sourceFailures -= source
            value
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (not: CollectionNotAdmitted) {
            throw not
        } catch (hold: ReplacementHold) {
            throw hold
        } catch (failure: Exception) {
            failed += source
            sourceFailures += source
            errorJournal.record(source.stage, failure)
            fallback
        }
    }

    // One foreground pass runs on IO while holding the collector mutex.
    private suspend fun collectPass(
        lifecycle: Lifecycle?,
        failed: MutableSet<CollectorSource>,
    ): ForegroundPass = withContext(Dispatchers.IO) {
        mutex.withLock {
            // An empty advanced map means collect never sees a stall, and more=false means it
            // returns false.
            val fallback = ForegroundPass(more = false, advanced = emptyMap())
            // When admission is refused up front, only the status changes and no source is read.
            val reason = graph.admission.reason()
            if (reason != null) {
                status.value = graph.admission.message(reason)
                return@withLock fallback
            }
            try {
                graph.admission.pass {
                    // In the background, a health read clears an earlier failure only if it
                    // reports at least one advanced entry. In the foreground, any successful read
                    // clears it.
                    val health = collectSource(
                        source = CollectorSource.HEALTH,
                        failed = failed,
                        fallback = fallback,
                        clearedBy = { pass -> lifecycle != null || pass.advanced.isNotEmpty() },
                    ) { HealthCollection(data, healthSource, background).run(lifecycle) }
                    // Usage falls back to false, so a failed usage read never asks for another
                    // pass.
                    val usage = collectSource(
                        source = CollectorSource.PHONE,
                        failed = failed,
                        fallback = false,
                    ) { UsageCollector(data, usageSource).run() }
                    val pending = graph.store.scalar("SELECT count(*) FROM collector_item WHERE status<>'synced'") +
                        graph.store.scalar("SELECT count(*) FROM source_pending WHERE status<>'synced'")
                    val completeness = graph.store.scalar("SELECT count(*) FROM source_issue") +
                        graph.store.scalar("SELECT count(*) FROM collector_coverage WHERE state='gap'") +
                        graph.store.scalar("SELECT count(*) FROM pending_correction")
                    val blocked = graph.store.scalar("SELECT count(*) FROM collector_checkpoint WHERE status LIKE '%backpressure'")
                    val held = graph.store.scalar("SELECT count(*) FROM collector_item WHERE status IN ('retired','conflict')") +
                        graph.store.scalar("SELECT count(*) FROM source_pending WHERE status IN ('retired','conflict')")
                    // The first matching branch wins. For example, blocked=0, held=2 and
                    // completeness=3 shows "Требуют проверки: 2…" and hides the gaps. The access
                    // prompt appears only when usage neither failed nor is allowed.
                    val localResult = when {
                        blocked > 0 -> "Сбор приостановлен: локальный буфер заполнен"
                        held > 0 -> "Требуют проверки: $held · остальные изменения сохранены локально"
                        completeness > 0 -> "Сохранено локально: $pending · есть пробелы или поправки: $completeness"
                        failed.contains(CollectorSource.PHONE) || usageSource.allowed() ->
                            "Сохранено локально: $pending · отправка при подключении"
                        else -> "Статистика приложений: требуется доступ · локальных изменений: $pending"
                    }
                    // The prefix lists every source still in sourceFailures, for example "Ошибка
                    // сбора: Health Connect. Сохранено локально: 4 · отправка при подключении".
                    status.value = if (sourceFailures.isNotEmpty()) {
                        "Ошибка сбора: ${sourceFailures.joinToString { it.label }}. $localResult"
                    } else {
                        localResult
                    }
                    if (pending > 0) graph.enqueue()
                    ForegroundPass(
                        more = health.more || usage,
                        advanced = health.advanced,
                    )
                }
            } catch (failure: CollectionNotAdmitted) {
                status.value = graph.admission.message(failure.reason)
                fallback
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                errorJournal.record("collector_pass", failure)
                status.value = "Сбор прерван · данные и checkpoint сохранены"
                throw failure
            }
        }
    }
}
