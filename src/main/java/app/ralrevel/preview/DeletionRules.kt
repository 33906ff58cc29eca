/*
 * Validation and state rules for an account-deletion record: format checks for identifiers, a
 * table of allowed phase moves, guards on record updates, route dispatch checks, and folding a
 * server status into the local record. transition compares an old and a proposed record and
 * returns null when the update is allowed, or a reason code for the first rule it breaks. onStatus
 * and schedule return modified copies rather than changing the record they are given. When
 * onStatus sees the current admission again while the record is confirming or received, it sets
 * retryAdmission, and that is the only way retryable and transition let a received record go back
 * to confirming. code reduces exceptions to short strings.
 */
package app.ralrevel.preview

import java.io.IOException
import java.time.Duration
import java.time.Instant

object DeletionRules {
    const val TERMS = "account-deletion-1"

    private val UUID_RE =
        Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    // Allowed phase transitions; staying in the same phase is always allowed.
    private val EDGES =
        mapOf(
            "prepared" to setOf("admitted", "cancelled", "received", "accepted", "completed"),
            "admitted" to setOf("confirming", "cancelled", "received", "accepted", "completed"),
            "confirming" to setOf("received", "accepted", "completed", "cancelling", "cancelled"),
            "received" to setOf("accepted", "completed", "cancelling", "cancelled", "confirming"),
            "cancelling" to setOf("received", "accepted", "completed", "cancelled"),
            "accepted" to setOf("completed"),
            "completed" to emptySet(),
            "cancelled" to emptySet(),
        )
    /**
     * Delay in seconds for each check count, from 30 s up to 21600 s; counts past the end reuse
     * the last entry.
     */
    val BACKOFF_SECONDS = listOf(30L, 60L, 120L, 300L, 600L, 1800L, 3600L, 10800L, 21600L)
    /**
     * Equals the last backoff entry, 21600 seconds.
     */
    val MAX_WAIT: Duration = Duration.ofSeconds(BACKOFF_SECONDS.last())

    fun uuid(s: String): Boolean = UUID_RE.matches(s)

    fun hex64(s: String): Boolean = HEX64.matches(s)

    /**
     * True only when Instant.parse accepts the string; a parse exception is swallowed and gives
     * false.
     */
    fun time(s: String): Boolean = runCatching { Instant.parse(s) }.isSuccess

    /**
     * Rejects anything but 64 lowercase hex digits, decodes each pair into one of 32 bytes and
     * returns shaHex of those bytes; for example the pair "ab" parses to 171 and is stored as byte
     * -85. The finally block zeroes the decoded buffer even when shaHex throws.
     */
    fun hashOf(secretHex: String): String {
        if (!hex64(secretHex)) throw IllegalArgumentException("secret")
        val raw = ByteArray(32)
        for (i in raw.indices) raw[i] = secretHex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        return try {
            shaHex(raw)
        } finally {
            raw.fill(0)
        }
    }

    /**
     * PENDING is tested first, so a phase listed in both sets is reported as pending; any other
     * phase gives null.
     */
    fun holdClass(phase: String): String? =
        when {
            phase in DeletionPhase.PENDING -> "pending"
            phase in DeletionPhase.DELETED -> "deleted"
            else -> null
        }

    fun binds(r: DeletionRecord, c: DeletionContext): Boolean =
        r.userId == c.userId &&
            r.installationId == c.installationId &&
            r.origin == c.origin &&
            r.db == c.db

    /**
     * A move to the same phase passes before the table is read; an unknown from phase that differs
     * from to makes getValue throw NoSuchElementException.
     */
    fun edge(
        from: String,
        to: String,
    ): Boolean = from == to || to in EDGES.getValue(from)

    /**
     * Checks run in a fixed order, so a record that breaks several rules gets the code of the
     * first one.
     */
    fun transition(
        old: DeletionRecord,
        next: DeletionRecord,
    ): String? {
        // Identity fields, including created and collect, must match exactly; phase, flags,
        // secret, status fields and receipt times may still change.
        val identical =
            old.op == next.op &&
                old.hash == next.hash &&
                old.userId == next.userId &&
                old.installationId == next.installationId &&
                old.origin == next.origin &&
                old.db == next.db &&
                old.terms == next.terms &&
                old.created == next.created &&
                old.collect == next.collect
        if (!identical) return "deletion_record_mismatch"
        if (!edge(old.phase, next.phase)) return "deletion_phase"
        // Cancel intent and confirm-sent may be switched on but never back off.
        if (old.cancelIntent && !next.cancelIntent) return "deletion_sticky"
        if (old.confirmSent && !next.confirmSent) return "deletion_sticky"
        // An admission id may be set once from null, but after that it can be neither replaced nor
        // removed.
        if (old.admissionId != null && next.admissionId != old.admissionId) {
            return "deletion_admission"
        }
        // Confirm-sent can only turn on in the same update that leaves the record in confirming.
        if (next.confirmSent && !old.confirmSent && next.phase != "confirming") {
            return "deletion_confirm_phase"
        }
        // A move from received back to confirming needs old.retryAdmission to equal the current
        // admission, no cancel intent on either side, and retryAdmission cleared to null in next.
        if (
            old.phase == "received" &&
            next.phase == "confirming" &&
            (
                old.retryAdmission == null ||
                    old.retryAdmission != old.admissionId ||
                    old.cancelIntent ||
                    next.cancelIntent ||
                    next.retryAdmission != null
            )
        ) {
            return "deletion_retry_unproven"
        }
        if (next.confirmSent && !old.confirmSent && next.cancelIntent) {
            return "deletion_cancel_intent"
        }
        // The secret may change only to null, and only when next is in a CLEARED phase.
        if (next.secret != old.secret && (next.secret != null || next.phase !in DeletionPhase.CLEARED)) {
            return "deletion_secret"
        }
        // Receipt timestamps are write-once: they may be filled in from null but not changed
        // afterwards.
        if (
            (next.acceptedAt != old.acceptedAt && old.acceptedAt != null) ||
            (next.completedAt != old.completedAt && old.completedAt != null)
        ) {
            return "deletion_receipt"
        }
        return null
    }

    /**
     * Returns null when the record may be dispatched on this route for op, otherwise a reason
     * code. Cancel is never blocked, and unknown routes get deletion_route. Confirm also needs the
     * caller's admission to match the stored one, so a null admission always fails there.
     */
    fun dispatchable(
        route: String,
        r: DeletionRecord,
        op: String,
        admission: String?,
    ): String? =
        when (route) {
            "GET /v1/installation" -> if (r.op == op && r.phase in DeletionPhase.PENDING) null else "deletion_not_pending"
            "POST /v1/account/deletion/prepare" -> if (r.op == op && r.phase == "prepared" && !r.cancelIntent && r.admissionId == null) null else "deletion_not_preparing"
            "POST /v1/account/deletion" ->
                if (
                    r.op == op &&
                    r.phase == "confirming" &&
                    r.confirmSent &&
                    !r.cancelIntent &&
                    admission != null &&
                    r.admissionId == admission
                ) {
                    null
                } else {
                    "deletion_not_confirming"
                }
            "POST /v1/account/deletion/cancel" -> null
            else -> "deletion_route"
        }

    /**
     * A received record is retryable only while retryAdmission is set and equals its current
     * admission; any cancel intent rules out a retry.
     */
    fun retryable(r: DeletionRecord): Boolean =
        !r.cancelIntent &&
            (
                r.phase in setOf("prepared", "admitted", "confirming") ||
                    (
                        r.phase == "received" &&
                            r.retryAdmission != null &&
                            r.retryAdmission == r.admissionId
                    )
            )

    /**
     * Automatic checks need a secret, the autoCheck flag, a phase outside CLEARED, and a sign that
     * a request went out: confirm sent, the received phase, or a deleted phase.
     */
    fun autoEligible(r: DeletionRecord): Boolean =
        r.secret != null &&
            r.autoCheck &&
            r.phase !in DeletionPhase.CLEARED &&
            (r.confirmSent || r.phase == "received" || r.phase in DeletionPhase.DELETED)

    /**
     * A null nextCheckAt is due at once, and a time equal to now also counts as due; a malformed
     * stored time makes Instant.parse throw.
     */
    fun autoDue(
        r: DeletionRecord,
        now: Instant,
    ): Boolean = autoEligible(r) && (r.nextCheckAt == null || !Instant.parse(r.nextCheckAt).isAfter(now))

    /**
     * Check count n uses entry n-1, clamped to the list: 1 gives 30 s, 0 or less also gives 30 s,
     * and 9 or more gives 21600 s.
     */
    fun delay(checks: Int): Duration = Duration.ofSeconds(BACKOFF_SECONDS[(checks - 1).coerceIn(0, BACKOFF_SECONDS.lastIndex)])

    /**
     * Counts this check and sets nextCheckAt to now plus after, or to the backoff for the new
     * count. For example, a record with 0 checks and no after becomes 1 check, due in 30 s.
     */
    fun schedule(
        r: DeletionRecord,
        now: Instant,
        after: Duration?,
    ): DeletionRecord {
        val checks = r.checks + 1
        return r.copy(
            nextCheckAt = now.plus(after ?: delay(checks)).toString(),
            checks = checks,
        )
    }

    fun onStatus(
        r: DeletionRecord,
        s: DeletionStatus,
        now: Instant,
    ): DeletionRecord {
        // One timestamp serves both updated and checkedAt.
        val observed = now.toString()
        // Every status clears retryAdmission, so a retry mark lasts only until the next status
        // unless the admitted branch sets it again.
        val next =
            r.copy(
                updated = observed,
                status = s.state,
                checkedAt = observed,
                retryAdmission = null,
            )
        // A server state the local phase cannot reach is recorded but not applied.
        if ((s.state == "completed" && !edge(r.phase, "completed")) ||
            (s.state == "accepted" && r.phase !in DeletionPhase.DELETED && !edge(r.phase, "accepted"))
        ) {
            return next.copy(note = "status_conflict:${s.state}")
        }
        // Completed drops the secret and keeps any existing acceptedAt; accepted is ignored once a
        // deleted phase is reached; cancelled is applied only from a pending phase.
        return when (s.state) {
            "completed" ->
                if (r.phase == "completed") next else next.copy(secret = null, phase = "completed", acceptedAt = r.acceptedAt ?: s.acceptedAt, completedAt = s.completedAt ?: observed, note = null)
            "accepted" ->
                if (r.phase in DeletionPhase.DELETED) next else next.copy(phase = "accepted", acceptedAt = s.acceptedAt ?: observed, note = null)
            "admitted" ->
                if (r.phase == "prepared" && r.admissionId == null && s.admissionId != null && !r.cancelIntent) {
                    next.copy(phase = "admitted", admissionId = s.admissionId, note = "status_admitted")
                } else if (s.admissionId != null && r.admissionId != null && s.admissionId != r.admissionId) {
                    next.copy(note = "status_admission_other")
                } else if (s.admissionId != null && s.admissionId == r.admissionId && !r.cancelIntent && r.phase in setOf("confirming", "received")) {
                    next.copy(note = "status_admitted", retryAdmission = r.admissionId)
                } else {
                    next.copy(note = "status_admitted")
                }
            "cancelled" ->
                if (r.phase in DeletionPhase.PENDING) {
                    next.copy(secret = null, phase = "cancelled", note = "status_cancelled")
                } else {
                    next.copy(note = "status_cancelled_ignored")
                }
            "expired" -> next.copy(note = "status_expired")
            "received" -> if (r.phase in DeletionPhase.PENDING && r.phase != "received") next.copy(phase = "received", note = null) else next
            else -> next.copy(note = "status_not_found", autoCheck = r.autoCheck && r.phase !in DeletionPhase.DELETED)
        }
    }

    /**
     * Returns true only for an HttpFault showing the deletion cannot go ahead at this stage; any
     * other exception, and any stage other than prepare or confirm, gives false.
     */
    fun provesNotExecutable(
        stage: String,
        e: Exception,
    ): Boolean {
        val h = e as? HttpFault ?: return false
        return if (stage == "prepare") {
            // Because && binds tighter than ||, this is three alternatives: 409 with a listed
            // code, 403 with forbidden, or 400 with invalid.
            h.status == 409 &&
                h.code in
                setOf(
                    "deletion_admission_expired",
                    "deletion_cancelled",
                    "deletion_conflict",
                    "deletion_target_changed",
                    "deletion_terms_changed",
                ) ||
                h.status == 403 && h.code == "forbidden" ||
                h.status == 400 && h.code == "invalid"
        } else {
            stage == "confirm" &&
                h.status == 409 &&
                h.code in
                setOf(
                    "deletion_cancelled",
                    "deletion_admission_expired",
                    "deletion_admission_unknown",
                )
        }
    }

    /**
     * Branches are tried in order, so an exception matching several types gets the first. For
     * example, an HttpFault with status 409, code deletion_cancelled and no reason yields
     * "http:409:deletion_cancelled".
     */
    fun code(e: Exception): String =
        when (e) {
            is HttpFault -> "http:${e.status}:${e.code}${e.reason?.let { ":$it" } ?: ""}"
            is DeletionRefused -> "refused:${e.code}"
            is DispatchContextChanged -> "context_changed:${e.reason}"
            is ReplacementHold -> "hold:${e.reason}"
            is BackupFault -> "invalid:${e.code}"
            is IOException -> "network"
            else -> "error"
        }
}
