package app.ralrevel.preview

import android.net.Uri
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The live wiring: the shared engine + checker over Android documents, plus the
 * context derived from the link's identity (nothing cached) and the single-flight guard.
 */
class BackupRuntime(private val g: PreviewGraph) {
  val root: File = File(g.context.noBackupFilesDir, "backup")
  /**
   * Lazy, so the assets are read once, on first use by the engine or checker.
   */
  private val contract by lazy {
    WireContract(
      g.context.assets.open("wire.schema.json").use { it.readBytes() },
      g.context.assets.open("metrics.json").use { it.readBytes() },
    )
  }
  /**
   * Passing ::current lets the engine re-read the identity on each use instead of holding a
   * snapshot.
   */
  val engine = BackupEngine(root, { contract }, AndroidIndexDb::open, ::current, { ctx ->
    UrlBackupHttp(
      ContextTokens(
        g.link.purpose("backup"),
        FeedbackContext(ctx.owner, ctx.installation, ctx.scope),
        { datasetScope(g.store) },
      ),
      "https://api.backup.example/",
    )
  }, "RalreVel Android Preview", "0.2.30")
  val checker = BackupChecker(root, AndroidIndexDb::open, { contract })
  private val docs by lazy { AndroidDocuments(g.context.contentResolver) }

  /** The context is the current identity, re-read on every call, never cached. */
  fun current(): BackupContext? {
    // Null when offline or when the identity lacks a non-empty userId or installationId; start
    // then fails with not_connected.
    if (!g.link.connected) return null
    val identity = g.link.identity ?: return null
    val owner = identity.optString("userId").takeIf(String::isNotEmpty) ?: return null
    val installation = identity.optString("installationId").takeIf(String::isNotEmpty) ?: return null
    return BackupContext(owner, installation, datasetScope(g.store))
  }

  val changes = MutableStateFlow(0L)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val busy = AtomicReference<String?>(null)
  /** What the current/last action resolved to, for the screen. */
  val outcome = MutableStateFlow<String?>(null)
  val running: String? get() = busy.get()

  /** The count of outbox rows still prepared or accepted, from the local store; 0 if the query fails. */
  fun localPending(): Long = (runCatching {
    g.store.scalar("SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')")
  }.getOrDefault(0L) as Number).toLong()

  init {
    engine.onChange = { changes.value += 1 }
    checker.onChange = { changes.value += 1 }
  }

  @Volatile
  var checking = false
    private set

  private fun launch(kind: String, block: (AtomicBoolean) -> String) {
    if (!g.hold.admits("backup")) {
      outcome.value = "failed:replacement_hold"
      changes.value += 1
      return
    }
    // Single-flight guard: a second action while one runs is dropped without touching outcome,
    // though the hold check above still reports.
    if (!busy.compareAndSet(null, kind)) return
    val action = engine.newAction()
    changes.value += 1
    scope.launch {
      try {
        outcome.value = block(action)
      } catch (error: Exception) {
        outcome.value = "failed:${engine.classify(error).first}"
      } finally {
        // Cleared in finally, so a block that throws, even one classified as a failure, always
        // frees the guard for the next action.
        busy.set(null)
        changes.value += 1
      }
    }
  }

  fun start() = launch("export") {
    val context = current() ?: throw BackupFault("not_connected")
    engine.begin(context, localPending())
    engine.run(it)
  }

  fun resume() = launch("export") { engine.run(it) }

  fun restart() = launch("export") {
    engine.restart() ?: throw BackupFault("not_connected")
    engine.run(it)
  }

  fun cancel() {
    // A running export or publish holds busy, so a launched cancel would be refused; the running
    // action is signalled instead.
    if (busy.get() == "export" || busy.get() == "publish") {
      engine.requestCancel()
    } else {
      launch("cancel") { if (engine.cancelIdle()) "cancelled:confirmed" else "cancelled:pending" }
    }
  }

  fun discard() = launch("discard") { if (engine.discard()) "discarded:confirmed" else "discarded:pending" }

  /** Publish to the chosen document, as a single-flight "publish" action. */
  fun publish(uri: Uri) = launch("publish") { engine.publish(docs, uri.toString(), it) }

  /** Reconcile the engine's published state against the documents. */
  fun reconcile() = launch("publish") { "reconciled:${engine.reconcile(docs, it)}" }

  fun check(uri: Uri) {
    // Kept apart from busy, so a check may run while an export or publish is in flight.
    if (checking) return
    checking = true
    changes.value += 1
    scope.launch {
      try {
        checker.check(docs, uri.toString())
        outcome.value = "checked"
      } catch (error: CancellationException) {
        outcome.value = "check:cancelled"
      } catch (error: Exception) {
        outcome.value = "check:failed"
      } finally {
        checking = false
        changes.value += 1
      }
    }
  }

  /** The file name offered when the copy is saved. */
  fun suggestedName(): String = "ralrevel-backup-${java.time.LocalDate.now()}.zip"

  /** Cancel the on-device check. */
  fun cancelCheck() = checker.requestCancel()
}
