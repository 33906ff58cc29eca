/*
 * Holds a restore job's durable state and converts it to and from the journal's map form. json()
 * writes every field, and of() reads the same keys back, so a field added to one must be added to
 * the other under the same key. record() emits a shorter map of identity, writer and base/backup
 * fields, with numbers as decimal strings, under its own format tag. fromBarrier() builds a job
 * when only a barrier is available, deriving the state and sent flags from the barrier's phase.
 */
package app.ralrevel.preview

import java.util.LinkedHashMap

/** One restore transaction's durable state: every field the journal holds. */
class ReplaceJob(
    val id: String,
    val created: Long,
    val name: String?,
    val bytes: Long,
    val sha: String,
    val check: LinkedHashMap<String, Any?>?,
    val c: ReplaceMoment,
    val writer: String,
    val generation: Long,
) {
    /**
     * Every new job starts in this state; of() and fromBarrier() overwrite it when rebuilding a
     * job.
     */
    var state: String = "holding"
    var phase: String? = null       // failed: the state that stopped
    var error: String? = null
    var resumable: Boolean = false
    var base: ReplaceBase? = null
    var backup: ReplaceBackup? = null
    var newWriter: String? = null
    var startSent: Boolean = false
    var startAcknowledged: Boolean = false
    var commitSent: Boolean = false
    var confirmedAt: Long = 0L
    var cancelPending: Boolean = false
    var received: Long = 0L
    var chunkBytes: Long = 0L
    var chunks: Long = 0L
    var requests: Long = 0L
    var serverStatus: String? = null
    var summary: LinkedHashMap<String, Any?>? = null
    var refusal: LinkedHashMap<String, Any?>? = null
    var result: LinkedHashMap<String, Any?>? = null
    var shown: LinkedHashMap<String, Any?>? = null
    var local: LinkedHashMap<String, Any?>? = null
    var space: LinkedHashMap<String, Any?>? = null
    var newDb: String? = null
    var newFiles: String? = null
    var verified: LinkedHashMap<String, Any?>? = null
    var shortfall: Long = 0L
    var baseAt: String? = null
    /** Set when the journal could not be read. */
    var intentUnreadable: Boolean = false
    /** The state, or for a failed job the phase it stopped in. */
    val effective: String
        get() = if (state == "failed") phase ?: state else state

    /**
     * Key order is fixed by insertion order, sha is stored under the key sha256, nested values go
     * through their own obj(), and null fields are kept as entries with null values.
     */
    fun json(): LinkedHashMap<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        // Numbers are written as JSON numbers, not strings.
        fun n(v: Long) = JNum(v.toString())
        m["format"] = FORMAT
        m["id"] = id
        m["created"] = n(created)
        m["name"] = name
        m["bytes"] = n(bytes)
        m["sha256"] = sha
        m["check"] = check
        m["c"] = c.obj()
        m["writer"] = writer
        m["generation"] = n(generation)
        m["state"] = state
        m["phase"] = phase
        m["error"] = error
        m["resumable"] = resumable
        m["base"] = base?.obj()
        m["backup"] = backup?.obj()
        m["newWriter"] = newWriter
        m["startSent"] = startSent
        m["startAcknowledged"] = startAcknowledged
        m["commitSent"] = commitSent
        m["confirmedAt"] = n(confirmedAt)
        m["cancelPending"] = cancelPending
        m["received"] = n(received)
        m["chunkBytes"] = n(chunkBytes)
        m["chunks"] = n(chunks)
        m["requests"] = n(requests)
        m["serverStatus"] = serverStatus
        m["summary"] = summary
        m["refusal"] = refusal
        m["result"] = result
        m["shown"] = shown
        m["local"] = local
        m["space"] = space
        m["newDb"] = newDb
        m["newFiles"] = newFiles
        m["verified"] = verified
        m["shortfall"] = n(shortfall)
        m["baseAt"] = baseAt
        return m
    }

    /**
     * Unlike json(), numbers here are decimal strings and no state, progress or result fields are
     * included; of() rejects this map because its format is RECORD.
     */
    fun record(): LinkedHashMap<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        m["format"] = RECORD
        m["id"] = id
        m["bytes"] = bytes.toString()
        m["sha256"] = sha
        m["name"] = name
        m["c"] = c.obj()
        m["writer"] = writer
        m["newWriter"] = newWriter
        m["generation"] = generation.toString()
        m["base"] = base?.obj()
        m["backup"] = backup?.obj()
        return m
    }

    companion object {
        const val FORMAT = "replace-journal-1"
        const val RECORD = "replace-operation-1"

        fun of(o: LinkedHashMap<String, Any?>): ReplaceJob {
            // The format is checked before any field is read, so a map of another format fails as
            // journal_unreadable rather than partway through.
            if (o["format"] != FORMAT) throw BackupFault("journal_unreadable")
            // A present non-string value fails this cast with ClassCastException; the !! on id,
            // sha256, writer and state throws NullPointerException when those keys are missing or
            // null.
            fun s(k: String): String? = o[k] as String?
            fun l(k: String): Long = jLong(o[k])
            val job = ReplaceJob(s("id")!!, l("created"), s("name"), l("bytes"),
                s("sha256")!!, jObj(o["check"]), ReplaceMoment.of(o["c"]),
                s("writer")!!, l("generation"))
            job.state = s("state")!!
            job.phase = s("phase")
            job.error = s("error")
            // Flags are true only when the stored value is exactly Boolean true; a missing key or
            // any other value reads as false.
            job.resumable = o["resumable"] == true
            job.base = ReplaceBase.of(o["base"])
            job.backup = ReplaceBackup.of(o["backup"])
            job.newWriter = s("newWriter")
            job.startSent = o["startSent"] == true
            job.startAcknowledged = o["startAcknowledged"] == true
            job.commitSent = o["commitSent"] == true
            job.confirmedAt = l("confirmedAt")
            job.cancelPending = o["cancelPending"] == true
            job.received = l("received")
            job.chunkBytes = l("chunkBytes")
            job.chunks = l("chunks")
            job.requests = l("requests")
            job.serverStatus = s("serverStatus")
            job.summary = jObj(o["summary"])
            job.refusal = jObj(o["refusal"])
            job.result = jObj(o["result"])
            job.shown = jObj(o["shown"])
            job.local = jObj(o["local"])
            job.space = jObj(o["space"])
            job.newDb = s("newDb")
            job.newFiles = s("newFiles")
            job.verified = jObj(o["verified"])
            job.shortfall = l("shortfall")
            job.baseAt = s("baseAt")
            return job
        }

        /** A journal rebuilt from the barrier alone. Everything the barrier
         *  does not carry is zero or empty. */
        fun fromBarrier(b: ReplaceBarrier, now: Long): ReplaceJob {
            // A missing byte count becomes 0 and a missing sha becomes 64 '0' characters, so the
            // non-null constructor fields are filled.
            val job = ReplaceJob(b.id, now, null, b.bytes ?: 0, b.sha ?: "0".repeat(64),
                null, b.c, b.writer, b.generation)
            job.newWriter = b.newWriter
            job.newDb = b.newDb
            job.newFiles = b.newFiles
            // The state follows the barrier's phase.
            job.state = when (b.phase) {
                "prepare" -> "recovered_prepare"
                "operation" -> "recovered"
                "activating" -> "activating"
                else -> "committed"
            }
            // Past prepare, start and commit count as sent.
            job.startSent = b.phase != "prepare"
            // For example, phase prepare gives state recovered_prepare with both flags false;
            // phase operation gives recovered with both flags true; a null or unknown phase gives
            // committed with both flags true. startAcknowledged stays false in every case.
            job.commitSent = b.phase != "prepare"
            return job
        }

        /**
         * Every RELEASING state is also in TERMINAL, which adds only active.
         */
        val RELEASING = setOf("cancelled", "rejected", "refused")
        val TERMINAL = setOf("cancelled", "rejected", "refused", "active")
    }
}
