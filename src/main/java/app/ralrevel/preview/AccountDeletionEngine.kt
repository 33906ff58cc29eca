package app.ralrevel.preview

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Account deletion engine: drives prepare, confirm, cancel and status
 * polling of a journaled deletion operation through [DeletionLink] and
 * [DeletionHttp]. Every function is synchronous and run off the main
 * thread by the caller; the engine does not start its own threads.
 */
class AccountDeletionEngine(
    private val link: DeletionLink,
    private val http: DeletionHttp,
    /** Injectable entropy. */
    private val random: (ByteArray) -> Unit = { SecureRandom().nextBytes(it) },
    /** Injectable clock. */
    private val now: () -> Instant = { Instant.now() },
    /** Injectable operation-id source. */
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    /** Fired with the post-mutation record after every journal advance. */
    @Volatile var onChange: ((DeletionRecord?) -> Unit)? = null

    // A null record is passed through to the listener. The listener runs on the caller's thread,
    // often while the flow lock is held.
    private fun changed(r: DeletionRecord?): DeletionRecord? {
        onChange?.invoke(r)
        return r
    }

    /** Whole operations run one at a time. */
    private val flow = ReentrantLock()

    /** The journaled operation, or null when none exists. */
    fun record(): DeletionRecord? = link.record()

    private fun current(op: String): DeletionRecord {
        // A different op in the journal means the operation was replaced, and the flow stops.
        val r = link.record()?.takeIf { it.op == op }
            ?: throw DeletionRefused("operation_changed")
        return r
    }

    /**
     * The current context, refused when it no longer binds the
     * operation's owner and target.
     */
    private fun bound(r: DeletionRecord): DeletionContext {
        val ctx = link.context() ?: throw DeletionRefused("context_changed")
        // The context must still bind the record's owner and target before any request is sent.
        if (!DeletionRules.binds(r, ctx)) throw DeletionRefused("context_changed")
        return ctx
    }

    // Instant.toString gives an ISO-8601 UTC timestamp.
    private fun stamp(): String = now().toString()

    /** Start on the current account. */
    fun start(
        copy: String,
        shown: String?,
        precheck: (Boolean) -> String?,
    ): DeletionRecord = flow.withLock {
        // Both the precheck and this builder run inside begin; a throw from either writes nothing.
        val seed = link.begin({ precheck(false) }) { ctx ->
            // Re-check the visibly bound target and write nothing on
            // mismatch.
            if (shown != null && shown != ctx.userId) {
                throw DeletionRefused("target_changed")
            }
            val bytes = ByteArray(32).also(random)
            val secret = try {
                hexOf(bytes)
            } finally {
                // The raw entropy is wiped even if hex encoding throws; only the hex secret
                // outlives this block.
                bytes.fill(0)
            }
            val at = stamp()
            DeletionRecord(
                op = newId(),
                secret = secret,
                hash = DeletionRules.hashOf(secret),
                userId = ctx.userId,
                installationId = ctx.installationId,
                origin = ctx.origin,
                db = ctx.db,
                terms = "account-deletion-1",
                phase = "prepared",
                created = at,
                updated = at,
                copy = copy,
            )
        }
        // Listeners see the seeded record before any network call. drive then re-reads the record
        // by op id.
        changed(seed)
        drive(seed.op, precheck)
    }

    /**
     * Continue a recoverable hold through its retry path: unadmitted
     * work re-prepares, admitted work confirms. Cancel intent and
     * non-retryable phases have no retry path.
     */
    fun retry(precheck: (Boolean) -> String?): DeletionRecord = flow.withLock {
        val r = link.record() ?: throw DeletionRefused("no_operation")
        when {
            r.cancelIntent -> throw DeletionRefused("cancel_intent")
            !DeletionRules.retryable(r) -> throw DeletionRefused("phase_${r.phase}")
        }
        // Prepared and admitted records go through drive; the remaining retryable phases go
        // straight to confirm.
        if (r.phase == "prepared" || r.phase == "admitted") {
            drive(r.op, precheck)
        } else {
            confirm(r, precheck)
        }
    }

    /** prepare (unless already admitted) then confirm. */
    private fun drive(op: String, precheck: (Boolean) -> String?): DeletionRecord {
        var r = current(op)
        // Each step re-checks cancel intent. A failed prepare leaves the phase at prepared, so
        // confirm is skipped.
        if (r.phase == "prepared" && !r.cancelIntent) r = prepare(r)
        if (r.phase == "admitted" && !r.cancelIntent) r = confirm(r, precheck)
        return r
    }

    private fun prepare(r: DeletionRecord): DeletionRecord {
        val ctx = bound(r)
        val root = try {
            http.call(
                ctx, r.op, "deletion", "POST", "/v1/account/deletion/prepare",
                linkedMapOf(
                    "operationId" to r.op,
                    "receiptHash" to r.hash,
                    "userId" to r.userId,
                    "terms" to r.terms,
                ),
            )
        } catch (e: Exception) {
            return failed(r.op, e, "prepare", null)
        }
        val admitted: Pair<String, String> = DeletionReply.admission(root, r.op)
            ?: return note(r.op, "reply_invalid")
        val admission = admitted.first
        val commit = admitted.second
        // Record the admission as soon as prepare succeeds.
        var stored: DeletionRecord? = null
        try {
            // The admission is adopted only by a record that is still prepared, holds no admission
            // and has no cancel intent. Any other record is returned unchanged, and the check
            // below then cancels the admission on the server.
            stored = link.advance(r.op) { cur ->
                if (cur.cancelIntent || cur.phase != "prepared" || cur.admissionId != null) {
                    cur
                } else {
                    cur.copy(
                        phase = "admitted",
                        admissionId = admission,
                        notAfter = commit,
                        updated = stamp(),
                        note = null,
                    )
                }
            }
        } catch (e: DeletionRefused) {
        }
        changed(stored)
        val held = stored
        // The record no longer holds this admission: cancel it on the
        // server instead of adopting it.
        return if (held == null || held.cancelIntent || held.admissionId != admission) {
            cancelLate(r, admission)
            // This re-read throws operation_changed when the journal no longer holds this
            // operation.
            held ?: current(r.op)
        } else {
            held
        }
    }

    /**
     * The precheck must pass before the confirm is sent; a failed
     * precheck sends nothing and only notes its code.
     *
     * @return the record after a server reply, or the noted record
     *   when the precheck held the mutation back.
     */
    private fun confirm(
        r0: DeletionRecord,
        precheck: (Boolean) -> String?,
    ): DeletionRecord {
        // This runs before the context binding, and a failing code is only noted without any
        // request being sent.
        precheck(true)?.let { return note(r0.op, "precondition:$it") }
        val ctx = bound(r0)
        // Mark the confirm as sent before the request leaves.
        val r = try {
            // A received record may be confirmed again only when its retryAdmission equals its
            // current admission. Throwing inside the transition leaves the journal unchanged.
            link.advance(r0.op) { cur ->
                val door = cur.phase == "admitted" ||
                    cur.phase == "confirming" ||
                    (cur.phase == "received" &&
                        cur.retryAdmission == cur.admissionId)
                if (cur.cancelIntent || !door || cur.admissionId == null ||
                    cur.admissionId != r0.admissionId
                ) throw DeletionRefused("confirm_not_allowed")
                cur.copy(
                    phase = "confirming", confirmSent = true,
                    updated = stamp(), note = null, retryAdmission = null,
                )
            }!!
        } catch (e: DeletionRefused) {
            // A refused transition returns the current record.
            return current(r0.op)
        }
        changed(r)
        // The transition above refuses a null admission, so r holds one here.
        val admission = r.admissionId!!

        val root: LinkedHashMap<String, Any?> = try {
            http.call(
                ctx, r.op, "deletion", "POST", "/v1/account/deletion",
                linkedMapOf(
                    "operationId" to r.op,
                    "admissionId" to admission,
                    "receiptHash" to r.hash,
                ),
            )
        } catch (e: Exception) {
            // Passing the admission lets a proven failure release this confirmed hold. The prepare
            // and cancel failures pass null, so they release only unconfirmed holds.
            return failed(r.op, e, "confirm", r.admissionId)
        }
        // An unrecognised or missing state is noted and leaves the phase as it was.
        return when (val s = DeletionReply.state(root, r.op)) {
            "accepted" -> move(r.op, "accepted", null, null)
            "completed" -> move(r.op, "completed", null, null)
            "received" -> move(r.op, "received", null, null)
            else -> note(r.op, "reply_state:${s ?: "invalid"}")
        }
    }

    /**
     * Record cancel intent, then settle the cancel with the server.
     *
     * @return the record after the cancel settles.
     */
    fun cancel(): DeletionRecord {
        // The intent is written before the flow lock is taken, so a running flow sees cancelIntent
        // at its next journal step.
        val r0 = link.record() ?: throw DeletionRefused("no_operation")
        // Cancel intent is recorded without waiting for the flow lock;
        // only the network half of a cancel queues behind a running flow.
        val updated = link.advance(r0.op) { cur ->
            when {
                cur.phase in DeletionPhase.DELETED ->
                    throw DeletionRefused("too_late")
                cur.phase == "cancelled" -> cur
                // An unconfirmed operation is cancelled at once; a
                // confirmed one is cancelled on the server.
                !cur.confirmSent && cur.phase == "received" ->
                    throw DeletionRefused("received")
                !cur.confirmSent -> cur.copy(
                    secret = null,
                    phase = "cancelled", cancelIntent = true,
                    note = "cancelled_before_confirm",
                    updated = stamp(), retryAdmission = null,
                )
                else -> cur.copy(
                    phase = "cancelling", cancelIntent = true,
                    updated = stamp(), note = null, retryAdmission = null,
                )
            }
        }
        changed(updated)
        // This return leaves cancel() from inside the lock.
        flow.withLock { return settleCancel(r0.op) }
    }

    /**
     * Drive a recorded cancel intent to a server-confirmed release, or
     * send a late cancel when the operation is past the pending phases.
     */
    private fun settleCancel(op: String): DeletionRecord {
        val r = current(op)
        // Nothing is settled without a cancel intent or once the operation is deleted.
        if (!r.cancelIntent || r.phase in DeletionPhase.DELETED) return r
        // Past the pending phases, the admission cannot be released normally, so only a late
        // cancel is attempted.
        if (r.phase !in DeletionPhase.PENDING) {
            r.admissionId?.let { cancelLate(r, it) }
            return current(r.op)
        }
        val admission = r.admissionId
            ?: // No admitted prepare to release.
            return r
        val ctx = bound(r)

        val root: LinkedHashMap<String, Any?> = try {
            http.call(
                ctx, r.op, "deletion", "POST", "/v1/account/deletion/cancel",
                linkedMapOf(
                    "operationId" to r.op,
                    "admissionId" to admission,
                    "receiptHash" to r.hash,
                ),
            )
        } catch (e: Exception) {
            return failed(r.op, e, "cancel", null)
        }
        return when (val s = DeletionReply.state(root, r.op)) {
            "cancelled", "not_executable" ->
                release(r.op, "cancel_$s", admission)
            else -> note(r.op, "reply_state:${s ?: "invalid"}")
        }
    }

    /**
     * Best-effort cancel of an admission no flow owns. The descriptor is
     * picked from the journaled hold class; an unreadable journal counts
     * as deleted and sends nothing.
     */
    private fun cancelLate(r: DeletionRecord, admission: String) {
        // A journal that cannot be read counts as "deleted", which falls to the else branch and
        // sends nothing. The journal is read fresh here rather than taken from r.
        val holdClass = runCatching { link.record()?.holdClass }.getOrDefault("deleted")
        val descriptor = when (holdClass) {
            "pending" -> "deletion"
            // A null hold class still gets a cancel, but under the "ordinary" descriptor instead
            // of "deletion".
            null -> "ordinary"
            else -> return
        }
        val ctx = link.context()?.takeIf { DeletionRules.binds(r, it) } ?: return
        // The reply and any failure are ignored, and nothing is written to the journal.
        runCatching {
            http.call(
                ctx, r.op, descriptor, "POST", "/v1/account/deletion/cancel",
                linkedMapOf(
                    "operationId" to r.op,
                    "admissionId" to admission,
                    "receiptHash" to r.hash,
                ),
            )
        }
    }

    /**
     * Status poll, manual or when automatic polling is due. The whole
     * poll holds [flow].
     *
     * @return the record after the poll, the record untouched when
     *   nothing is due, or null when there is no operation.
     */
    fun check(manual: Boolean): DeletionRecord? {
        flow.withLock {
            val r = link.record() ?: return null
            // A cleared secret, as after a cancel or a cleared phase, leaves nothing to poll with.
            val secret = r.secret ?: return r // nothing to poll with
            // A manual poll skips the auto-eligibility check.
            if (!manual && !DeletionRules.autoEligible(r)) return r
            val ctx = link.context()
            // Only the origin is compared here. The status call itself uses the journaled origin
            // and secret, not the context.
            if (ctx == null || ctx.origin != r.origin) {
                // Origin changed: no outbound status request.
                throw DeletionRefused("origin_changed")
            }
            // The time is taken before the request, so scheduling counts from when the poll
            // started.
            val at = now()
            val status: DeletionStatus = try {
                DeletionStatus.of(http.status(r.origin, r.op, secret))
            } catch (e: Exception) {
                // An interruption propagates and is never recorded as a status failure.
                if (e is InterruptedException) throw e
                // A rate limit backs off for a minute.
                return schedule(
                    r.op, "status:${DeletionRules.code(e)}",
                    if (e is HttpFault && e.status == 429) Duration.ofSeconds(60L) else null,
                )
            }
            return changed(link.advance(r.op) { cur ->
                DeletionRules.schedule(
                    DeletionRules.onStatus(cur, status, at),
                    at, null,
                )
            })?.let { s ->
                // An admission the record does not hold is cancelled on
                // the server, never adopted.
                val admission = status.admissionId
                // A server-side admission that differs from the journaled one is cancelled, never
                // adopted.
                if (status.state == "admitted" && admission != null && s.admissionId != admission) {
                    cancelLate(s, admission)
                }
                s
            }?.let { s ->
                if (s.cancelIntent && s.phase in DeletionPhase.PENDING &&
                    status.state in setOf("admitted", "expired", "not_found")
                ) settleCancel(s.op) else s
            }?.let { s ->
                // A pending operation the server no longer finds is
                // resolved through an auth probe.
                if (status.state == "not_found" && s.phase in DeletionPhase.PENDING) {
                    // This non-local return leaves check() from inside the lock.
                    return probe(s)
                }
                return s
            }
        }
    }

    /**
     * Auth-only probe after a not-found status: notes whether the
     * installation call succeeded, failed with the account deleted, or
     * failed with another fault code.
     */
    private fun probe(r: DeletionRecord): DeletionRecord {
        val ctx = try {
            bound(r)
        } catch (e: DeletionRefused) {
            return r
        }
        val outcome: String = try {
            http.call(ctx, r.op, "deletion", "GET", "/v1/installation", null)
            "auth_ok"
        } catch (f: HttpFault) {
            // Only this code and reason pair is read as a deleted account; any other fault records
            // its code.
            if (f.code == "device_revoked" && f.reason == "account_deleted") "account_deleted"
            else f.code
        } catch (e: Exception) {
            // Other failures prove nothing: leave the record as it is.
            if (e is InterruptedException) throw e
            return r
        }
        return note(r.op, "status_not_found:$outcome")
    }

    // --- transitions --------------------------------------------------

    /**
     * Release the hold when the failure proves the stage did not
     * execute, otherwise only note the failure.
     */
    private fun failed(op: String, e: Exception, stage: String, admission: String?): DeletionRecord {
        // An interruption propagates and is never journaled.
        if (e is InterruptedException) throw e // cancellation, not data
        val desc = "$stage:${DeletionRules.code(e)}"
        // Only a failure proven not to have executed releases the hold; anything else might have
        // run on the server.
        return if (DeletionRules.provesNotExecutable(stage, e)) {
            release(op, desc, admission)
        } else {
            note(op, desc)
        }
    }

    /**
     * Cancel a pending hold that is unconfirmed or confirmed for this
     * admission; otherwise only note the code.
     */
    private fun release(op: String, desc: String, admission: String?): DeletionRecord =
        changed(link.advance(op) { cur ->
            if (cur.phase in DeletionPhase.PENDING && (!cur.confirmSent ||
                    (admission != null && cur.admissionId == admission))) {
                // The hold is released only when no confirm was sent, or the confirm belonged to
                // the given admission.
                cur.copy(
                    secret = null, phase = "cancelled",
                    updated = stamp(), note = desc,
                )
            } else {
                cur.copy(updated = stamp(), note = desc)
            }
        })!!

    /** Forward server-confirmed progress along an allowed edge. */
    private fun move(op: String, phase: String, acceptedAt: String?, completedAt: String?): DeletionRecord {
        // A repeated phase or a disallowed edge leaves the record as is. An existing acceptedAt or
        // completedAt is never overwritten.
        return changed(link.advance(op) { cur ->
            if (cur.phase == phase || !DeletionRules.edge(cur.phase, phase)) cur
            else cur.copy(
                phase = phase,
                secret = if (phase in DeletionPhase.CLEARED) null else cur.secret,
                updated = stamp(),
                acceptedAt = cur.acceptedAt ?: acceptedAt,
                completedAt = cur.completedAt ?: completedAt,
                note = null, nextCheckAt = null, checks = 0,
            )
        })!!
    }

    /** Record a note code without changing the phase. */
    private fun note(op: String, desc: String): DeletionRecord = changed(link.advance(op) { cur ->
        cur.copy(updated = stamp(), note = desc)
    })!!

    /** Note a status failure and reschedule the next poll. */
    private fun schedule(
        op: String,
        desc: String,
        after: Duration?,
    ): DeletionRecord {
        // A single timestamp serves as both updated and the base for the next poll.
        val at = now()
        return changed(link.advance(op) { cur ->
            DeletionRules.schedule(
                cur.copy(updated = at.toString(), note = desc),
                at, after,
            )
        })!!
    }
}
