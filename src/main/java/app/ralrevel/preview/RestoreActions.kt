package app.ralrevel.preview

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Drives the Restore actions and publishes their outcome token through [onOutcome].
 * Each action runs through [execute]; only one may be in flight at a time. */
class RestoreActions(
    /** The engine being driven; every action below goes through this field. */
    val engine: RestoreEngine,
    private val execute: (Runnable) -> Unit,
) {

    /** The cancel flag of the running action, or null when idle. The compare-and-set
     * start means a double submission is refused instead of starting twice. */
    private val action = AtomicReference<AtomicBoolean?>(null)

    /** The in-progress action token (e.g. "recover", "stage") or null when idle. */
    @Volatile var kind: String? = null
        private set

    /** Outcome listener: receives the token each action ends with. */
    var onOutcome: ((String) -> Unit)? = null
    /** Busy-state listener: called after every start and finish. */
    var onChange: (() -> Unit)? = null
    private fun report(outcome: String) = onOutcome?.invoke(outcome)
    val busy: Boolean get() = action.get() != null

    /** Starts [block] as the single running action; returns false when another one is
     * already in flight. Failures are reported as "failed:" tokens, a cancellation as
     * the action's own "cancelled" token; the busy state is cleared in every case. */
    fun launch(kind: String, block: (AtomicBoolean) -> String): Boolean {
        val cancelled = AtomicBoolean(false)
        // A second launch while one is in flight returns false here, before kind or the listener
        // are touched.
        if (!action.compareAndSet(null, cancelled)) return false
        // Kind is set before onChange fires, so the listener already sees the new action.
        this.kind = kind
        onChange?.invoke()
        execute(Runnable {
            try {
                try {
                    report(block(cancelled))
                } catch (e: CancellationException) {
                    report("$kind:cancelled")
                } catch (e: BackupFault) {
                    report("failed:${e.code}")
                } catch (e: DispatchContextChanged) {
                    report("failed:context_changed:${e.reason}")
                } catch (e: HttpFault) {
                    // For example, a 503 becomes "failed:server_error", a 401
                    // "failed:unauthorized", and a 404 keeps the fault's own code.
                    report("failed:" + if (e.status >= 500) "server_error" else if (e.status == 401) "unauthorized" else e.code)
                } catch (e: Exception) {
                    report("failed:local_error")
                }
            } finally {
                // This runs in finally, so the slot is freed even when a report or listener
                // throws.
                this.kind = null
                action.set(null)
                onChange?.invoke()
            }
        })
        return true
    }

    /** Cancels the running action. Returns `cancel:requested` when an action was in flight
     * (for run/check a server cancel is also requested, later reported as `cancel:recorded`
     * or `cancel:not_saved`), `cancel:launched` when an engine cancel was started, or
     * `cancel:busy` when that could not be started. */
    fun cancel(): String {
        action.get()?.let { cancelled ->
            cancelled.set(true)
            // Only run and check also get a server-side cancel; other kinds just see the flag.
            if (kind == "run" || kind == "check") {
                // The cancel target and the job status are read here; the remote request
                // itself runs through execute.
                val anchor = try { cancelTarget(engine) } catch (e: Exception) { null }
                val statusFetched = anchor != null || runCatching { engine.job() }.isSuccess
                execute(Runnable {
                    // With no anchor, nothing is reported if the job status could be read, and
                    // "cancel:not_saved" if it could not.
                    val token: String? = if (anchor == null) {
                        if (statusFetched) null else "cancel:not_saved"
                    } else {
                        try { requestCancel(engine, anchor) } catch (e: Exception) { "cancel:not_saved" }
                    }
                    // Other tokens from requestCancel are not reported, but onChange still fires.
                    if (token != null && (token == "cancel:recorded" || token == "cancel:not_saved"))
                        report(token)
                    onChange?.invoke()
                })
            }
            // The running action sees the flag and ends itself, which clears the busy state.
            return "cancel:requested"
        }
        // When idle, the engine cancel runs as its own "cancel" action, and it is refused if
        // another action has just started.
        return if (launch("cancel") { engine.cancel() }) "cancel:launched" else "cancel:busy"
    }

    /** Resumes the engine's run. */
    fun resume(): Boolean = launch("run") { engine.run(it) }

    /** Confirms the shown preview, then runs the engine. */
    fun confirm(p: RestorePreview): Boolean = launch("run") { canToken ->
        engine.confirm(p)
        // Confirm and run share one action, so nothing else can start between them.
        engine.run(canToken)
    }

    fun checkResult(): Boolean = launch("check") { engine.check() }

    fun finish(): Boolean = launch("finish") { engine.finish() }

    fun discard(): Boolean = launch("discard") { engine.discard() }

    fun recover(): Boolean = launch("recover") { app.ralrevel.preview.recover(engine) }

    /** Clears the shown preview, then shows the freshly fetched one. */
    fun inspect(shown: (RestorePreview?) -> Unit): Boolean = launch("preview") {
        // Clearing first means no stale preview stays shown if preview() throws.
        shown(null)
        shown(engine.preview())
        "previewed"
    }

    /** Stages the picked document; [picked] is cleared first and then receives the engine's answer. */
    fun stage(doc: DocumentPort, uri: String, picked: (LinkedHashMap<String, Any?>?) -> Unit): Boolean =
        launch("stage") { f ->
            picked(null)
            // The engine polls the cancel flag through this lambda.
            val map = engine.stage(doc, uri) { f.get() }
            picked(map)
            // Only an "ok" value of exactly true counts as staged.
            if (map["ok"] == true) "staged" else "refused:" + map["code"]
        }

}
