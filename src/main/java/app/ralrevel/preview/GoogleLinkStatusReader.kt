/*
 * Reads the Google link status for the current identity, with each read done under a single-use
 * Pass. admit registers a Pass in passes, and resolve or still enter it once, do their work, and
 * close it in a finally block. Closing removes the pass and signals idle. closeAdmission and drain
 * stop further admissions and revoke passes that have not entered yet, and drain then waits for
 * the entered ones to close. resolve checks the identity key again after each outside call and
 * reports "stale" if it changed.
 */
package app.ralrevel.preview

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Reads the Google link status for the current identity. Each read runs
 * under a [Pass]; admission can be closed and passes in flight drained.
 */
public class GoogleLinkStatusReader internal constructor(
    private val g: PreviewGraph,
    private val runtime: ReturnRuntime,
) {
    private val lock = ReentrantLock()
    /**
     * Signalled whenever a pass closes or admission closes; drain waits on it.
     */
    private val idle = lock.newCondition()
    private var open = true
    /**
     * Holds admitted passes until they close or are revoked.
     */
    private val passes = LinkedHashSet<Pass>()

    private fun <T> locked(block: () -> T): T = lock.withLock(block)

    public inner class Pass internal constructor() {
        private var closed = false
        private var entered = false
        // Succeeds at most once, and never after close or revocation.
        public fun enter(): Boolean {
            var ok = false
            locked { if (!closed && !entered) { entered = true; ok = true } }
            return ok
        }
        public fun close() = locked {
            if (!closed) {
                closed = true
                passes.remove(this)
                idle.signalAll()
            }
        }

        /** Closes a pass that has not entered yet; returns whether it did. */
        internal fun revokeIfWaiting(): Boolean = if (!entered && !closed) {
            // Runs only under the lock, from the removeAll calls in closeAdmission and drain, so a
            // revoked pass is removed there and its later enter returns false.
            closed = true
            true
        } else {
            false
        }
    }

    public fun admit(): Pass? = locked {
        // Once admission is closed or the runtime is shutting down, no pass is issued.
        if (!open || runtime.shuttingDown) return@locked null
        Pass().also(passes::add)
    }

    internal fun closeAdmission() {
        locked {
            open = false
            // Passes that have already entered stay in the set so drain can still wait for them.
            passes.removeAll { it.revokeIfWaiting() }
            idle.signalAll()
        }
    }

    internal fun drain(timeoutMs: Long): Boolean = locked {
        open = false
        passes.removeAll { it.revokeIfWaiting() }
        var left = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // awaitNanos returns the time left, so 50 ms starts at 50,000,000 ns and the loop ends
        // when the set empties or the time runs out.
        while (passes.isNotEmpty() && left > 0) left = idle.awaitNanos(left)
        // True only if every pass closed within the timeout.
        passes.isEmpty()
    }

    internal val active: Int
        get() = locked { passes.size }

    public data class Bound(val status: GoogleLinkStatus, val key: IdentityKey?)

    private fun lost(code: String): Bound = Bound(GoogleLinkStatus.Unknown(code), null)

    /**
     * Called with "status" or "check" just before a pass is entered.
     */
    @Volatile
    internal var beforeEntry: ((String) -> Unit)? = null

    public fun key(): IdentityKey? {
        try {
            val id = g.link.identity
            val owner = id?.opt("userId") as? String
            val installation = id?.opt("installationId") as? String
            val device = id?.opt("deviceId") as? String
            val mode = g.link.mode
            // Yields a key only for mode "new" or "restore", non-empty ids, no hold or barrier,
            // and existing keys whose id equals the installation.
            if (runtime.shuttingDown || g.hold.reason() != null || g.link.returnBarrier() != null ||
                mode !in setOf("new", "restore") || owner.isNullOrEmpty() ||
                installation.isNullOrEmpty() || device.isNullOrEmpty() ||
                !g.link.keys.exists || g.link.keys.id != installation) return null
            // mode is non-null here because it matched one of the two modes.
            return IdentityKey(owner, installation, device, mode!!, g.databaseName, g.filesName)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
    }

    public fun resolve(
        owner: String,
        installation: String,
        cache: GoogleDisplayCache,
    ): GoogleLinkStatus =
        admit()?.let { resolve(it, owner, installation, cache).status } ?: GoogleLinkStatus.Unknown("closed")

    public fun resolve(
        pass: Pass,
        owner: String,
        installation: String,
        cache: GoogleDisplayCache?,
    ): Bound {
        try {
            beforeEntry?.invoke("status")
            if (!pass.enter()) return lost("closed")
            val key = key()
            // The caller's owner and installation must still match the live identity.
            if (key == null || key.owner != owner || key.installation != installation) {
                return lost("ineligible")
            }
            val identity = try {
                runtime.engine.identities(key.owner, key.installation).firstOrNull()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An identity change during a failed call is reported as "stale" rather than the
                // engine's error code.
                return if (key() != key) lost("stale")
                else Bound(GoogleLinkStatus.Unknown(ReturnEngine.code(e)), key)
            }
            if (key() != key) return lost("stale")
            if (identity == null) return Bound(GoogleLinkStatus.NotLinked, key)
            // Without a cache, the runtime's display cache is used.
            val name = (cache ?: runtime.display).read(key.owner)?.name
            if (key() != key) return lost("stale")
            return Bound(GoogleLinkStatus.Linked(identity, name), key)
        } finally {
            // Always closes the pass, which lets drain finish.
            pass.close()
        }
    }

    public fun still(pass: Pass, expected: IdentityKey): Boolean {
        try {
            beforeEntry?.invoke("check")
            // Consumes the pass; true only if it entered and the key is unchanged.
            return pass.enter() && key() == expected
        } finally {
            pass.close()
        }
    }
}
