package app.ralrevel.preview

import android.os.SystemClock

/**
 * Message-accept timing measured from a monotonic click clock.
 *
 *   - Each send captures a **monotonic click clock** (`SystemClock.elapsedRealtime()`
 *     by default) stored in a [Record] keyed by `requestId`. This is the
 *     origin for every timing that follows.
 *   - The message-accepted duration is recorded only when the receipt's
 *     (seq, op_id) matches the operation bound to the message.
 *   - The first send carries two header duration values:
 *     `X-Assistant-Message-Accepted-Ms` and `X-Assistant-Request-Sent-Ms`,
 *     both expressed as deltas from the click clock.
 *
 * The single click clock anchors all three durations; they are measured
 * from ZERO at click, never "gap from sent to accept".
 *
 * Tests construct one with a fake clock.
 */
class AssistantClientTimings(
    /** Monotonic click reader. Default: elapsedRealtime. Tests inject a fake. */
    @Volatile var clockMs: () -> Long = defaultMonotonicMs,
) {
    /**
     * Internal per-request record. Immutable origin plus mutable downstream
     * elapsed slots.
     */
    private class Record(
        val requestId: String,
        val messageId: String,
        val process: String,
        /** Monotonic click clock captured for the request. */
        val clickElapsedMs: Long,
        /** Seq bound to the message (null until bindOperation). */
        var boundSeq: Long? = null,
        var boundOpId: String? = null,
        /** Milliseconds from click to the matching receipt. */
        var acceptedDurationMs: Long? = null,
        /** Milliseconds from click to the first send. */
        var sentDurationMs: Long? = null,
        /** Milliseconds from click to the 202 response. */
        var response202DurationMs: Long? = null,
    )

    /**
     * The lock guards both maps and every mutable Record field.
     */
    private val lock = Any()
    private val byRequest = LinkedHashMap<String, Record>()
    private val byMessage = HashMap<String, Record>()

    /** Thread-local click clock set by [withClick]; read by [currentOrCaptureClick]. */
    private val threadClick = ThreadLocal<Long?>()

    /** Capture the monotonic click time. Caller passes to registerRequest. */
    fun captureClick(): Long = clockMs()

    /**
     * Push a click clock onto the current thread for the duration of [block].
     * Calls nested inside the block pick it up via [currentOrCaptureClick].
     *
     * When [block] finishes the thread-local is restored to whatever it was
     * BEFORE the call (cleared if this is the outermost scope), so nested
     * withClick calls on the same thread do not clobber the outer scope.
     */
    fun <T> withClick(clickElapsedMs: Long, block: () -> T): T {
        /**
         * The prior value is saved so nested scopes can restore it instead of clearing the outer
         * click.
         */
        val previous = threadClick.get()
        threadClick.set(clickElapsedMs)
        return try {
            block()
        } finally {
            // Removing rather than storing null avoids leaving a value on pooled threads.
            if (previous == null) {
                threadClick.remove()
            } else {
                threadClick.set(previous)
            }
        }
    }

    /** Read the thread's current click clock or fall back to a fresh capture. */
    fun currentOrCaptureClick(): Long = threadClick.get() ?: clockMs()

    fun registerRequest(
        requestId: String,
        messageId: String,
        process: String,
        clickElapsedMs: Long,
    ) {
        synchronized(lock) {
            // Evict the oldest records once the cap is reached.
            while (byRequest.size >= MAX_TRACKED) {
                // LinkedHashMap keeps insertion order, so the first entry is the oldest. Using >=
                // leaves at most MAX_TRACKED records after the insert.
                val firstKey = byRequest.entries.first().key
                byRequest.remove(firstKey)?.let { removed ->
                    byMessage.remove(removed.messageId)
                }
            }
            val r = Record(requestId, messageId, process, clickElapsedMs)
            // Re-registering an existing requestId replaces its record but keeps its original
            // eviction position.
            byRequest[requestId] = r
            byMessage[messageId] = r
        }
    }

    /** Bind the server-issued (seq, op_id) for the message so the receipt render can match. */
    fun bindOperation(messageId: String, seq: Long, opId: String) {
        synchronized(lock) {
            val r = byMessage[messageId] ?: return
            // The first binding wins, and later binds for the same message are ignored.
            if (r.boundSeq == null) {
                r.boundSeq = seq
                r.boundOpId = opId
            }
        }
    }

    /** Called on the receipt render; records the click-to-accept duration once if (seq, opId) matches. */
    fun onMessageReceiptAccepted(messageId: String, seq: Long, opId: String) {
        // The clock is read before taking the lock, so time spent waiting on the lock is not
        // counted in the duration.
        val now = clockMs()
        synchronized(lock) {
            val r = byMessage[messageId] ?: return
            // A receipt that arrives before bindOperation is dropped rather than matched, and is
            // not retried later.
            val boundSeq = r.boundSeq ?: return
            if (boundSeq != seq || r.boundOpId != opId) return
            if (r.acceptedDurationMs == null) {
                // Only the first matching receipt sets the value. A clock reading earlier than the
                // click is clamped to 0. For example, click 1000 and now 1250 gives 250.
                r.acceptedDurationMs = (now - r.clickElapsedMs).coerceAtLeast(0L)
            }
        }
    }

    /**
     * Timing headers for the first send. Empty when the request is unknown,
     * belongs to another process, or the accepted duration exceeds the sent one.
     */
    fun headersForFirstSend(requestId: String, currentProcess: String): Map<String, String> {
        val now = clockMs()
        return synchronized(lock) {
            val r = byRequest[requestId] ?: return@synchronized emptyMap()
            if (r.process != currentProcess) return@synchronized emptyMap()
            // Only the first call records the send time, so repeated calls return the same sent
            // value.
            if (r.sentDurationMs == null) {
                r.sentDurationMs = (now - r.clickElapsedMs).coerceAtLeast(0L)
            }
            // A value outside 0..MAX_DURATION_MS is omitted on its own instead of being clamped.
            val accepted = r.acceptedDurationMs?.takeIf { it in 0..MAX_DURATION_MS }
            val sent = r.sentDurationMs?.takeIf { it in 0..MAX_DURATION_MS }
            // Never emit the pair if sent < accepted.
            if (accepted != null && sent != null && accepted > sent) {
                return@synchronized emptyMap()
            }
            buildMap(2) {
                if (accepted != null) put(HEADER_MESSAGE_ACCEPTED, accepted.toString())
                if (sent != null) put(HEADER_REQUEST_SENT, sent.toString())
            }
        }
    }

    /**
     * Records the click-to-202 duration once for a request registered by the
     * same process.
     */
    @Suppress("unused")
    fun onRequestAccepted202(requestId: String, currentProcess: String) {
        val now = clockMs()
        synchronized(lock) {
            val r = byRequest[requestId] ?: return
            if (r.process != currentProcess) return
            if (r.response202DurationMs == null) {
                r.response202DurationMs = (now - r.clickElapsedMs).coerceAtLeast(0L)
            }
        }
    }

    /** Immutable view of a request's timings. */
    data class Snapshot(
        val requestId: String,
        val messageId: String,
        val process: String,
        val clickElapsedMs: Long,
        val boundSeq: Long?,
        val boundOpId: String?,
        val messageAcceptedMs: Long?,
        val requestSentMs: Long?,
        val response202Ms: Long? = null,
    )

    /**
     * The copy is taken under the lock, so all fields come from one consistent moment.
     */
    fun snapshot(requestId: String): Snapshot? = synchronized(lock) {
        byRequest[requestId]?.let {
            Snapshot(
                requestId = it.requestId,
                messageId = it.messageId,
                process = it.process,
                clickElapsedMs = it.clickElapsedMs,
                boundSeq = it.boundSeq,
                boundOpId = it.boundOpId,
                messageAcceptedMs = it.acceptedDurationMs,
                requestSentMs = it.sentDurationMs,
                response202Ms = it.response202DurationMs,
            )
        }
    }

    companion object {
        const val HEADER_MESSAGE_ACCEPTED = "X-Assistant-Message-Accepted-Ms"
        const val HEADER_REQUEST_SENT = "X-Assistant-Request-Sent-Ms"
        private const val MAX_TRACKED = 128
        // Upper bound on a reported duration: 7 days.
        const val MAX_DURATION_MS: Long = 7L * 24L * 60L * 60L * 1000L

        /**
         * Default monotonic clock. `SystemClock.elapsedRealtime()` is not
         * affected by wall-clock changes. Tests inject a fake `clockMs`
         * closure so they don't depend on this default.
         */
        internal val defaultMonotonicMs: () -> Long = {
            // Falls back to `System.nanoTime()` where
            // `SystemClock.elapsedRealtime()` throws (no Android runtime).
            try {
                SystemClock.elapsedRealtime()
            } catch (e: RuntimeException) {
                // This converts nanoseconds to milliseconds. Its origin differs from
                // elapsedRealtime, so durations hold only because click and later readings come
                // from the same clock.
                System.nanoTime() / 1_000_000L
            }
        }
    }
}
