/*
 * Turns return-state JSON into a checked descriptor and rebuilds a canonical proof map from
 * committed ones. The constructor is private, so every instance comes out of of, which enforces an
 * exact key set for each state. An absent state has three keys, and a cancelled one adds
 * installation. A committed state also needs source, target and returnedAt, plus session only when
 * allowSession is true. parse and committedOf wrap of and map its failures to fixed fault codes.
 * proof and sameProof then compare committed descriptors without the session.
 */
package app.ralrevel.preview

/** Parsed and semantically valid return state. */
class ReturnDescriptor private constructor(
    val state: String,
    val op: String,
    val installationId: String?,
    val deviceId: String?,
    val sourceUser: String?,
    val sourceWriter: String?,
    val target: ReturnTarget?,
    val returnedAt: String?,
    val session: ReturnSession?,
) {
    /**
     * Only the committed path sets target, so proof relies on this check before it dereferences
     * target.
     */
    val committed: Boolean get() = state == "committed"
    /**
     * Null for absent and cancelled descriptors, whose returnedAt is null.
     */
    val returnedMoment: ReplaceMoment?
        get() = returnedAt?.let { ReturnFormat.instant(it) }?.let(ReturnFormat::moment)

    /** Canonical proof map of a committed return. */
    fun proof(): LinkedHashMap<String, Any?> {
        if (!committed) throw IllegalStateException("return_not_committed")
        // head and generation are held as Long and written back as decimal strings. For example,
        // an input "head":"42" becomes 42L and is written as "42". linkedMapOf fixes the key
        // order.
        return linkedMapOf(
            "kind" to "accountReturn",
            "operationId" to op,
            "state" to "committed",
            "installation" to linkedMapOf("installationId" to installationId, "deviceId" to deviceId),
            "source" to linkedMapOf("userId" to sourceUser, "writer" to sourceWriter),
            "target" to linkedMapOf(
                "userId" to target!!.userId,
                "writer" to target.writer,
                "head" to target.head.toString(),
                "generation" to target.generation.toString(),
            ),
            "returnedAt" to returnedAt,
        )
    }

    /** Both are committed and their proofs are equal; the session is not part of the proof. */
    fun sameProof(other: ReturnDescriptor): Boolean =
        committed && other.committed && jsonEquals(proof(), other.proof())

    /**
     * Omits ids and proof fields from the string form.
     */
    override fun toString(): String = "ReturnDescriptor(state=$state)"

    companion object {
        val STATES: Set<String> = setOf("committed", "cancelled", "absent")

        @Throws(BackupFault::class)
        fun parse(bytes: ByteArray, op: String, allowSession: Boolean): ReturnDescriptor {
            // Both catches raise the same protocol_error, so callers can't tell malformed JSON
            // apart from any other parse failure.
            val o = try {
                parseJson(bytes)
            } catch (f: BackupFault) {
                throw BackupFault("protocol_error")
            } catch (e: Exception) {
                throw BackupFault("protocol_error")
            }
            return of(o, op, allowSession)
        }

        fun committedOf(o: Any?): ReturnDescriptor {
            // The operation id is taken from the object itself, so only internal consistency is
            // checked, not a caller's expected operation.
            val op = (o as? Map<*, *>)?.get("operationId") as? String
                ?: throw BackupFault("return_unreadable")
            // Validation faults and valid but non-committed states both become return_unreadable.
            // Because allowSession is false, a session key also fails here.
            return try { of(o, op, false) } catch (f: BackupFault) {
                throw BackupFault("return_unreadable")
            }.also { if (!it.committed) throw BackupFault("return_unreadable") }
        }

        /** Validate exact fields, types, formats, state, and expected operation. */
        @Throws(BackupFault::class)
        fun of(o: Any?, op: String, allowSession: Boolean): ReturnDescriptor {
            val map = o as? Map<*, *> ?: throw BackupFault("protocol_error")
            val state = map["state"] as? String ?: throw BackupFault("protocol_error")
            // The expected op must be a UUID and equal the map's operationId, and state must be
            // one of STATES.
            if (map["kind"] != "accountReturn" || map["operationId"] != op ||
                !ReturnFormat.uuid(op) || state !in STATES
            ) throw BackupFault("protocol_error")
            if (state == "absent") {
                if (!ReturnFormat.exactly(map, "kind", "operationId", "state"))
                    throw BackupFault("protocol_error")
                return ReturnDescriptor(state, op, null, null, null, null, null, null, null)
            }
            if (state == "cancelled") {
                if (!ReturnFormat.exactly(map, "kind", "operationId", "state", "installation"))
                    throw BackupFault("protocol_error")
                val (install, device) = ofPair(map["installation"], "installationId", "deviceId")
                return ReturnDescriptor(state, op, install, device, null, null, null, null, null)
            }
            // A session key is tolerated only when the caller allows it. Otherwise its presence
            // makes the exact key check below fail.
            val withSession = allowSession && map.containsKey("session")
            val keys = if (withSession) {
                arrayOf("kind", "operationId", "state", "installation", "source",
                    "target", "returnedAt", "session")
            } else {
                arrayOf("kind", "operationId", "state", "installation", "source", "target",
                    "returnedAt")
            }
            if (!ReturnFormat.exactly(map, *keys)) throw BackupFault("protocol_error")
            val (install, device) = ofPair(map["installation"], "installationId", "deviceId")
            val (sourceUser, sourceWriter) = ofPair(map["source"], "userId", "writer")
            val targetMap = map["target"] as? Map<*, *> ?: throw BackupFault("protocol_error")
            // target must have exactly these four keys, all as strings.
            if (!ReturnFormat.exactly(targetMap, "userId", "writer", "head", "generation"))
                throw BackupFault("protocol_error")
            val user = targetMap["userId"] as? String
            val writer = targetMap["writer"] as? String
            val head = targetMap["head"] as? String
            val generation = targetMap["generation"] as? String
            // The non-null assertions and toLong calls at construction depend on these checks
            // rejecting null or unsuitable text.
            if (!ReturnFormat.uuid(user) || !ReturnFormat.uuid(writer) ||
                !ReturnFormat.int64(head) || !ReturnFormat.int64(generation)
            ) throw BackupFault("protocol_error")
            val returned = map["returnedAt"] as? String
            // The original returnedAt text is stored. The parsed instant only decides whether it
            // is accepted.
            if (ReturnFormat.instant(returned) == null) throw BackupFault("protocol_error")
            // The session is kept on the descriptor but never enters proof, so sameProof ignores
            // it.
            val session = if (withSession) ReturnSession.of(map["session"]) else null
            return ReturnDescriptor(state, op, install, device, sourceUser, sourceWriter,
                ReturnTarget(user!!, writer!!, head!!.toLong(), generation!!.toLong()), returned,
                session)
        }

        @Throws(BackupFault::class)
        private fun ofPair(o: Any?, firstKey: String, secondKey: String): Pair<String, String> {
            // Used for installation and source. The object must have exactly the two given keys,
            // both UUID strings, for example installationId and deviceId.
            val map = o as? Map<*, *> ?: throw BackupFault("protocol_error")
            if (!ReturnFormat.exactly(map, firstKey, secondKey)) throw BackupFault("protocol_error")
            val first = map[firstKey] as? String
            val second = map[secondKey] as? String
            if (!ReturnFormat.uuid(first) || !ReturnFormat.uuid(second))
                throw BackupFault("protocol_error")
            return first!! to second!!
        }
    }
}
