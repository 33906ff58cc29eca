package app.ralrevel.preview

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The processwide write gate for replacement.  It derives its hold from [HoldPolicy], using
 * the link view, the record evidence, the local pointer and the journal entry.
 *
 * Ordinary mutations run under [admit], a shared hold that is acquired, checked against the
 * live state, and only then performs the write.  [exclusive] takes the write lock, so it waits
 * for every admitted write to drain and runs with none in flight.
 *
 * Each publication carries a monotonic [epoch] so a slow older refresh can never overwrite a
 * newer one.
 */
class ReplaceHold(
    private val link: () -> LinkView,
    private val records: () -> String,
    private val pointer: () -> String?,
    // The backup-lifecycle code; an unreadable probe leaves it null.
    private val journal: () -> String?,
) : WriteGate {
    /** Shared for admitted writes, exclusive for a settlement that must be write-free. */
    val lock = ReentrantReadWriteLock()

    private class State(
        val epoch: Long,
        val held: String?,
        val view: LinkView,
        val records: String,
        val pointer: String?,
        val journal: String?,
    )

    /**
     * Starts held as "initializing", so every admission and statement is refused until the first
     * refresh publishes.
     */
    private val state = AtomicReference(
        State(0L, "initializing", LinkView.UNREADABLE, "none", null, null),
    )
    val changes = MutableStateFlow(0L)
    internal val epoch: Long get() = state.get().epoch

    private fun signal() {
        changes.update { it + 1 }
    }

    /**
     * Re-derives the held state from the probes.  The epoch advances first and the
     * publication is accepted only if no newer epoch has been stamped meanwhile.
     */
    fun refresh() {
        // Only the epoch moves here; the published hold stays unchanged until this refresh wins
        // its publication.
        val epoch = state.updateAndGet {
            State(it.epoch + 1, it.held, it.view, it.records, it.pointer, it.journal)
        }.epoch
        // Each probe reads a different source, so an exception must not blank the others.
        val view = try {
            link()
        } catch (e: Exception) {
            LinkView.UNREADABLE
        }
        val records = try {
            this.records()
        } catch (e: Exception) {
            "unreadable"
        }
        val pointer = try {
            this.pointer()
        } catch (e: Exception) {
            "pointer_unreadable"
        }
        val journal = try {
            this.journal()
        } catch (e: Exception) {
            null
        }
        val next = State(epoch, HoldPolicy.reason(view, records, pointer), view, records, pointer, journal)
        // getAndUpdate returns the prior state, so an equal epoch means this publication replaced
        // it; a later refresh or invalidate leaves its newer state untouched.
        val newer = state.getAndUpdate {
            if (it.epoch == epoch) next else it
        }
        // Observers are signalled only when the hold reason actually changes, not on every
        // refresh.
        if (newer.epoch == epoch && newer.held != next.held) signal()
    }

    /**
     * Marks the link unreadable and advances the epoch, so older link probes are rejected.
     */
    fun invalidate() {
        // Bumping the epoch makes any refresh already in flight lose its publication, so a stale
        // readable link cannot overwrite this.
        val previous = state.getAndUpdate {
            State(it.epoch + 1, "link_unreadable", LinkView.UNREADABLE, it.records, it.pointer, it.journal)
        }
        if (previous.held != "link_unreadable") signal()
    }

    /** The current hold reason, or null when nothing holds. */
    fun reason(): String? = state.get().held

    val barrier: ReplaceBarrier? get() = state.get().view.barrier

    /** The admission decision for an ordinary mutation, against purpose and lifecycle code. */
    fun admits(purpose: String): Boolean = state.get().let {
        HoldPolicy.admits(purpose, it.view, it.records, it.pointer, it.journal)
    }

    /** The blocker for returning a reviewable checkpoint, or null. */
    fun returnBlock(): String? = state.get().let { HoldPolicy.returnBlocked(it.records, it.pointer) }

    /** Throws while the gate is held. */
    fun check() {
        reason()?.let { throw ReplacementHold(it) }
    }

    /** Admits one ordinary mutation: a shared hold to reserve, check, then act. */
    fun <T> admit(block: () -> T): T = lock.read {
        // The check runs inside the read lock, so an exclusive block cannot start between the
        // check and the write.
        check()
        block()
    }

    /**
     * Runs a block with no admitted write in flight.  The write lock is awaited for up to
     * 30 seconds; the state is refreshed before the lock is released.
     */
    fun <T> exclusive(block: () -> T): T {
        val write = lock.writeLock()
        // Waiting is bounded; a timeout fails with replace_busy instead of blocking indefinitely.
        if (!write.tryLock(30, TimeUnit.SECONDS)) throw BackupFault("replace_busy", true)
        return try {
            block()
        } finally {
            // Refreshing before unlocking means writes admitted afterwards are checked against the
            // state the block left.
            refresh()
            write.unlock()
        }
    }

    /** Runs one mutation under the shared hold. */
    override fun <T> write(block: () -> T): T = lock.read(block)

    /**
     * Evaluated per statement against the live state: throws while held, unless a settlement
     * is admitted, the table is local state, or an account deletion touches the local diary.
     */
    override fun statement(table: String?) {
        val held = reason() ?: return
        // A null settling flag counts as not settling.
        if (ReplaceScope.settling.get() == true && admits("settlement")) return
        if (table != null && table in HoldPolicy.LOCAL_STATE) return
        if (held == "account_deleted" && HoldPolicy.localDiary(table)) return
        throw ReplacementHold(held)
    }

    /** Whether tombstone physical deletion may freeze the keyless base. */
    override fun freezeAllowed(): Boolean = reason() == null
}
