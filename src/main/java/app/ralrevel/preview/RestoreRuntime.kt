/*
 * Connects the restore engine to the app's graph and exposes its state to the UI. It derives the
 * current restore binding and a local eligibility reason from the link identity and the store,
 * then hands both to RestoreEngine as functions so they are re-read on each call. Engine and
 * action callbacks push into the state flows below. Actions launch on an IO scope whose
 * SupervisorJob keeps one failed job from cancelling the others.
 */
package app.ralrevel.preview

import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The runtime behind the restore engine: holds reactive state, launches work, surfaces outcomes. */
class RestoreRuntime(private val g: PreviewGraph) {
    val root: File = File(g.context.noBackupFilesDir, "restore")
    private val contract by lazy {
        WireContract(
            g.context.assets.open("wire.schema.json").use { it.readBytes() },
            g.context.assets.open("metrics.json").use { it.readBytes() },
        )
    }
    private val docs by lazy { AndroidDocuments(g.context.contentResolver) }
    fun binding(): RestoreBinding? {
        // Yields null when there is no identity or when userId or installationId is empty, since
        // optString returns an empty string for missing keys.
        val id = g.link.identity ?: return null
        val user = id.optString("userId").takeIf { it.isNotEmpty() } ?: return null
        val installation = id.optString("installationId").takeIf { it.isNotEmpty() } ?: return null
        // A missing singleton row reads as "none" rather than null.
        val lifecycle = g.store.query("SELECT state FROM replica_lifecycle WHERE singleton=1")
            .use { if (it.moveToFirst()) it.getString(0) else "none" }
        return RestoreBinding(
            user, installation, "https://api.restore-host.example/", g.link.mode,
            datasetScope(g.store), lifecycle,
        )
    }
    /** Returns why a restore is not allowed on this device, or null when it is. */
    fun local(): String? = when {
        // The checks run in order and the first failing one gives the reason, so a disconnected
        // device reports not_connected even if a replica exists.
        !g.link.connected -> "not_connected"
        g.link.mode != "restore" -> "mode_not_restore"
        g.store.scalar("SELECT count(*) FROM replica_lifecycle") > 0 -> "replica_started"
        datasetScope(g.store) != "unenrolled:local" -> "local_dataset"
        else -> null
    }
    /**
     * The http factory builds two RestoreTokens for binding b, one strict and one not, and both
     * compare b against a fresh binding() on every use.
     */
    val engine = RestoreEngine(
        root = root,
        contract = { contract },
        openDb = AndroidIndexDb::open,
        binding = ::binding,
        local = ::local,
        http = { b ->
            UrlRestoreHttp(
                RestoreTokens(g.link, b, true, ::binding),
                RestoreTokens(g.link, b, false, ::binding),
                "https://api.restore-host.example/",
            )
        },
        onRestored = { g.enqueue() },
    )
    val changes = MutableStateFlow(0L)
    val outcome = MutableStateFlow<String?>(null)
    val picked = MutableStateFlow<LinkedHashMap<String, Any?>?>(null)
    val preview = MutableStateFlow<RestorePreview?>(null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val actions = RestoreActions(engine) { scope.launch { it.run() } }
    init {
        // Only the counter's growth matters, so observers can react to each change.
        engine.onChange = { changes.value++ }
        actions.onChange = { changes.value++ }
        actions.onOutcome = { outcome.value = it }
    }
    val busy get() = actions.busy
    val kind get() = actions.kind
    /**
     * If the check throws, the runtime treats a restore as still active.
     */
    fun active(): Boolean = runCatching { app.ralrevel.preview.active(engine) }.getOrDefault(true)
    fun access(): RestoreAccess {
        // A restore counts as finished only when the last outcome is restored and the replica is
        // not ready yet; errors give false.
        val finished = runCatching { engine.last()?.get("outcome") == "restored" && !g.replicaReady }.getOrDefault(false)
        // If local() throws, access is computed as if the device were not connected.
        return app.ralrevel.preview.access(engine, runCatching { local() }.getOrDefault("not_connected"), finished)
    }
    fun pendingLocal(): Long = runCatching { g.stories.pendingWrites() }.getOrDefault(0L)
    fun pick(uri: Uri) = actions.stage(docs, uri.toString()) { picked.value = it; preview.value = null }
    fun inspect() = actions.inspect { preview.value = it }
    fun checkResult() = actions.checkResult()
    /**
     * The preview is confirmed and cleared before the engine runs.
     */
    fun confirm(p: RestorePreview) = actions.launch("run") { f -> engine.confirm(p); preview.value = null; engine.run(f) }
    fun resume() = actions.resume()
    fun cancel() = actions.cancel()
    /**
     * Picked and preview state are cleared before the engine discards.
     */
    fun discard() = actions.launch("discard") { picked.value = null; preview.value = null; engine.discard() }
    fun finish() = actions.finish()
    fun recover() = actions.recover()
}
