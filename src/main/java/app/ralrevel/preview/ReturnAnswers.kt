package app.ralrevel.preview

/** Evaluates wire answers for a return barrier that has been sent. */
object ReturnAnswers {
    fun post(
        b: ReturnBarrier?,
        op: String,
        answer: RawAnswer?,
        failure: String?,
        keyId: String?
    ): ReturnDecision {
        // Only a sent barrier for this op whose post was handed is evaluated; anything else is
        // ignored.
        if (b == null || b.op != op || b.phase != "sent" || b.post != "handed") return ReturnDecision.Ignored
        if (answer == null) return ReturnDecision.Unknown(failure ?: "network")
        if (answer.status !in 200..299) {
            // Only a proven refusal releases the barrier; any other error status leaves the
            // outcome unknown.
            val envelope = ReturnRefusals.proven(answer.status, answer.bytes)
                ?: return ReturnDecision.Unknown("http:${answer.status}")
            val revoked = envelope.code == "device_revoked"
            // Code "x" with reason "y" yields "refused:x:y".
            return ReturnDecision.Release(
                "refused",
                revoked,
                envelope.reason,
                "refused:${envelope.code}" +
                    envelope.reason?.let { ":$it" }.orEmpty()
            )
        }
        val descriptor = try {
            ReturnDescriptor.parse(answer.bytes, op, true)
        } catch (fault: BackupFault) {
            return ReturnDecision.Unknown("protocol_error")
        }
        // A success answer must describe a committed record; anything else counts as a protocol
        // error.
        if (!descriptor.committed) return ReturnDecision.Unknown("protocol_error")
        // A null result from adopt means the descriptor matches the barrier.
        return if (ReturnRules.adopt(b, descriptor, keyId) == null) {
            ReturnDecision.Adopt(descriptor, false)
        } else {
            ReturnDecision.Unknown("return_record_mismatch")
        }
    }

    fun observation(
        b: ReturnBarrier?,
        op: String,
        route: String,
        answer: RawAnswer?,
        failure: String?,
        keyId: String?
    ): ReturnDecision {
        // This path handles a barrier whose post outcome is unknown.
        if (b == null || b.op != op || b.phase != "sent" || b.post != "unknown") return ReturnDecision.Ignored
        if (answer == null) {
            val failure = failure ?: "network"
            if (failure == "revoked" || failure.startsWith("revoked:")) {
                // The failure may carry the revocation reason after "revoked:".
                val reason = failure.removePrefix("revoked").removePrefix(":").takeIf { it.isNotEmpty() }
                return ReturnDecision.Revoked(reason, failure)
            }
            return ReturnDecision.Note(failure)
        }
        if (answer.status !in 200..299) {
            val envelope = ReturnRefusals.envelope(answer.bytes)
            // Revocation needs both status 403 and a device_revoked envelope.
            if (answer.status == 403 && envelope != null && envelope.code == "device_revoked") {
                return ReturnDecision.Revoked(
                    envelope.reason,
                    "revoked" + envelope.reason?.let { ":$it" }.orEmpty()
                )
            }
            if (answer.status == 410) return ReturnDecision.Note("account_deleted")
            // A 500 with code "busy" notes "http:500:busy".
            return ReturnDecision.Note("http:${answer.status}${envelope?.code?.let { ":$it" }.orEmpty()}")
        }
        val descriptor = try {
            ReturnDescriptor.parse(answer.bytes, op, false)
        } catch (fault: BackupFault) {
            return ReturnDecision.Note("protocol_error")
        }
        return when (descriptor.state) {
            "committed" -> if (ReturnRules.adopt(b, descriptor, keyId) == null) {
                ReturnDecision.Adopt(descriptor, b.observed != null)
            } else {
                ReturnDecision.Note("return_record_mismatch")
            }
            "cancelled" -> if (ReturnRules.cancels(b, descriptor) &&
                ReturnRules.release(b, op, "cancelled") == null
            ) {
                ReturnDecision.Release("cancelled", false, null, "cancelled")
            } else {
                ReturnDecision.Note("return_record_mismatch")
            }
            else -> if (route == "get") ReturnDecision.Absent else ReturnDecision.Note("protocol_error")
        }
    }
}
