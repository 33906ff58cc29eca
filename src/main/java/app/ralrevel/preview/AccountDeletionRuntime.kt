package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The single entry point for account deletion. Start, retry, check
 * and cancel run in the background, start/retry/check one at a time
 * through a single lane, and a pending request is polled by one
 * coroutine.
 */
class AccountDeletionRuntime(private val g: PreviewGraph) {

    val engine = AccountDeletionEngine(
        LinkDeletionPort(g.link, g.databaseName) { g.replicaHydrated },
        LinkDeletionHttp(g.link),
    )

    /** Bumped on every state change. */
    val changes = MutableStateFlow(0L)

    /** Error code of the most recent failed operation, if any. */
    val outcome = MutableStateFlow<String?>(null)

    /** Set on threads running inside this runtime's own coroutines. */
    private val own = ThreadLocal<Boolean>()
    private val root: CompletableJob = SupervisorJob()
    private val scope = CoroutineScope(root + Dispatchers.IO + own.asContextElement(true))
    private val gate = Any()
    private var shut = false

    /** The lane: non-null means a deletion operation is in flight. */
    private val busy = AtomicReference<String?>(null)
    private val poller = AtomicReference<Job?>(null)
    @Volatile
    private var lastClass: String? = "unknown"

    init {
        engine.onChange = { record -> after(record) }
    }

    /** The operation currently holding the lane. */
    val running: String?
        get() = busy.get()

    fun record() = engine.record()

    /** The refusal reason for starting a deletion, or null when allowed. */
    fun entry(): String? =
        DeletionEntry.check(g, own = false)

    fun facts(): DeletionFacts = DeletionFacts.of(g)

    /** Precondition check handed to the engine; `own` selects the stricter entry check. */
    private fun precheck(own: Boolean): String? =
        if (own) {
            DeletionEntry.check(g, own = true)
        } else {
            DeletionEntry.locked(g)
        }

    /**
     * Takes the lane atomically and runs [block] in the background;
     * does nothing when the lane is taken or the runtime is shut down.
     */
    private fun launch(kind: String, block: () -> Unit) {
        synchronized(gate) {
            // The shutdown check and taking the lane happen under one lock, so a second caller or
            // a concurrent shutdown sees a consistent state.
            if (shut || !busy.compareAndSet(null, kind)) return
            outcome.value = null
            changes.value++
            scope.launch {
                try {
                    block()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a shutdown is never reported as an operation
                    // error.
                    throw e
                } catch (e: Exception) {
                    outcome.value = DeletionRules.code(e)
                } finally {
                    // The lane is cleared before resume, so a poller started next can run checks
                    // straight away.
                    busy.set(null)
                    changes.value++
                    resume()
                }
            }
        }
    }

    fun start(
        copy: String,
        shown: String?,
    ) = launch("start") {
        // Re-checked inside the lane because conditions may have changed since the caller's entry
        // check.
        DeletionEntry.check(g, own = false)?.let {
            throw DeletionRefused(it)
        }
        engine.start(copy, shown, ::precheck)
    }

    fun retry() = launch("retry") {
        engine.retry(::precheck)
    }

    fun check() = launch("check") {
        engine.check(manual = true)
    }

    /**
     * Cancel never takes the lane, so it can run while another operation holds it.
     */
    fun cancel() {
        synchronized(gate) {
            if (shut) return
            changes.value++
            scope.launch {
                try {
                    engine.cancel()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    outcome.value = DeletionRules.code(e)
                } finally {
                    changes.value++
                    resume()
                }
            }
        }
    }

    /**
     * Cancels every coroutine the runtime owns and blocks the caller's
     * thread until they have finished, for at most [timeoutMs]; throws
     * if they have not finished by then.
     */
    @Throws(InterruptedException::class)
    fun shutdown(timeoutMs: Long = 30_000) {
        // Joining the coroutine tree from inside it would deadlock.
        check(own.get() != true) { "deletion_runtime_shutdown_inside" }
        // Set under the gate before cancelling, so no launch, cancel or resume can add a child to
        // the tree after the cancel.
        synchronized(gate) { shut = true }
        root.cancel()
        // A timeout yields null, which counts as not drained, so shutdown throws rather than
        // returning while children still run.
        val drained = runBlocking { withTimeoutOrNull(timeoutMs) { root.join(); true } } ?: false
        check(drained) { "deletion_runtime_busy" }
        engine.onChange = null
    }

    internal val shuttingDown: Boolean
        get() = synchronized(gate) { shut }

    internal val stopped: Boolean
        get() = root.isCompleted

    fun resume() {
        val record = runCatching { engine.record() }.getOrNull() ?: return
        if (!DeletionRules.autoEligible(record)) return
        synchronized(gate) {
            if (shut) return
            val existing = poller.get()
            if (existing != null && existing.isActive) return
            // Started lazily so that a job losing the compare-and-set is cancelled without ever
            // running; at most one poller is active.
            val created = scope.launch(start = CoroutineStart.LAZY) { poll() }
            if (poller.compareAndSet(existing, created)) {
                created.start()
            } else {
                created.cancel()
            }
        }
    }

    private suspend fun poll() {
        while (true) {
            val record = runCatching { engine.record() }.getOrNull() ?: return
            if (!DeletionRules.autoEligible(record)) return
            val due = runCatching { Instant.parse(record.nextCheckAt) }.getOrNull()
            // A missing or unparseable due time means checking at once; a due time 90 seconds
            // ahead waits 90 seconds, capped at MAX_WAIT.
            val wait = due?.let { Duration.between(Instant.now(), it) } ?: Duration.ZERO
            if (!wait.isNegative && !wait.isZero) {
                delay(minOf(wait, DeletionRules.MAX_WAIT).toMillis())
            }
            // Re-read after the wait, since a manual operation may have taken the lane meanwhile.
            if (busy.get() != null) {
                // A manual operation holds the lane; yield rather
                // than race it.
                delay(1_000)
                continue
            }
            currentCoroutineContext().ensureActive()
            // A failed check backs off for a minute, then the loop re-reads the record.
            runCatching { engine.check(false) }
                .onFailure { delay(60_000) }
        }
    }

    private fun after(r: DeletionRecord?) {
        changes.value++
        val now = r?.holdClass
        // Starts as "unknown", so the first change triggers admission unless holdClass equals that
        // string.
        val before = lastClass
        lastClass = now
        // Admission changes only when the hold class transitions.
        if (before != now) {
            // Each call is guarded separately so one failing never skips the other or reaches the
            // engine.
            runCatching { g.admissionChanged() }
            runCatching { g.enqueue() }
        }
    }
}
