/*
 * Pure checks on return barrier records, each answering with null when a step is allowed or a
 * short code string otherwise. accept compares the link identity before and after a change against
 * the barrier's source, adopt checks a descriptor against a barrier and its key, and cancels spots
 * a cancelled descriptor for the same barrier. transition limits how a stored barrier may be
 * rewritten, while release and activate decide whether a barrier may end. No state is kept between
 * calls.
 */
package app.ralrevel.preview

/** Return barrier checks; each returns null when allowed, else an error code. */
object ReturnRules {
    /**
     * Results are null (no barrier), "identity_changed", "same" or "observed"; installation,
     * device and kind must stay fixed and match the barrier's source before owner and writer are
     * looked at.
     */
    fun accept(previous: LinkIdentity?, next: LinkIdentity, ret: ReturnBarrier?, origin: String): String? {
        if (ret == null) return null
        if (previous == null || ret.origin != origin || previous.installation != next.installation ||
            previous.device != next.device || previous.kind != next.kind ||
            ret.source.installationId != next.installation || ret.source.deviceId != next.device
        ) return "identity_changed"
        // Owner and writer unchanged means the link is still the same identity, whatever phase or
        // post the barrier holds.
        if (previous.owner == next.owner && previous.writer == next.writer) return "same"
        // A different owner or writer counts as "observed" only once the barrier is sent with post
        // "unknown" and the earlier link was the barrier's source user and writer.
        if (ret.phase != "sent" || ret.post != "unknown" ||
            previous.owner != ret.source.userId || previous.writer != ret.source.writer
        ) return "identity_changed"
        return "observed"
    }

    /**
     * Drops kind; only owner, writer, installation and device are kept.
     */
    fun observedOf(i: LinkIdentity) =
        ReturnIdentity(i.owner, i.writer, i.installation, i.device)

    fun adopt(b: ReturnBarrier?, d: ReturnDescriptor, keyId: String?): String? {
        if (b == null) return "return_barrier_missing"
        if (b.phase != "sent") return "return_phase"
        // keyId must be present and equal the descriptor's installation id, besides the descriptor
        // matching the barrier's op and source.
        if (!d.committed || d.op != b.op || d.installationId != b.source.installationId ||
            keyId == null || keyId != d.installationId || d.deviceId != b.source.deviceId ||
            d.sourceUser != b.source.userId || d.sourceWriter != b.source.writer
        ) return "return_record_mismatch"
        val target = d.target ?: return "return_record_mismatch"
        // A target with the same user as the source is refused, so adoption always moves to
        // another user.
        if (target.userId == d.sourceUser) return "return_record_mismatch"
        // A recorded observed identity is optional; when present it must be the target user and
        // writer on the same installation and device.
        val observed = b.observed
        if (observed != null && (
            observed.userId != target.userId || observed.writer != target.writer ||
                observed.installationId != d.installationId || observed.deviceId != d.deviceId
            )
        ) return "return_record_mismatch"
        val session = d.session
        // The session, when given, must belong to the target and report its phone device as the
        // descriptor's device.
        if (session != null && (
            session.userId != target.userId || session.writer != target.writer ||
                session.installationId != d.installationId || session.deviceId != d.deviceId ||
                session.phoneDeviceId != d.deviceId
            )
        ) return "return_record_mismatch"
        return null
    }

    /**
     * Only the op, installation and device tie the cancelled descriptor to this barrier; users and
     * writers are not compared.
     */
    fun cancels(b: ReturnBarrier, d: ReturnDescriptor): Boolean =
        d.state == "cancelled" && d.op == b.op && d.installationId == b.source.installationId &&
            d.deviceId == b.source.deviceId

    // Fixed fields must not change; the phase may only move along the allowed pairs.
    fun transition(old: ReturnBarrier, next: ReturnBarrier): String? {
        // Any change to these fields makes the update a record mismatch, before phases are
        // compared.
        if (old.op != next.op || old.source != next.source || old.origin != next.origin ||
            old.mode != next.mode || old.db != next.db || old.files != next.files ||
            old.n != next.n || old.newDb != next.newDb || old.newFiles != next.newFiles ||
            old.created != next.created || old.audience != next.audience ||
            old.unsent != next.unsent || old.drafts != next.drafts
        ) return "return_record_mismatch"
        // Once committed or verified is set it may not change, judged by jsonEquals; a null old
        // value lets it be filled in.
        if (old.committed != null && !jsonEquals(old.committed, next.committed)) return "return_record_mismatch"
        if (old.verified != null && !jsonEquals(old.verified, next.verified)) return "return_record_mismatch"
        // sentAt may be added or dropped but two set values must agree.
        if (old.sentAt != null && next.sentAt != null && old.sentAt != next.sentAt) return "return_record_mismatch"
        // For example, sent/handed to sent/unknown passes, sent/handed to sent/handed passes only
        // with no observed identity, and sent/unknown back to handed fails.
        val ok = when (old.phase to next.phase) {
            "prepared" to "prepared" -> true
            "prepared" to "sent" -> next.post == "handed"
            "sent" to "sent" -> (old.post == "handed" && next.post in setOf("handed", "unknown") &&
                (next.post == "unknown" || next.observed == null)) || (old.post == "unknown" && next.post == "unknown")
            "sent" to "committed" -> next.committed != null
            "committed" to "committed", "committed" to "hydrating", "hydrating" to "hydrating",
            "hydrating" to "verified", "verified" to "activating",
            "activating" to "activating" -> true
            else -> false
        }
        return if (ok) null else "return_phase"
    }

    // Each proof releases the barrier only from its matching phase.
    fun release(b: ReturnBarrier?, op: String, proof: String): String? {
        // The op is checked before the proof, so a wrong op reports a mismatch even for an unknown
        // proof.
        if (b == null) return "return_barrier_missing"
        if (b.op != op) return "return_record_mismatch"
        return when (proof) {
            "local_prepared" -> if (b.phase == "prepared") null else "return_phase"
            "refused" -> if (b.phase == "sent" && b.post == "handed") null else "return_phase"
            "cancelled" -> if (b.phase != "sent") "return_phase" else {
                // A cancel is refused once the observed identity shows another user or writer than
                // the source.
                val o = b.observed
                if (o == null || (o.userId == b.source.userId && o.writer == b.source.writer)) null else "return_record_mismatch"
            }
            else -> "return_proof"
        }
    }

    fun activate(b: ReturnBarrier?, op: String, opened: String, pointerDb: String?): String? {
        if (b == null) return "return_barrier_missing"
        if (b.op != op) return "return_record_mismatch"
        // The opened database and the pointer must both name newDb; this is checked before the
        // phase, so it wins when both are wrong.
        if (opened != b.newDb || pointerDb != b.newDb) return "return_pointer"
        if (b.phase != "activating" && b.phase != "verified") return "return_phase"
        return null
    }
}
