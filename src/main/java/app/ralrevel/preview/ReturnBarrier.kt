/*
 * Holds the saved state of a return operation and checks, when it is built, that its fields agree
 * with its phase. of() turns a decoded map back into a barrier. obj() writes a barrier out as a
 * map whose numbers are decimal strings, which is the form number() in of() reads back. All field
 * rules sit in init, so direct construction and of() pass the same checks, and of() reports any of
 * their failures as one "return_unreadable" fault.
 */
package app.ralrevel.preview

data class ReturnBarrier(
    val op: String,
    val phase: String,
    val source: ReturnIdentity,
    val origin: String,
    val mode: String,
    val db: String,
    val files: String,
    val n: Long,
    val newDb: String,
    val newFiles: String,
    val created: String,
    val audience: String,
    val post: String? = null,
    val sentAt: String? = null,
    val committed: LinkedHashMap<String, Any?>? = null,
    val observed: ReturnIdentity? = null,
    val unsent: Long = 0,
    val drafts: Long = 0,
    val note: String? = null,
    val shortfall: Long = 0,
    val verified: LinkedHashMap<String, Any?>? = null,
) {
    init {
        // These checks need only single fields: a known phase and mode, an op that passes
        // ReturnFormat.uuid, a non-empty origin, n of at least 1, and counters that are not
        // negative.
        require(phase in PHASES && ReturnFormat.uuid(op) && origin.isNotEmpty() &&
            mode in MODES && n >= 1 && unsent >= 0 && drafts >= 0 && shortfall >= 0) { "return_barrier" }
        // newDb and newFiles must equal the names ReturnNames derives from n, so those names
        // cannot drift apart from n.
        require(newDb == ReturnNames.db(n) && newFiles == ReturnNames.files(n) &&
            ReturnFormat.instant(created) != null && audience.isNotEmpty()) { "return_barrier" }
        // post is set exactly when the phase is "sent", and then sentAt must parse; for example, a
        // "prepared" barrier with post "handed" fails here.
        require((phase == "sent") == (post != null) && (post == null || post in POSTS) &&
            (post == null || ReturnFormat.instant(sentAt) != null)) { "return_barrier" }
        // committed is present exactly in the ADOPTED phases.
        require((phase in ADOPTED) == (committed != null)) { "return_barrier" }
        require(observed == null || (phase == "sent" && post == "unknown")) { "return_barrier" }
        // Together with the next check, verified is present exactly in the phases "verified" and
        // "activating".
        require(verified == null || phase in setOf("verified", "activating")) { "return_barrier" }
        require((phase !in setOf("verified", "activating")) || verified != null) { "return_barrier" }
        // The committed map must parse as a descriptor whose op matches this barrier's op.
        require(committed == null || ReturnDescriptor.committedOf(committed).op == op) { "return_barrier" }
    }

    /**
     * committed is parsed again on each read, and this is null before the ADOPTED phases.
     */
    val descriptor: ReturnDescriptor? get() = committed?.let(ReturnDescriptor::committedOf)

    fun obj(): LinkedHashMap<String, Any> {
        val out = linkedMapOf<String, Any>(
            "op" to op,
            "phase" to phase,
            "source" to source.obj(),
            "origin" to origin,
            "mode" to mode,
            "db" to db,
            "files" to files,
            "n" to n.toString(),
            "newDb" to newDb,
            "newFiles" to newFiles,
            "created" to created,
            "audience" to audience,
        )
        // Null optional fields are left out of the map, while unsent, drafts and shortfall are
        // always written, even when they are zero.
        post?.let { out["post"] = it }
        sentAt?.let { out["sentAt"] = it }
        committed?.let { out["committed"] = it }
        observed?.let { out["observed"] = it.obj() }
        out["unsent"] = unsent.toString()
        out["drafts"] = drafts.toString()
        note?.let { out["note"] = it }
        out["shortfall"] = shortfall.toString()
        verified?.let { out["verified"] = it }
        return out
    }

    /**
     * Only phase, post and note are printed, and the other fields are left out.
     */
    override fun toString(): String = "ReturnBarrier(phase=$phase,post=$post,note=$note)"

    companion object {
        val PHASES = listOf("prepared", "sent", "committed", "hydrating", "verified", "activating")
        val POSTS = setOf("handed", "unknown")
        val MODES = setOf("choose", "new", "restore")
        val ADOPTED = setOf("committed", "hydrating", "verified", "activating")
        val STAGING = setOf("committed", "hydrating", "verified")
        val REQUESTING = setOf("prepared", "sent")

        @Throws(BackupFault::class)
        fun of(o: Any?): ReturnBarrier? {
            // A missing barrier reads as null rather than as a fault, but a value that is not a
            // map is a fault.
            if (o == null) return null
            val m = o as? Map<*, *> ?: throw BackupFault("return_unreadable")

            // Optional string field; a present value that is not a string is unreadable.
            fun text(key: String): String? {
                val v = m[key] ?: return null
                return v as? String ?: throw BackupFault("return_unreadable")
            }

            // Optional int64 field stored as a decimal string.
            fun number(key: String): Long? {
                val v = text(key) ?: return null
                if (!ReturnFormat.int64(v)) throw BackupFault("return_unreadable")
                return v.toLong()
            }

            // Required fields use !!, so a missing one throws NullPointerException, and init's
            // checks throw IllegalArgumentException; both are caught below.
            return try {
                ReturnBarrier(
                    text("op")!!, text("phase")!!, ReturnIdentity.of(m["source"]), savedApiOrigin(text("origin")!!),
                    text("mode")!!, text("db")!!, text("files")!!, number("n")!!, text("newDb")!!,
                    text("newFiles")!!, text("created")!!, text("audience")!!, text("post"), text("sentAt"),
                    m["committed"]?.let { jObj(it) ?: throw BackupFault("return_unreadable") },
                    m["observed"]?.let(ReturnIdentity::of),
                    number("unsent")!!, number("drafts")!!, text("note"), number("shortfall")!!,
                    m["verified"]?.let { jObj(it) ?: throw BackupFault("return_unreadable") },
                )
            } catch (e: BackupFault) {
                // Each failure, including a BackupFault with another code, is rethrown with the
                // single code "return_unreadable".
                throw BackupFault("return_unreadable")
            } catch (e: Exception) {
                throw BackupFault("return_unreadable")
            }
        }
    }
}
