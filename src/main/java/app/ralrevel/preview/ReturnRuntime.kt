/*
 * Runs operations on the Return account link one at a time on a background coroutine scope, and
 * gives the engine a port object that reaches the link, the hold, staging and the display cache.
 * launch admits a single named action under a lock and runs recovery once before the first block.
 * It stores the result or failure code in outcome and bumps changes so observers refresh. Staging
 * and the link-status reader are created lazily, and shutdown closes them only if they were
 * created. Shutdown must run outside the scope: it refuses new launches, waits for running work,
 * drains link status, then closes staging.
 */
package app.ralrevel.preview

import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 Owns every live operation on this instance's Return account link. One coroutine domain serialises
 overlapping calls locally, recovers once, and closes Return's staging on shutdown.
 */
class ReturnRuntime(private val g: PreviewGraph) {
    /**
     * Set to true on every thread running in scope through the context element, so shutdown can
     * detect that it was called from inside.
     */
    private val own = ThreadLocal<Boolean>()
    /**
     * A supervisor job keeps one failed action from cancelling the others; shutdown completes it
     * and then joins it.
     */
    private val runtimeJob = SupervisorJob()
    private val scope = CoroutineScope(
        runtimeJob + Dispatchers.IO + own.asContextElement(value = true))
    /**
     * gate guards shut and the admission step in launch; action holds the name of the running
     * action and is null when nothing runs.
     */
    private val gate = Any(); private val action = AtomicReference<String?>(null)
    private val recovered = AtomicBoolean(false)
    @Volatile var kind: String? = null
        private set
    private var shut = false
    /**
     * changes is a counter bumped when each action starts and ends, and by port.changed; outcome
     * holds the last result, "kind:cancelled" or "failed:code".
     */
    val changes = MutableStateFlow(0L); val outcome = MutableStateFlow<String?>(null)
    /**
     * displayStorage only matters if it is set before display is first read, because the lazy
     * value captures it once; beforeProgressRead runs inside the read's try, so an exception it
     * throws is treated as a failed read.
     */
    @Volatile internal var displayStorage: LinkStorage? = null; @Volatile internal var beforeProgressRead: (() -> Unit)? = null
    val root get() = File(g.context.noBackupFilesDir, "return")
    val display: GoogleDisplayCache by lazy { displayStorage?.let { GoogleDisplayCache(g.context, it) } ?: GoogleDisplayCache(g.context) }
    private val linkStatusReader = lazy { GoogleLinkStatusReader(g, this) }
    val linkStatus get() = linkStatusReader.value
    private val stagingOwner = lazy { ReturnStaging(g.context, { g.registry }, g.link, root, g.seams.space, { b ->
        PreviewTransport(ReturnStagingTokens(g.link, b.op, b.descriptor!!.target!!.userId, b.source.installationId), g.seams.stagingBase)
    }) }; private val staging: ReturnStaging get() = stagingOwner.value
    private val progressState = MutableStateFlow<ReturnProgress?>(null); val progress: StateFlow<ReturnProgress?> = progressState
    /**
     * The op, database and last generation seen, which form the baseline for restart detection.
     */
    @Volatile private var observed: Triple<String, String, Int>? = null
    /**
     * A failed read or null facts publishes unknown progress; cancellation does the same and is
     * then rethrown.
     */
    private fun observe(b: ReturnBarrier) {
        val facts = try { beforeProgressRead?.invoke(); staging.progress(b) }
        catch (e: CancellationException) { progressState.value = ReturnProgress.unknown(b); throw e }
        catch (e: Exception) { progressState.value = ReturnProgress.unknown(b); return }
        if (facts == null) { progressState.value = ReturnProgress.unknown(b); return }
        val generation = facts.generation
        val seen = observed?.takeIf { it.first == b.op && it.second == b.newDb }
        // A restart is a generation beyond the last one seen for this op and database, or the same one already shown as restarted.
        val newer = generation != null && seen != null && (generation > seen.third || generation == seen.third &&
                progressState.value?.takeIf { it.op == b.op && it.db == b.newDb }?.let { it.generation == generation && it.restarted } == true)
        // Only a non-null generation moves the baseline, so a read without one keeps the previous
        // generation.
        if (generation != null) observed = Triple(b.op, b.newDb, generation)
        progressState.value = ReturnProgress(b.op, b.newDb, generation, facts.snapshot,
            ReturnProgress.stageOf(facts.state), facts.pages, facts.files, newer)
    }
    private val port = object : ReturnPort {
        override fun barrier() = g.link.returnBarrier()
        override fun context() = this@ReturnRuntime.context()
        override fun entry() = ReturnEntry.problem(g)
        override fun connect() = g.link.connect()
        override fun begin(shown: ReturnContext, op: String, audience: String) =
            g.link.beginReturn(shown, op, audience, this@ReturnRuntime::context,
                { ReturnEntry.problem(g) }, this@ReturnRuntime::keptCounts)
        override fun canIsolate(): Boolean = g.link.canIsolateReturn
        override fun localOccupied(shown: ReturnContext): Boolean =
            g.link.localOccupied(g.store, g.settingsDrafts.exists(), shown)
        override fun beginIsolated(shown: ReturnContext, op: String, audience: String, freshCandidate: Boolean) =
            g.link.beginIsolatedReturn(shown, op, audience, freshCandidate, this@ReturnRuntime::context,
                { ReturnEntry.problem(g) }, this@ReturnRuntime::keptCounts)
        override fun advance(op: String, next: (ReturnBarrier) -> ReturnBarrier): ReturnBarrier {
            // Refresh the hold before the transition; the admission check inside the lock uses the refreshed state.
            val current = g.link.returnBarrier()
            // This first check can throw ReplacementHold before the link is touched; the lambda
            // checks again without a refresh, against the barrier actually held inside the lock.
            if (current != null) { val p = purposeOf(current, next(current)); if (p != null) fence(p) }
            return g.link.advanceReturn(op) { old ->
                val b = next(old); val p = purposeOf(old, b); if (p != null) admitted(p); b
            }
        }
        // Every raw call refreshes the hold and must be admitted for "return".
        override fun call(op: String, route: String, body: ByteArray?): RawAnswer { fence("return"); return g.link.returnCall(op, route, body) }
        override fun settlePost(op: String, answer: RawAnswer?, failure: String?) = g.link.settlePost(op, answer, failure)
        override fun settleObservation(op: String, route: String, answer: RawAnswer?, failure: String?) =
            g.link.settleObservation(op, route, answer, failure)
        override fun release(op: String, proof: String) { g.link.releaseReturn(op, proof) }
        override fun releasePrepared(op: String, dropCandidate: Boolean) = g.link.releaseReturn(op, "local_prepared", dropCandidate)
        override fun reconcileKey() { g.link.reconcileReturnKey() }
        override fun availability(): RawAnswer = g.link.publicCall("/v1/public/google-sign-in")
        override fun identityCall(owner: String, installation: String, method: String, path: String, body: ByteArray?) = g.link.identityCall(owner, installation, method, path, body)
        override fun hydrate(b: ReturnBarrier, progress: (String) -> Unit): ReplaceHydration {
            fence("staging")
            // Progress is observed after every step, including a failed one.
            val hydration = try { staging.step(b, progress) }
            catch (e: Throwable) {
                // If observing also fails, that failure is attached as suppressed so the step's
                // own exception is the one thrown.
                try { observe(b) } catch (e1: Throwable) { e.addSuppressed(e1) }
                throw e
            }
            observe(b); return hydration
        }
        // Staging is closed before the next activation order for the new database and files is
        // written to the pointer file.
        override fun point(b: ReturnBarrier) { fence("staging"); val target = b.descriptor!!.target!!; staging.close()
            ReplicaPointers.write(ReplicaPointers.file(g.context.noBackupFilesDir),
                ActivationOrder.next(g.link.activationStrict(), b.newDb, b.newFiles,
                    target.generation, target.userId)) }
        override fun display(owner: String, name: String?) { display.write(owner, name) }
        override fun changed() { changes.value += 1 }; override fun now(): Instant = Instant.now()
    }
    /**
     * The first count covers rows in overlay, intent, author, source and collector tables that are
     * not yet settled; the second counts boundary drafts and memory notes plus one if a settings
     * draft exists, so 2 drafts, 1 note and a settings draft give 4.
     */
    internal fun keptCounts(): Pair<Long, Long> {
        val reversible = g.store.scalar("SELECT (SELECT count(*) FROM overlay WHERE status IN ('pending','conflict','retired'))+(SELECT count(*) FROM personal_intent WHERE status NOT IN ('accepted','done','superseded'))+(SELECT count(*) FROM author_pending WHERE status NOT IN ('accepted','synced'))+(SELECT count(*) FROM author_comment WHERE status NOT IN ('accepted','synced'))+(SELECT count(*) FROM author_file WHERE status NOT IN ('accepted','synced'))+(SELECT count(*) FROM source_pending WHERE status NOT IN ('accepted','synced'))+(SELECT count(*) FROM collector_item WHERE status NOT IN ('accepted','synced'))")
        val local = g.store.scalar("SELECT (SELECT count(*) FROM boundary_draft)+(SELECT count(*) FROM draft_memory_note)") + (if (g.settingsDrafts.exists()) 1L else 0L)
        return reversible to local
    }
    /**
     * prepared to sent is tested first and needs "return"; any other phase change into an adopted
     * phase needs "staging"; an unchanged phase needs no check.
     */
    private fun purposeOf(old: ReturnBarrier, next: ReturnBarrier): String? = when {
        old.phase == "prepared" && next.phase == "sent" -> "return"
        old.phase != next.phase && next.phase in ReturnBarrier.ADOPTED -> "staging"
        else -> null
    }
    /**
     * This does not refresh the hold; the thrown reason prefers the return block, then the general
     * reason, then "replacement_hold".
     */
    private fun admitted(purpose: String) {
        if (g.hold.admits(purpose)) return
        throw ReplacementHold(g.hold.returnBlock() ?: g.hold.reason() ?: "replacement_hold")
    }
    private fun fence(purpose: String) {
        g.hold.refresh()
        admitted(purpose)
    }
    val engine = ReturnEngine(port)
    val activation = ReturnActivation(g, root)
    /**
     * An unreadable link gives null; an empty string or the text "null" in an identity field is
     * treated as absent.
     */
    fun context(): ReturnContext? = try { val identity = g.link.identity
        ReturnContext(g.link.mode, identity?.optString("userId")?.takeUnless { it.isEmpty() || it == "null" }, identity?.optString("writer")?.takeUnless { it.isEmpty() || it == "null" },
            identity?.optString("installationId")?.takeUnless { it.isEmpty() || it == "null" }, identity?.optString("deviceId")?.takeUnless { it.isEmpty() || it == "null" },
            "https://api.service.example/", g.databaseName, g.filesName, datasetScope(g.store)) } catch (e: LinkUnreadable) { null }
    val busy get() = action.get() != null
    private fun recoverOnce() {
        // Recovery runs once per runtime; its failure is ignored.
        if (recovered.compareAndSet(false, true)) try { engine.recover() } catch (e: Throwable) { }
    }

    /**
     * Returns false if shutdown has begun or another action holds the slot; otherwise it publishes
     * kind, bumps changes, launches and returns true.
     */
    fun launch(kind: String, block: suspend () -> String): Boolean = synchronized(gate) {
        if (shut || !action.compareAndSet(null, kind)) return false
        this.kind = kind; changes.value += 1
        scope.launch {
            // Exceptions become a failure code, but an Error is not caught; the finally block
            // still frees the slot, refreshes the hold and bumps changes.
            try { recoverOnce(); outcome.value = block() }
            catch (e: CancellationException) { outcome.value = "$kind:cancelled" }
            catch (error: Exception) { outcome.value = "failed:${ReturnEngine.code(error)}" }
            finally { this@ReturnRuntime.kind = null; action.set(null); g.hold.refresh(); changes.value += 1 }
        }; true
    }
    /** Must never be called from the Return coroutine domain. Closes link-status admission, waits up to
     * [timeoutMs] for running operations, then closes staging; throws if anything is still busy. */
    @Throws(InterruptedException::class)
    fun shutdown(timeoutMs: Long = 30_000) {
        check(own.get() != true) { "return_runtime_shutdown_inside" }
        // From here on, launch returns false for every new action.
        synchronized(gate) { shut = true }
        if (linkStatusReader.isInitialized()) linkStatusReader.value.closeAdmission()
        runtimeJob.complete()
        // The timeout applies to the join and again to the link-status drain, so shutdown can wait
        // up to twice timeoutMs.
        val finished = runBlocking { withTimeoutOrNull(timeoutMs) { runtimeJob.join(); true } == true }
        if (!finished) error("return_runtime_busy")
        if (linkStatusReader.isInitialized() && !linkStatusReader.value.drain(timeoutMs)) error("link_status_busy")
        if (stagingOwner.isInitialized()) staging.close()
    }
    internal val stagingCreated: Boolean get() = stagingOwner.isInitialized()
    internal val stagingOpen: String? get() = if (stagingOwner.isInitialized()) staging.opened else null
    internal val shuttingDown: Boolean get() = synchronized(gate) { shut }
    /**
     * idle means no child is running, while stopped means the job itself has completed, which
     * happens only after shutdown.
     */
    internal val idle: Boolean get() = runtimeJob.children.all { it.isCompleted }
    internal val stopped: Boolean get() = runtimeJob.isCompleted
    /**
     * startup and activate report "none" when no activation was due.
     */
    fun startup() = launch("startup") { activation.activateIfDue() ?: "none" }
    fun start(shown: ReturnContext, audience: String, credentials: GoogleCredentials) =
        launch("start") { engine.start(shown, audience, credentials) }
    fun check() = launch("check") { engine.check() }
    fun cancel() = launch("cancel") { engine.cancel() }
    fun proceed() = launch("proceed") { engine.proceed() }
    fun activate() = launch("activate") { activation.activateIfDue() ?: "none" }
    fun activationView(b: ReturnBarrier): ReturnActivationView.State? =
        ReturnActivationView.of(b, g.databaseName, g.filesName, activation.problem, busy)
    fun link(owner: String, installation: String, audience: String, credentials: GoogleCredentials) =
        linkAttempt(owner, installation, audience, credentials) != null
    /**
     * The attempt is finished as accepted only when the engine returns "linked", and it is
     * finished even after an exception or cancellation; if launch refuses, null is returned and
     * the attempt is never finished.
     */
    fun linkAttempt(owner: String, installation: String, audience: String, credentials: GoogleCredentials): LinkAttempt? {
        val attempt = LinkAttempt(owner, installation)
        return if (launch("link") {
                var accepted = false
                try { engine.link(owner, installation, audience, credentials).also { accepted = it == "linked" } }
                finally { attempt.finish(accepted) }
            }) attempt else null
    }
    /**
     * Hiding a receipt occupies the same single action slot as every other operation.
     */
    fun hide(op: String) = launch("hide") { g.link.hideReturnReceipt(op); "hidden" }
}
