package app.ralrevel.preview

import java.time.Instant

/**
 * The boundary a return acts through. Only primitives, [ReturnContext],
 * [ReturnBarrier], [RawAnswer] and [ReplaceHydration] cross it.
 */
interface ReturnPort {
    /** Begins a return for [shown] under [op]. */
    fun begin(shown: ReturnContext, op: String, audience: String): ReturnBarrier

    /** Whether local content for [shown] is still occupied; false unless overridden. */
    fun localOccupied(shown: ReturnContext): Boolean = false

    /** Whether this host has an isolation facility at all. */
    fun canIsolate(): Boolean = false

    /** The isolated form of [begin]; refuses with `isolation_unavailable` unless overridden. */
    fun beginIsolated(shown: ReturnContext, op: String, audience: String, freshCandidate: Boolean = false): Pair<ReturnBarrier, ReturnContext> =
        throw ReturnRefused("isolation_unavailable")

    /** Releases the local hold of a prepared [op] with the `local_prepared` proof. */
    fun releasePrepared(op: String, dropCandidate: Boolean = false) =
        release(op, "local_prepared")

    /** Applies [next] to the current barrier under [op] and returns the result. */
    fun advance(op: String, next: (ReturnBarrier) -> ReturnBarrier): ReturnBarrier

    /** The current barrier. */
    fun barrier(): ReturnBarrier?

    fun display(owner: String, name: String?)

    /** Releases the local mirror held under [op] with [proof]. */
    fun release(op: String, proof: String)

    /**
     * The default does nothing, so a host only overrides it when it has a key to reconcile.
     */
    fun reconcileKey() {}

    /** Hydrates the owner of [b], reporting [progress]. */
    fun hydrate(b: ReturnBarrier, progress: (String) -> Unit): ReplaceHydration

    fun point(b: ReturnBarrier)

    fun availability(): RawAnswer

    fun connect()

    fun entry(): String?

    fun changed()

    /** A request made with a returned installation's own identity. */
    fun identityCall(owner: String, installation: String, method: String, path: String, body: ByteArray?): RawAnswer

    fun settlePost(op: String, answer: RawAnswer?, failure: String?): String

    fun settleObservation(op: String, route: String, answer: RawAnswer?, failure: String?): String

    /** A server call that returns the raw backend answer. */
    fun call(op: String, route: String, body: ByteArray?): RawAnswer

    /** The current time. */
    fun now(): Instant

    /** The currently open context. */
    fun context(): ReturnContext?
}
