/*
 * Creates AI feedback drafts, sends them on a background IO scope and records each outcome through
 * AiFeedbackStore. A draft is stored first and then posted by send, which moves it out of
 * "sending" to "received", "refused", "error" or "unknown". The context (owner, installation,
 * dataset scope) is captured when the draft is stored, and a send stops as soon as the live
 * context differs from it. The running map, keyed by draft id, makes sure at most one active send
 * job exists per draft.
 */
package app.ralrevel.preview

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Creates AI feedback drafts and sends them in the background, retrying network failures and
 * recording each outcome (`received`, `refused`, `error` or `unknown`) in [AiFeedbackStore].
 */
class AiFeedbackRuntime(private val g: PreviewGraph) {
    /**
     * A random id for each runtime instance, passed to store.create, store.move and store.recover.
     */
    val process: String = UUID.randomUUID().toString()
    val store: AiFeedbackStore by lazy { AiFeedbackStore(g.store) }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + replaceHoldHandler)
    private val running = ConcurrentHashMap<String, Job>()

    // When set, the next reply is discarded once, as if it had been lost on the way back.
    @Volatile var dropNextResponse = false
    /**
     * Test hook that runs after a reply arrives but before the receipt is checked and stored.
     */
    @Volatile var beforeLocalReceipt: (() -> Unit)? = null

    @Volatile
    var post: (FeedbackContext, JSONObject) -> JSONObject = { expected, body ->
        if (!g.link.connected) throw IOException("not_connected")
        PreviewTransport(ContextTokens(g.link, expected) { g.store.datasetScope() })
            .request("/v1/ai/feedback", body)
    }

    @Volatile
    var context: () -> FeedbackContext? = { current() }

    @Volatile
    var retryDelayMs = 1_000L

    /**
     * Returns null unless the identity has a non-empty userId and installationId. A null context
     * makes states empty, makes latest null and makes submit throw.
     */
    fun current(): FeedbackContext? {
        val identity = g.link.identity ?: return null
        val owner = identity.optString("userId").takeIf { it.isNotEmpty() } ?: return null
        val installation = identity.optString("installationId").takeIf { it.isNotEmpty() }
            ?: return null
        return FeedbackContext(owner, installation, g.store.datasetScope())
    }

    fun states(messages: List<String>): Map<String, FeedbackLocal> {
        val expected = context() ?: return emptyMap()
        return store.states(expected, messages).orEmpty()
    }

    /**
     * Retries only when states throws. A null context or a null store result still returns a map
     * and ends the loop. Waits 200, 400, 600, 800 and then 1000 ms between tries, and gives up
     * with an empty map after the fifth.
     */
    suspend fun loadStates(messages: List<String>): Map<String, FeedbackLocal> =
        withContext(Dispatchers.IO) {
            var settled: Map<String, FeedbackLocal>? = null
            for (attempt in 1..5) {
                settled = runCatching { states(messages) }.getOrNull()
                if (settled != null) break
                delay(attempt * 200L)
            }
            settled ?: emptyMap()
        }

    fun latest(message: String): FeedbackLocal? {
        val expected = context() ?: return null
        return store.latest(expected, message)
    }

    fun recover() {
        if (g.hold.reason() == null) store.recover(process)
    }

    fun submit(t: FeedbackTarget, reason: String, comment: String): FeedbackLocal {
        val expected = context() ?: throw IllegalStateException("not_connected")
        // The hold is checked only after the context resolves, and before anything is stored.
        g.hold.check()
        val local = store.create(
            expected, t, reason, comment, "0.2.30", process,
        )
        launch(local.id, mayHaveReached = false)
        return local
    }

    private fun own(local: FeedbackLocal): FeedbackContext =
        FeedbackContext(local.owner, local.installation, local.scope)

    fun retry(id: String): Boolean {
        if (g.hold.reason() != null) return false
        if (running[id]?.isActive == true) return false
        val local = store.get(id) ?: return false
        // The draft is retried only when the live context equals the one saved with it.
        if (local.status !in AiFeedbackStore.RETRYABLE || context() != own(local)) return false
        val started = store.move(
            id, AiFeedbackStore.RETRYABLE, "sending", process = process,
        )
        // A draft that was "unknown" may already have reached the server, so a later context
        // change marks it "unknown" again rather than "error".
        if (started) launch(id, mayHaveReached = local.status == "unknown")
        return started
    }

    private fun launch(id: String, mayHaveReached: Boolean) {
        // compute is atomic per id, so an active job is kept and two concurrent calls cannot start
        // two sends.
        running.compute(id) { _, current -> if (current?.isActive == true) current else scope.launch { send(id, mayHaveReached) } }
    }

    private fun contextChanged(id: String, reached: Boolean): Boolean =
        store.move(
            id, setOf("sending"), if (reached) "unknown" else "error",
            "context_changed",
        )

    private suspend fun send(id: String, mayHaveReached: Boolean) {
        val local = store.get(id) ?: return
        val expected = own(local)
        var reached = mayHaveReached
        // Up to three posts. After an IOException it waits 1000 ms, then 2000 ms, and the third
        // failure becomes "unknown".
        for (attempt in 1..3) {
            if (context() != expected) {
                contextChanged(id, reached)
                return
            }
            try {
                val receipt = post(expected, JSONObject(local.body))
                if (dropNextResponse) {
                    dropNextResponse = false
                    throw IOException("acceptance_lost_reply")
                }
                beforeLocalReceipt?.invoke()
                if (
                    receipt.optString("feedbackId") != id ||
                    receipt.optString("state") != "received"
                ) {
                    store.move(id, setOf("sending"), "error", "receipt_invalid")
                    return
                }
                val at = receipt.getString("receivedAt")
                store.move(id, setOf("sending"), "received", null, at)
                return
            } catch (changed: DispatchContextChanged) {
                contextChanged(id, reached)
                return
            } catch (f: HttpFault) {
                // For example, 404 becomes "refused", while 401, 429 and 503 become "error". No
                // HTTP fault is retried.
                val refusal = f.status in 400..<500 && f.status !in setOf(401, 408, 429)
                store.move(
                    id, setOf("sending"), if (refusal) "refused" else "error", f.code,
                )
                return
            } catch (e: IOException) {
                if (attempt == 3) {
                    store.move(id, setOf("sending"), "unknown", "network")
                    return
                }
                delay(retryDelayMs * attempt)
                // Once a request has failed in transit, it may have been accepted, so later
                // outcomes assume it reached the server.
                reached = true
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of recording "client".
                if (e is CancellationException) throw e
                store.move(id, setOf("sending"), "unknown", "client")
                return
            }
        }
    }

}
