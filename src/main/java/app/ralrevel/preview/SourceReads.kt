/*
 * Gates reads against a drain. Each read waits while a drain is closing, then runs check, whose
 * non-null text rejects it with CollectionNotAdmitted, and counts itself in inFlight until it
 * ends. drain closes the gate and waits up to a timeout for inFlight to reach zero. A depth
 * counter pairs nested drains with reopen calls, so the gate opens after the last one. One lock
 * guards all state, with a single condition signalled on every change.
 */
package app.ralrevel.preview

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class SourceReads(private val check: () -> String?) {
    @Volatile
    internal var admitted: (() -> Unit)? = null
    private val lock = ReentrantLock()
    private val changed: Condition = lock.newCondition()
    private var inFlight = 0
    private var closing = false
    private var owner: Thread? = null
    private var depth = 0

    private fun begin() {
        // check runs only after closing is false; a rejection leaves inFlight unchanged.
        lock.withLock { while (closing) changed.await(); check()?.let { throw CollectionNotAdmitted(it) }; inFlight += 1 }
    }

    private fun end() {
        lock.withLock { inFlight -= 1; changed.signalAll() }
    }

    suspend fun <T> read(block: suspend () -> T): T {
        begin()
        try {
            admitted?.invoke()
            return block()
        } finally { end() }
    }

    fun <T> readNow(block: () -> T): T {
        begin()
        try {
            admitted?.invoke()
            return block()
        } finally { end() }
    }

    // Re-entrant for the owning thread; waits until in-flight reads have finished.
    fun drain(timeoutMs: Long = 30_000) {
        lock.withLock {
            val current = Thread.currentThread()
            // A nested drain on the owning thread only raises depth and does not wait again.
            if (closing && owner === current) {
                depth += 1
                return
            }
            closing = true
            owner = current
            depth = 1
            try {
                var remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
                while (inFlight > 0) {
                    // On timeout BackupFault is thrown, and the catch below reopens the gate and
                    // wakes waiting readers.
                    if (remaining <= 0) throw BackupFault("collection_busy", true)
                    remaining = changed.awaitNanos(remaining)
                }
            } catch (failure: Throwable) {
                closing = false
                owner = null
                depth = 0
                changed.signalAll()
                throw failure
            }
        }
    }

    fun reopen() {
        lock.withLock {
            // Calls from a thread that did not drain are ignored.
            if (!closing || owner !== Thread.currentThread()) return
            depth -= 1
            if (depth > 0) return
            closing = false
            owner = null
            changed.signalAll()
        }
    }

    internal val closingNow: Boolean get() = lock.withLock { closing }
    internal val inFlightNow: Int get() = lock.withLock { inFlight }
}
