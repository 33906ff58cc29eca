/*
 * Runs each assistant request from local submission until it settles. submitChat and submitReview
 * record the request in the store and launch runRequest, which waits for the source message to
 * sync. sendRequest then posts the request, and handle follows each returned status through
 * continue steps and into poll. The running map keeps at most one active coroutine per request id,
 * and retry, check and resume stop that job before they move the status and relaunch. Cancellation
 * runs on its own path: cancel moves the status, then observeCancellation starts one
 * pollCancellation loop per id. The analysisSend lock makes cancel's status change and the final
 * status check before a send exclusive of each other.
 */
package app.ralrevel.preview

import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Submits assistant requests over the preview transport and observes them until they settle. */
class AssistantRuntime(private val g: PreviewGraph) {
    /**
     * Random per instance and stored with every request this instance submits or moves, so recover
     * can tell which waiting requests were left by another process.
     */
    val process: String = UUID.randomUUID().toString()
    val store: AssistantStore by lazy { AssistantStore(g.store) }

    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others. IO dispatcher
     * because these coroutines make blocking calls such as WorkManager's get() and transport
     * requests.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + replaceHoldHandler)
    /**
     * Request id to its submit or observe job. It is only written through compute or remove, so
     * launchRequest and observe can atomically reuse a job that is still active instead of
     * starting a second one.
     */
    private val running = ConcurrentHashMap<String, Job>()
    // Serializes the final send of a request with cancellation and its
    // status checks.
    private val analysisSend = Any()
    /**
     * One entry per id while its cancellation loop runs. The flag asks the loop to send a cancel
     * request on its next pass. The map is only read or changed while analysisSend is held.
     */
    private val cancellationRequests = mutableMapOf<String, AtomicBoolean>()

    // Polling cadence, time limit and network-failure budget for observation.
    @Volatile var observeDelaysMs: List<Long> = listOf(1_000, 1_000, 2_000, 2_000, 3_000, 5_000)
    /**
     * Measured from the start of each poll or pollCancellation loop with nanoTime; 600_000 ms is
     * ten minutes.
     */
    @Volatile var observeLimitMs: Long = 600_000
    /**
     * Counts consecutive transport failures in a loop; reaching it ends the loop with the request
     * interrupted.
     */
    @Volatile var observeNetworkFailures: Int = 5
    /**
     * Reads the current connection on every call. A null result makes callers throw
     * IOException("not_connected"), which counts as a network failure.
     */
    private val defaultTransport: () -> PreviewTransport? = { g.connection()?.http }
    /**
     * Replacing this also turns off the direct outbox push in runRequest, which compares by
     * identity against defaultTransport.
     */
    @Volatile var transport: () -> PreviewTransport? = defaultTransport
    /**
     * Caps how many continue steps handle posts on its own. Once reached, the request stops as
     * interrupted with awaiting_continue, and resume can pick it up.
     */
    @Volatile var stopAfterSteps: Int = Int.MAX_VALUE
    // When set, the next successful post response is discarded as if the
    // reply had been lost.
    @Volatile var dropNextResponse: Boolean = false

    /**
     * Uses the given click time or captures one, creates the store entry tagged with this process,
     * and returns at once; sending happens in the launched coroutine.
     */
    fun submitChat(day: String, text: String, clickElapsedMs: Long? = null): AssistantLocal {
        val click = clickElapsedMs ?: g.store.assistantTimings.currentOrCaptureClick()
        val local = store.submitChat(day, text, process, clickElapsedMs = click)
        launchRequest(local.id)
        return local
    }

    fun submitReview(expected: ReviewEditor, body: JSONObject, clickElapsedMs: Long? = null): AssistantLocal {
        val click = clickElapsedMs ?: g.store.assistantTimings.currentOrCaptureClick()
        val local = store.submitReview(expected, body, process, clickElapsedMs = click)
        launchRequest(local.id)
        return local
    }

    /**
     * Returns false while a hold is active. Throws "assistant_busy" when a different request is
     * active. settle blocks until any old job for this id has finished, and only then does the
     * transaction move a retryable request back to waiting_sync marked as a retry. Requests with
     * an unconfirmed cancellation are refused.
     */
    fun retry(id: String): Boolean {
        if (g.hold.reason() != null) return false
        check(store.active()?.id == id || store.active() == null) { "assistant_busy" }
        settle(id)
        val launch = store.s.transaction {
            val current = store.get(id)
            current != null && !current.cancellationUnconfirmed && store.move(
                id, AssistantStore.RETRYABLE, "waiting_sync", process = process, retry = true,
            )
        }
        if (launch) launchRequest(id)
        return launch
    }

    /**
     * Re-observes an interrupted request without driving it. If the server still answers
     * awaiting_continue, handle interrupts it again rather than posting a step.
     */
    fun check(id: String): Boolean {
        if (g.hold.reason() != null) return false
        check(store.active() == null) { "assistant_busy" }
        settle(id)
        val launch = store.s.transaction {
            val current = store.get(id)
            current != null && !current.cancellationUnconfirmed && store.move(
                id, setOf("interrupted"), "running", process = process,
            )
        }
        if (launch) observe(id, drive = false)
        return launch
    }

    /**
     * Only an interrupted request stopped at awaiting_continue qualifies; drive = true lets handle
     * post the remaining continue steps.
     */
    fun resume(id: String): Boolean {
        if (g.hold.reason() != null) return false
        check(store.active() == null) { "assistant_busy" }
        settle(id)
        val launch = store.s.transaction {
            store.get(id)?.takeIf {
                it.status == "interrupted" && it.error == "awaiting_continue"
            }?.let {
                store.move(id, setOf("interrupted"), "running", process = process)
            } == true
        }
        if (launch) observe(id, drive = true)
        return launch
    }

    /**
     * Runs entirely under analysisSend, so a concurrent post either finished its send fence before
     * this status change or sees the new status and refuses to send. A request in error qualifies
     * only when the error was network.
     */
    fun cancel(id: String): Boolean {
        synchronized(analysisSend) {
        if (g.hold.reason() != null) return false
        val localOnly =
            store.s.transaction {
                val current = store.get(id) ?: return@transaction null
                if (current.status !in setOf("waiting_sync", "sending", "running", "retryable", "interrupted") &&
                    !(current.status == "error" && current.error == "network")
                ) return@transaction null
                // Requests that were never sent cancel locally; the rest are
                // confirmed with the server.
                val localOnly =
                    !current.retry && (current.status == "waiting_sync" ||
                        (current.status == "interrupted" && current.error == "not_sent"))
                // move returning false means the status changed since it was read, so cancel
                // returns false. Example: waiting_sync with retry false becomes cancelled with no
                // server call; sending becomes cancelling and is confirmed with the server.
                if (store.move(
                        id, setOf(current.status), if (localOnly) "cancelled" else "cancelling",
                        process = process,
                    )
                ) localOnly else null
            } ?: return false
        // Stops the submit or poll job; its next send fence sees a status outside its expected
        // set.
        running.remove(id)?.cancel()
        if (!localOnly) {
            observeCancellation(id, requestNow = true)
        }
        return true
        }
    }

    /** Marks a pending cancellation as interrupted without confirmation. */
    private fun markCancellationUnconfirmed(id: String) {
        // Only applies from cancelling; pollCancellation moves it back to cancelling if the server
        // later confirms the cancellation was recorded.
        store.move(id, setOf("cancelling"), "interrupted", "cancel_unconfirmed")
    }

    /**
     * When a loop already exists for the id, this only raises its flag, and only if requestNow is
     * true. Otherwise it starts a loop. Its finally removes the entry and reads the flag under the
     * same lock, so a request that arrived after the loop's last pass is not lost: the loop
     * restarts while the cancellation is still pending.
     */
    private fun observeCancellation(id: String, requestNow: Boolean) {
        synchronized(analysisSend) {
        val wake = cancellationRequests[id]
        if (wake == null) {
            val signal = AtomicBoolean(requestNow)
            cancellationRequests[id] = signal
            scope.launch {
                try {
                    pollCancellation(id, signal)
                } finally {
                    val remainingRequest = synchronized(analysisSend) {
                        cancellationRequests.remove(id)
                        signal.get()
                    }
                    if (remainingRequest) {
                        val current = store.get(id)
                        if (current != null && current.cancellationPending) {
                            observeCancellation(id, true)
                        }
                    }
                }
            }
        } else if (requestNow) {
            wake.set(true)
        }
        }
    }

    /**
     * The loop ends when a hold appears, the request disappears, or it is no longer pending
     * cancellation. getAndSet(false) consumes the flag, so each wake produces exactly one cancel
     * request. Any reply that is neither terminal nor recorded for this id leaves the request
     * marked unconfirmed.
     */
    private suspend fun pollCancellation(id: String, requestSignal: AtomicBoolean) {
        ensureSync()
        var networkFailures = 0
        val started = System.nanoTime()
        var index = 0
        while (g.hold.reason() == null) {
            val current = store.get(id) ?: return
            if (!current.cancellationPending) return
            val requestNow = requestSignal.getAndSet(false)
            try {
                val transport = transport() ?: throw IOException("not_connected")
                val body = AssistantCancellation.reconcile(transport, current, requestNow)
                // The requestId check ignores a body that answers for a different request.
                if (body?.optString("requestId") == id && body.optString("status") in AssistantCancellation.terminal) {
                    // A terminal status from the server settles the request.
                    terminal(id, setOf("cancelling", "interrupted"), body)
                    return
                } else if (body?.optString("requestId") == id && AssistantCancellation.recorded(body)) {
                    // A reply after an earlier failure confirms the cancel was recorded, so the
                    // interrupted request returns to cancelling.
                    if (current.cancellationUnconfirmed) {
                        store.move(id, setOf("interrupted"), "cancelling", process = process)
                    }
                } else {
                    markCancellationUnconfirmed(id)
                }
                // Reset after any reply, even an unexpected one, so only consecutive transport
                // failures count toward the budget.
                networkFailures = 0
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                markCancellationUnconfirmed(id)
                networkFailures += 1
                if (networkFailures >= observeNetworkFailures) break
            }
            val elapsed = (System.nanoTime() - started) / 1_000_000
            if (elapsed >= observeLimitMs) break
            delay(observeDelaysMs.getOrElse(index) { observeDelaysMs.last() })
            index += 1
        }
        // Reached after a break or when a hold appears; the returns above skip it.
        markCancellationUnconfirmed(id)
    }

    /**
     * Replies are adopted first. Pending cancellation loops are restarted without sending, because
     * they only reconcile with the server. A waiting_sync request from this process is left as it
     * is; other unfinished requests without an active job are observed without driving.
     */
    fun recover() {
        if (g.hold.reason() != null) return
        store.adoptReplies()
        for (id in store.pendingCancellations()) {
            observeCancellation(id, requestNow = false)
        }
        for (current in store.unfinished()) {
            if (running[current.id]?.isActive == true) continue
            when (current.status) {
                "waiting_sync" -> {
                    // Waiting requests left by another process are marked as not sent.
                    if (current.process != process)
                        store.move(current.id, setOf("waiting_sync"), "interrupted", "not_sent")
                }
                else -> observe(current.id, drive = false)
            }
        }
    }

    /**
     * Blocks the calling thread until the job has finished cancelling, so its status writes cannot
     * race the move that follows.
     */
    private fun settle(id: String) {
        running[id]?.takeIf(Job::isActive)?.let { runBlocking { it.cancelAndJoin() } }
    }

    private fun launchRequest(id: String) {
        running.compute(id) { _, current -> if (current?.isActive == true) current else scope.launch { runRequest(id) } }
    }

    /**
     * The launched job first moves sending or running to running, then polls; drive is passed
     * through to handle.
     */
    private fun observe(id: String, drive: Boolean) {
        running.compute(id) { _, current ->
            if (current?.isActive == true) current else scope.launch {
                store.move(id, setOf("sending", "running"), "running", process = process)
                poll(id, drive)
            }
        }
    }

    private fun ensureSync() {
        // Example: one sync RUNNING and none ENQUEUED counts as idle, so another sync is enqueued
        // to pull after the running one.
        val idle =
            try {
                // get() blocks. Any failure reading work state counts as idle, so sync is still
                // enqueued. A running sync may have pulled already, so only one yet to start counts.
                WorkManager.getInstance(g.context)
                    .getWorkInfosForUniqueWork("diary-preview-sync").get()
                    .none { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.BLOCKED }
            } catch (_: Throwable) {
                true
            }
        if (idle) g.enqueue()
    }

    /**
     * A ReplacementHold returns null and leaves the status alone; any other failure interrupts the
     * request with context_changed. Callers stop when this returns null.
     */
    private fun writer(id: String, expected: Set<String>): String? = try {
        g.intentWriter()
    } catch (_: ReplacementHold) {
        null
    } catch (_: Exception) {
        store.move(id, expected, "interrupted", "context_changed")
        null
    }

    private suspend fun runRequest(id: String) {
        if (g.hold.reason() != null) return
        while (true) {
            // Read before the status checks, so a store change during those checks makes first()
            // below return at once instead of waiting.
            val generation = g.store.changes.value
            val current = store.get(id) ?: return
            if (current.status != "waiting_sync") return
            // Until the source message is received or canonical, drive sync
            // and wait for the next store change.
            val sourceReady = current.receivedMs != null || store.canonical(current.message)
            if (!sourceReady) {
                // With the default transport and no scheduler, a review pushes
                // the outbox directly; otherwise sync is only queued.
                if (
                    current.purpose == "DAY_REVIEW" &&
                    transport === defaultTransport &&
                    g.seams.scheduling == null &&
                    g.pushAllowed &&
                    g.mutex.tryLock()
                ) {
                    scope.launch {
                        try {
                            val push =
                                if (g.pushAllowed &&
                                    g.link.mode in setOf("new", "restore")
                                ) {
                                    g.connection()
                                } else {
                                    null
                                }
                            if (push != null) {
                                g.adoptLocalZone()
                                push.outbox.push()
                            }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                        } finally {
                            g.mutex.unlock()
                            // Runs after every push attempt, failed or not, so sync is still
                            // queued.
                            ensureSync()
                        }
                    }
                } else {
                    ensureSync()
                }
                // Wait for a store change, at most five seconds.
                withTimeoutOrNull(5_000) {
                    g.store.changes.first { it != generation }
                }
                // Loops whether the wait timed out or saw a change, re-reading the request each
                // time.
                continue
            }
            // Fails when the request was cancelled or changed meanwhile; then nothing is sent.
            if (!store.move(id, setOf("waiting_sync"), "sending", process = process)) return
            sendRequest(id, store.get(id) ?: error("Required value was null."))
            return
        }
    }

    /**
     * The review watcher polls progress on the observe cadence and stores it until the POST
     * returns. The finally cancels the watcher, and coroutineScope waits for that before going on.
     * For a retried request that the server answers as retryable with step 1 or higher, the
     * prepared step is continued right away. Example: retry.step 2 posts continue with step 2.
     */
    private suspend fun sendRequest(id: String, current: AssistantLocal) {
        val write = writer(id, setOf("sending")) ?: return
        val body = json(
            "kind" to "assistantRequest",
            "requestId" to current.id,
            "purpose" to current.purpose,
            "day" to current.day,
            "source" to json("id" to current.message, "sha256" to current.textSha),
            "retry" to current.retry,
            "writer" to write,
        )
        val review = current.purpose == "DAY_REVIEW"
        val response =
            if (review) {
                // Record the request's progress while the review POST is outstanding.
                coroutineScope {
                    val watcher = launch(Dispatchers.IO) {
                        var index = 0
                        while (true) {
                            delay(observeDelaysMs.getOrElse(index) { observeDelaysMs.last() })
                            index += 1
                            try {
                                transport()?.request("/v1/assistant/requests/$id/progress", null)
                                    ?.let { store.rememberProgress(id, it) }
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (_: Exception) {
                            }
                        }
                    }
                    try {
                        post(id, "/v1/assistant/requests", body, setOf("sending"))
                    } finally {
                        watcher.cancel()
                    }
                }
            } else post(id, "/v1/assistant/requests", body, setOf("sending"))
        val accepted = response ?: return
        val retry = accepted.optJSONObject("retry")
        val next =
            if (!current.retry || accepted.optString("status") != "retryable" ||
                retry == null || retry.optInt("step") < 1
            ) accepted
            else post(id, "/v1/assistant/requests/$id/continue", json(
                "kind" to "assistantContinue",
                "requestId" to id,
                "step" to retry.getInt("step"),
                "prepared" to retry.getString("prepared"),
                "retry" to true,
                "writer" to write,
            ), setOf("sending")) ?: return
        handle(id, setOf("sending"), next, drive = true)
    }

    /**
     * A missing field gives an empty string from optString, so toLongOrNull yields null, as it
     * does for any non-numeric head.
     */
    private fun JSONObject.head(): Long? =
        optJSONObject("context")?.optString("head")?.toLongOrNull()

    private fun JSONObject.contextSha(): String? =
        optJSONObject("context")?.optString("sha256")?.takeIf(String::isNotEmpty)

    /**
     * Makes up to three attempts and checks the status before each. The last argument to request
     * wraps the actual send: under analysisSend it checks the coroutine is still active and the
     * status still expected before calling it(). Otherwise it throws CancellationException, which
     * leaves post uncaught and ends the coroutine without a status change.
     */
    private suspend fun post(
        id: String, path: String, body: JSONObject, expected: Set<String>,
    ): JSONObject? {
        val carrier = coroutineContext
        repeat(3) {
            try {
                val status = store.get(id)?.status ?: return null
                if (status !in expected) return null
                val http = transport() ?: throw IOException("not_connected")
                val headers =
                    if (path == "/v1/assistant/requests") {
                        { g.store.assistantTimings.headersForFirstSend(id, process) }
                    } else {
                        null
                    }
                // The send itself happens only while the local status still allows it.
                val response =
                    http.request(path, body, headersAtSend = headers) {
                        synchronized(analysisSend) {
                            carrier.ensureActive()
                            val currentStatus = store.get(id)?.status
                                ?: throw CancellationException("assistant_send_fenced")
                            if (currentStatus !in expected) {
                                throw CancellationException("assistant_send_fenced")
                            }
                            it()
                        }
                    }
                if (path == "/v1/assistant/requests" &&
                    response.optString("status") == "dispatching"
                ) {
                    g.store.assistantTimings.onRequestAccepted202(id, process)
                }
                // Thrown after acceptance timing was recorded, so it is handled like a lost reply:
                // the same request id is posted again on the next attempt.
                if (dropNextResponse) {
                    dropNextResponse = false
                    throw IOException("acceptance_lost_reply")
                }
                return response
            } catch (failure: HttpFault) {
                // Listed codes mark the request failed; any other server fault leaves it in error
                // with that code.
                val terminal = failure.code in setOf(
                    "request_conflict", "source_has_request", "source_mismatch",
                    "source_length", "request_device", "step_conflict",
                    "request_cancelled", "request_terminal",
                )
                store.move(id, expected, if (terminal) "failed" else "error", failure.code)
                return null
            } catch (_: IOException) {
                if (it == 2) {
                    store.move(id, expected, "error", "network")
                    return null
                }
                // Waits 1 s after the first network failure and 2 s after the second; a third
                // failure sets error network.
                delay((it + 1) * 1_000L)
            }
        }
        return null
    }

    /**
     * from is the status the caller holds; running is added because after the first step the
     * request is running. Each awaiting_continue with drive posts the next step and loops on its
     * answer. Example: with stopAfterSteps 1, one step is posted and the next awaiting_continue
     * interrupts.
     */
    private suspend fun handle(
        id: String, from: Set<String>, initial: JSONObject, drive: Boolean,
    ) {
        var response = initial
        store.rememberProgress(id, response)
        var steps = 0
        while (true) when (response.optString("status")) {
            "dispatching" -> {
                val moved = store.move(
                    id, from + "running", "running",
                    head = response.head(), contextSha = response.contextSha(),
                )
                if (!moved) return
                poll(id, drive)
                return
            }
            "awaiting_continue" -> {
                val next = response.optJSONObject("next")
                if (next == null) {
                    store.move(id, from + "running", "interrupted", "status_unknown")
                    return
                }
                if (!drive || steps >= stopAfterSteps) {
                    store.move(
                        id, from + "running", "interrupted", "awaiting_continue",
                        head = response.head(), contextSha = response.contextSha(),
                    )
                    return
                }
                // Moves only from from: sending becomes running, running stays running. The status
                // check below confirms that it applied.
                store.move(
                    id, from, "running",
                    head = response.head(), contextSha = response.contextSha(),
                )
                if (store.get(id)?.status != "running") return
                steps += 1
                val write = writer(id, setOf("running")) ?: return
                response = post(id, "/v1/assistant/requests/$id/continue", json(
                    "kind" to "assistantContinue",
                    "requestId" to id,
                    "step" to next.getInt("step"),
                    "prepared" to next.getString("prepared"),
                    "retry" to false,
                    "writer" to write,
                ), setOf("running")) ?: return
            }
            else -> {
                terminal(id, from + "running", response)
                return
            }
        }
    }

    /**
     * Polls until the request leaves running. A dispatching reply keeps polling; any other status
     * goes to handle with running as the expected status. A 404 interrupts as not_admitted, and
     * other server faults interrupt with their code.
     */
    private suspend fun poll(id: String, drive: Boolean) {
        val expected = setOf("running")
        var networkFailures = 0
        val started = System.nanoTime()
        var index = 0
        while (true) {
            if (store.get(id)?.status != "running") return
            var response: JSONObject? = null
            try {
                val transport = transport() ?: throw IOException("not_connected")
                response = transport.request("/v1/assistant/requests/$id", null)
            } catch (failure: HttpFault) {
                // A 404 for a review whose progress is still active keeps polling.
                var active = false
                // For a review, a 404 may come while the server still reports the progress as
                // active; only then does polling go on.
                if (failure.status == 404 && store.get(id)?.purpose == "DAY_REVIEW") {
                    try {
                        transport()?.request("/v1/assistant/requests/$id/progress", null)?.let {
                            store.rememberProgress(id, it)
                            active = it.optBoolean("active")
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                    }
                }
                if (!active) {
                    pollInterrupt(
                        id,
                        expected,
                        if (failure.status == 404) "not_admitted" else failure.code,
                    )
                    return
                }
            } catch (_: IOException) {
                if (++networkFailures >= observeNetworkFailures) {
                    pollInterrupt(id, expected, "status_unknown")
                    return
                }
            } catch (unexpected: Exception) {
                // CancellationException must propagate so the job actually stops; any other
                // unexpected failure interrupts.
                if (unexpected is CancellationException) throw unexpected
                pollInterrupt(id, expected, "status_unknown")
                return
            }
            if (response != null) {
                store.rememberProgress(id, response)
                if (response.optString("status") != "dispatching") {
                    handle(id, expected, response, drive)
                    return
                }
                // Reset only on a dispatching reply; a pass that survived a 404 through active
                // progress does not reset the count.
                networkFailures = 0
            }
            val elapsed = (System.nanoTime() - started) / 1_000_000
            // Checked after each pass, so a request that is still dispatching at ten minutes
            // becomes interrupted with still_running.
            if (elapsed >= observeLimitMs) {
                pollInterrupt(id, expected, "still_running")
                return
            }
            delay(observeDelaysMs.getOrElse(index) { observeDelaysMs.last() })
            index += 1
        }
    }

    private fun pollInterrupt(id: String, expected: Set<String>, code: String?) {
        store.move(id, expected, "interrupted", code)
    }

    private fun terminal(id: String, expected: Set<String>, response: JSONObject) {
        // The code is taken only when the body has an error key; otherwise it is null.
        val code = if (response.has("error")) response.nullable("error") else null
        when (response.optString("status")) {
            "completed" -> {
                store.move(
                    id, expected, "completed", null, response.nullable("reply"),
                    head = response.head(), contextSha = response.contextSha(),
                )
                ensureSync()
            }
            "failed" -> {
                store.move(
                    id, expected, "failed", code,
                    head = response.head(), contextSha = response.contextSha(),
                )
                ensureSync()
            }
            "retryable" -> {
                store.move(
                    id, expected, "retryable", code,
                    head = response.head(), contextSha = response.contextSha(),
                )
            }
            "unknown" -> {
                store.move(
                    id, expected, "unknown", code,
                    head = response.head(), contextSha = response.contextSha(),
                )
                ensureSync()
            }
            "cancelled" -> {
                store.move(
                    id, expected, "cancelled", code,
                    head = response.head(), contextSha = response.contextSha(),
                )
                ensureSync()
            }
            else -> store.move(id, expected, "interrupted", "status_unknown")
        }
    }
}
