/*
 * Holds the mutable state of one restore attempt and converts it to and from JSON-style maps.
 * json() writes every tracked field, and of() reads that full form back. record() writes a compact
 * form with only identity, stage, binding and confirmation time, and recovered() rebuilds an
 * attempt from it. The derived properties blocked, effective and observable read the flags and
 * strings, so their answers depend on which fields the caller has already set.
 */
package app.ralrevel.preview

class RestoreJob(
    val id: String,
    val created: Long,
    val name: String?,
    val bytes: Long,
    val sha: String,
    val check: JObj?
) {
    /**
     * A new attempt starts at "checked", and record() reports every other value as "confirmed".
     */
    var state = "checked"
    var phase: String? = null
    var binding: RestoreBinding? = null
    var confirmedAt = 0L
    var received = 0L
    var chunkBytes = 0L
    var chunks = 0L
    var requests = 0L
    var startSent = false
    var startAcknowledged = false
    var commitSent = false
    var cancelPending = false
    var cancelUncertain = false
    var serverStatus: String? = null
    var summary: JObj? = null
    var result: JObj? = null
    var error: String? = null
    var resumable = false
    var restoredAt: String? = null
    // The commit intent's local journal record could not be read; while set,
    // the attempt reports itself as blocked. Not written by json() or record().
    var intentUnreadable = false

    // Why the attempt is currently blocked, or null when it is not.
    val blocked: String?
        get() = when {
            intentUnreadable -> "cancel_intent_unreadable"
            cancelUncertain -> "cancel_uncertain"
            else -> null
        }

    /**
     * For a failed attempt, phase names the stage to report when set. For example, state "failed"
     * with phase "upload" gives "upload", and with phase null it gives "failed".
     */
    val effective: String get() = if (state == "failed") (phase ?: state) else state
    /**
     * False for any terminal effective value. Otherwise true when effective is "reconcile" or
     * "recovered", or once the start was sent and the attempt has failed or is blocked.
     */
    val observable: Boolean
        get() = !TERMINAL.contains(effective) && (
            effective == "reconcile" || effective == "recovered" || (
                startSent && (state == "failed" || blocked != null)
                ))

    val target: RestoreTarget?
        get() = binding?.let { RestoreTarget(id, it) }

    fun json(): JObj = LinkedHashMap<String, Any?>().apply {
        fun n(l: Long) = JNum(l.toString())
        put("id", id)
        put("created", n(created))
        put("name", name)
        put("bytes", n(bytes))
        put("sha256", sha)
        put("check", check)
        put("state", state)
        put("phase", phase)
        put("binding", binding?.json())
        put("confirmedAt", n(confirmedAt))
        put("received", n(received))
        put("chunkBytes", n(chunkBytes))
        put("chunks", n(chunks))
        put("requests", n(requests))
        put("startSent", startSent)
        put("startAcknowledged", startAcknowledged)
        put("commitSent", commitSent)
        put("cancelPending", cancelPending)
        put("serverStatus", serverStatus)
        put("summary", summary)
        put("result", result)
        put("error", error)
        put("resumable", resumable)
        put("restoredAt", restoredAt)
        // Written only when true, and of() reads a missing key as false, so a round trip keeps the
        // value.
        if (cancelUncertain) put("cancelUncertain", true)
    }

    /**
     * The compact persisted record of the attempt in the [RECORD] format:
     * its identity, stage, binding and confirmation time.
     */
    fun record(): JObj = LinkedHashMap<String, Any?>().apply {
        put("format", RECORD)
        put("id", id)
        put("created", JNum(created.toString()))
        put("name", name)
        put("bytes", JNum(bytes.toString()))
        put("sha256", sha)
        // Every state other than "checked" becomes "confirmed", which is the only stage
        // recovered() accepts for a non-legacy record.
        put("stage", if (state != "checked") "confirmed" else "checked")
        put("binding", binding?.json())
        put("confirmedAt", JNum(confirmedAt.toString()))
        put("cancelUncertain", cancelUncertain)
    }

    companion object {
        /**
         * Effective states after which the attempt is never observable.
         */
        val TERMINAL = setOf("done", "cancelled", "rejected", "refused")
        const val RECORD = "restore-operation-2"

        /**
         * Rebuilds the full form written by json(). A missing id, sha256 or state throws
         * NullPointerException through !!. A boolean flag is set only when its value is literally
         * true.
         */
        fun of(o: JObj): RestoreJob {
            fun s(key: String) = o[key] as String?
            fun n(key: String) = jLong(o[key])
            val job = RestoreJob(
                s("id")!!, n("created"), s("name"), n("bytes"), s("sha256")!!,
                jObj(o["check"])
            )
            job.state = s("state")!!
            job.phase = s("phase")
            job.binding = RestoreBinding.of(jObj(o["binding"]))
            job.confirmedAt = n("confirmedAt")
            job.received = n("received")
            job.chunkBytes = n("chunkBytes")
            job.chunks = n("chunks")
            job.requests = n("requests")
            job.startSent = o["startSent"] == true
            job.startAcknowledged = o["startAcknowledged"] == true
            job.commitSent = o["commitSent"] == true
            job.cancelPending = o["cancelPending"] == true
            job.serverStatus = s("serverStatus")
            job.summary = jObj(o["summary"])
            job.result = jObj(o["result"])
            job.error = s("error")
            job.resumable = o["resumable"] == true
            job.restoredAt = s("restoredAt")
            job.cancelUncertain = o["cancelUncertain"] == true
            return job
        }

        // Rebuilds a confirmed attempt from its persisted record as already
        // started and committed. A non-legacy record must be in the RECORD
        // format at the confirmed stage; a legacy record is always treated as
        // cancel-uncertain.
        @Throws(BackupFault::class)
        fun recovered(o: JObj, legacy: Boolean): RestoreJob {
            val job = RestoreJob(
                o["id"] as String, jLong(o["created"]), o["name"] as String?,
                jLong(o["bytes"]), o["sha256"] as String, null
            )
            // This check runs after the constructor has already cast id and sha256, so a record
            // with a missing or non-string id fails with a cast error rather than this fault.
            if (!legacy && (o["format"] != RECORD || o["stage"] != "confirmed")) {
                throw BackupFault("restore_identity_unreadable")
            }
            job.binding = RestoreBinding.of(jObj(o["binding"]))
                ?: throw BackupFault("restore_identity_unreadable")
            job.confirmedAt = jLong(o["confirmedAt"])
            // These flags make the attempt observable: "recovered" is not terminal, and startSent
            // is true.
            job.state = "recovered"
            job.startSent = true
            job.commitSent = true
            job.startAcknowledged = false
            job.cancelUncertain = legacy || o["cancelUncertain"] == true
            // Throws IllegalArgumentException rather than BackupFault when the id is not a UUID,
            // the hash is not a SHA, or bytes is zero or negative.
            require(
                BackupFormat.isUuid(job.id) && BackupFormat.isSha(job.sha) && job.bytes > 0
            )
            return job
        }
    }
}
