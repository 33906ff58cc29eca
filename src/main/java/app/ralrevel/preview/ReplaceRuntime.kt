/*
 * Runs replacement actions one at a time on a background IO scope and publishes their state
 * through flows that observers collect. launch admits an action only when a compare-and-set claims
 * the empty slot with a fresh cancel flag. It turns thrown faults into "failed:..." outcome
 * strings, and its finally block frees the slot and bumps changes. The host object adapts
 * PreviewGraph's link, store, mutex and backup to the callbacks ReplaceEngine calls. The engine,
 * the activation and each reserve share the same paths, and every public action wraps one engine
 * call in launch under a kind label.
 */
package app.ralrevel.preview

import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class ReplaceRuntime(private val g: PreviewGraph) {
    /**
     * Counter bumped when an action starts, when it ends and on every engine change, so collectors
     * know to re-read state; only the fact that it changed matters, not its value.
     */
    val changes = MutableStateFlow(0L)
    val outcome = MutableStateFlow<String?>(null)
    val picked = MutableStateFlow<LinkedHashMap<String, Any?>?>(null)
    val base = MutableStateFlow<LinkedHashMap<String, Any?>?>(null)
    /**
     * Label of the running action, set before its coroutine starts and cleared in finally; null
     * while idle.
     */
    @Volatile var kind: String? = null; private set
    val paths: ReplacePaths get() = g.replacePaths
    private val docs by lazy { AndroidDocuments(g.context.contentResolver) }
    private val contract by lazy { WireContract(
        g.context.assets.open("wire.schema.json").use { it.readBytes() },
        g.context.assets.open("metrics.json").use { it.readBytes() }) }
    /**
     * Returns null unless userId and installationId are both non-empty and the link has a writer;
     * the elvis return exits identity itself, not just the lambda.
     */
    fun identity(): ReplaceIdentity? = g.link.identity?.takeIf { it.optString("userId").isNotEmpty() && it.optString("installationId").isNotEmpty() }?.let {
        ReplaceIdentity(it.optString("userId"), it.optString("installationId"), g.link.base, g.link.mode,
            g.link.writer ?: return null, datasetScope(g.store))
    }
    /**
     * Names the next replica: a job at generation 4 yields the pointer for generation 5.
     */
    private fun names(j: ReplaceJob) = ReplicaPointer.forGeneration(j.generation + 1)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val action = AtomicReference<AtomicBoolean?>(null)
    /**
     * True from the successful compareAndSet in launch until its finally block clears the slot.
     */
    val busy: Boolean get() = action.get() != null
    /**
     * Returns false and runs nothing if another action already holds the slot.
     */
    fun launch(kind: String, block: (AtomicBoolean) -> String): Boolean {
        // The flag handed to the block is raised by cancel() while the action runs.
        val flag = AtomicBoolean(false); if (!action.compareAndSet(null, flag)) return false
        this.kind = kind; changes.value++
        scope.launch { try { outcome.value = block(flag) }
            catch (e: CancellationException) { outcome.value = "$kind:cancelled" }
            catch (error: BackupFault) { outcome.value = "failed:${error.code}" }
            catch (error: ReplacementHold) { outcome.value = "failed:hold:${error.reason}" }
            catch (error: DispatchContextChanged) { outcome.value = "failed:context_changed:${error.reason}" }
            catch (error: HttpFault) { outcome.value = "failed:" + when { error.status >= 500 -> "server_error"; error.status == 401 -> "unauthorized"; else -> error.code } }
            catch (e: Exception) { outcome.value = "failed:local_error" }
            finally { this@ReplaceRuntime.kind = null; action.set(null); g.hold.refresh(); changes.value++ } }
        return true
    }
    private val host = object : ReplaceHost {
        override fun barrier() = g.link.replacement()
        override fun observed() = g.link.writerObserved
        override fun identity() = this@ReplaceRuntime.identity()
        override fun lastGeneration() = g.link.activationStrict().generation
        override fun begin(id: String, writer: String, generation: Long) =
            g.link.beginReplacement(id, writer, generation, g.databaseName, g.filesName)
        override fun advance(id: String, next: (ReplaceBarrier) -> ReplaceBarrier) = g.link.advanceReplacement(id, next)
        override fun release(id: String, proof: String) =
            g.link.releaseReplacement(id, proof)
        override fun adopt(id: String, e0: String, e1: String, proof: ReplaceDescriptor) =
            g.link.adoptWriter(id, e0, e1, proof)
        override fun entry() = ReplaceLocalFacts.entry(g)
        // Blocks the calling thread and holds the graph mutex across settle, pull and reconcile,
        // with ReplaceScope.settling marked true; a missing connection throws BackupFault
        // "settlement_unavailable".
        override fun settle() = runBlocking {
            val mutex = g.mutex; mutex.lock(); try {
                withContext(ReplaceScope.settling.asContextElement(true)) {
                    val services = g.connection("settlement") ?: throw BackupFault("settlement_unavailable", true)
                    services.outbox.settle(); services.replica.pull(); services.outbox.reconcile()
                }
            } finally { mutex.unlock() }
        }
        override fun local(c: ReplaceMoment) = ReplaceLocalFacts.of(g.store, c, g.settingsDrafts.exists())
        override fun backup() = g.backup.engine.last()
        override fun reserve(j: ReplaceJob, replica: LinkedHashMap<String, Any?>) = reserveOf(j).reserve(j, replica)
        override fun unreserve(j: ReplaceJob) { reserveOf(j).drop(j) }
        override fun headroom(j: ReplaceJob) { reserveOf(j).ensure(j, ReplicaWork("metadata:journal", 0)) }
        override fun hydrate(j: ReplaceJob, progress: (String) -> Unit): ReplaceHydration {
            // Only the first call derives the pointer. It records the pointer in the link's
            // barrier and in the job, then saves the job, so later steps reuse newDb instead of
            // deriving it again.
            if (j.newDb == null) {
                // The result map must hold "generation" as a String of digits; anything else
                // throws here.
                val pointer = ReplicaPointer.forGeneration((j.result!!["generation"] as String).toLong())
                g.link.advanceReplacement(j.id) {
                    it.copy(newDb = pointer.db, newFiles = pointer.files)
                }
                j.newDb = pointer.db; j.newFiles = pointer.files; engine.save(j)
            }
            return staging.step(j, progress)
        }
        private val staging by lazy { ReplaceStaging(g.context, { g.registry }, g.link, g.store, reserve = { reserveOf(it) }) }
        // Closes staging before writing the pointer file under noBackupFilesDir, ordered after the
        // link's strict activation.
        override fun point(j: ReplaceJob) {
            staging.close()
            val pointer = ReplicaPointer.forGeneration((j.result!!["generation"] as String).toLong())
            ReplicaPointers.write(ReplicaPointers.file(g.context.noBackupFilesDir), ActivationOrder.next(
                g.link.activationStrict(), pointer.db, pointer.files, pointer.generation, g.link.owner))
        }
        override fun changed() {
            g.hold.refresh(); changes.value++
        }
    }
    /**
     * Roots the reserve at the next generation's files directory. The callback lists only verified
     * file objects whose rev matches their entity's current rev.
     */
    private fun reserveOf(j: ReplaceJob): ReplaceReserve {
        val names = names(j)
        return ReplaceReserve(paths, AndroidSpace, g.directory, File(g.context.filesDir, names.files)) { each ->
            g.store.query("SELECT f.id,f.sha,f.bytes FROM file_object f " +
                "JOIN entity e ON e.id=f.id AND e.rev=f.rev " +
                "JOIN file_progress p ON p.id=f.id WHERE p.verified=1").use { cursor ->
                while (cursor.moveToNext()) each(SpaceFile(
                    uuid(cursor.getBlob(0)), cursor.getString(1), cursor.getLong(2)))
            }
        }
    }

    /**
     * The HTTP factory builds two token sources that differ only in their boolean flag; when the
     * call is not certified, the client is wrapped in ObservingOnly.
     */
    val engine: ReplaceEngine = ReplaceEngine(paths, host, { contract }, AndroidIndexDb.Companion::open, { base, certified ->
        val http = UrlRestoreHttp(
            ReplaceTokens(g.link.purpose("replacement"), base, true, { identity() }, { g.link.writerObserved }),
            ReplaceTokens(g.link.purpose("replacement"), base, false, { identity() }, { g.link.writerObserved }),
            "https://api.service.example/")
        if (certified) http else ObservingOnly(http)
    }, usable = { df ->
        AndroidSpace.usable(df)
    })
    /**
     * Activation's reserve uses the graph directory for both roots and lists no files, so it only
     * checks metadata headroom.
     */
    val activation = ReplaceActivation(g) { id ->
        ReplaceReserve(paths, AndroidSpace, g.directory, g.directory) { }
            .ensure(id, ReplicaWork("metadata:activation", 0))
    }

    /**
     * Placed after engine's initializer, because property initializers and init blocks run in
     * declaration order.
     */
    init { engine.onChange = { changes.value++ } }

    /**
     * Clears the previous pick first and hands the engine a getter for the cancel flag; the
     * outcome is "staged" or "refused:" followed by the returned code.
     */
    fun pick(uri: Uri) = launch("stage") { f -> picked.value = null
        val shown = engine.stage(docs, uri.toString()) { f.get() }
        picked.value = shown; if (shown["ok"] == true) "staged" else "refused:${shown["code"]}" }
    fun discardChecked() = launch("discard") { picked.value = null; engine.discardChecked() }
    /**
     * base is cleared first, so observers see no stale inspection while the new one runs.
     */
    fun inspect() = launch("inspect") { base.value = null; base.value = engine.inspect(); "inspected" }
    fun hold() = launch("hold") { engine.hold() }
    /**
     * Shares the "hold" kind with hold().
     */
    fun settle() = launch("hold") { engine.settle() }
    fun bindBackup() = launch("backup") { engine.bindBackup() }
    fun run() = launch("run") { engine.run(it) }
    /**
     * Shares the "run" kind with run().
     */
    fun retrySpace() = launch("run") { engine.retrySpace() }
    fun confirm(shown: LinkedHashMap<String, Any?>) = launch("confirm") { engine.confirm(shown, it) }
    fun check() = launch("check") { engine.check(it) }
    fun finish() = launch("finish") { engine.finish() }
    fun recover() = launch("recover") { engine.recover() }
    fun cancelRecoveredPrepare() = launch("cancel") { engine.cancelRecoveredPrepare() }
    /**
     * Reports "none" when activateIfDue returns null.
     */
    fun activate() = launch("activate") { activateIfDue() ?: "none" }
    fun recoverPointer() = launch("pointer") { activation.recoverPointer() }
    /**
     * If an action is running, raises its flag and returns "cancel:requested". Otherwise it
     * launches engine.cancel, and returns "cancel:busy" if another action claimed the slot between
     * the two checks.
     */
    fun cancel(): String {
        action.get()?.let { it.set(true); return "cancel:requested" }
        return if (launch("cancel") { engine.cancel() }) "cancel:launched" else "cancel:busy"
    }
    fun startBackup() = g.backup.start()
    fun publishBackup(uri: Uri) = g.backup.publish(uri)
    fun activateIfDue() = activation.activateIfDue()
}
