/*
 * Records one replace operation as it moves through ordered phases, and converts it to and from a
 * string-keyed map. The constructor rejects inconsistent states. obj() writes only the optional
 * fields that are set, with numbers as strings and c nested through its own obj(). of() reads that
 * form back and turns every parse or validation failure into a single BackupFault.
 */
package app.ralrevel.preview

data class ReplaceBarrier(
    val id: String,
    val phase: String,
    val c: ReplaceMoment,
    val writer: String,
    val generation: Long,
    val oldDb: String,
    val oldFiles: String,
    val origin: String,
    val mode: String,
    val newWriter: String? = null,
    val sha: String? = null,
    val bytes: Long? = null,
    val newDb: String? = null,
    val newFiles: String? = null,
) {
    /**
     * A failed check throws IllegalArgumentException with the message "barrier". The id and writer
     * must pass BackupFormat.isUuid, and generation may be zero but not negative.
     */
    init {
        require(phase in PHASES && BackupFormat.isUuid(id) && BackupFormat.isUuid(writer) && generation >= 0) {
            "barrier"
        }
        // Every phase after "prepare" requires newWriter, sha and bytes. For example, phase
        // "operation" with a null sha fails here.
        if (phase != "prepare") {
            require(newWriter != null && sha != null && bytes != null) { "barrier" }
        }
        // Only "activating" additionally requires newDb and newFiles.
        if (phase == "activating") require(newDb != null && newFiles != null) { "barrier" }
    }

    fun obj(): LinkedHashMap<String, Any> {
        val m = LinkedHashMap<String, Any>()
        m["id"] = id
        m["phase"] = phase
        m["c"] = c.obj()
        m["writer"] = writer
        m["generation"] = generation.toString()
        m["oldDb"] = oldDb
        m["oldFiles"] = oldFiles
        m["origin"] = origin
        m["mode"] = mode
        if (newWriter != null) m["newWriter"] = newWriter
        if (sha != null) m["sha256"] = sha
        if (bytes != null) m["bytes"] = bytes.toString()
        if (newDb != null) m["newDb"] = newDb
        if (newFiles != null) m["newFiles"] = newFiles
        return m
    }

    companion object {
        /**
         * The set of phase values accepted by the init check.
         */
        val PHASES = listOf("prepare", "operation", "committed", "activating")

        fun of(o: Any?): ReplaceBarrier? {
            // A null input means there is no barrier. Any other input that is not a map is treated
            // as corrupt.
            if (o == null) return null
            val m = o as? Map<*, *> ?: throw BackupFault("barrier_unreadable")
            // Non-string values read as missing
            fun s(key: String): String? = m[key] as? String
            // Missing keys (through !!), non-numeric numbers, a failed init check and any
            // Exception from ReplaceMoment.of or savedApiOrigin are all rethrown as
            // BackupFault("barrier_unreadable").
            return try {
                ReplaceBarrier(
                    id = s("id")!!,
                    phase = s("phase")!!,
                    c = ReplaceMoment.of(m["c"]),
                    writer = s("writer")!!,
                    generation = s("generation")!!.toLong(),
                    oldDb = s("oldDb")!!,
                    oldFiles = s("oldFiles")!!,
                    origin = savedApiOrigin(s("origin")!!),
                    mode = s("mode")!!,
                    newWriter = s("newWriter"),
                    sha = s("sha256"),
                    bytes = s("bytes")?.toLong(),
                    newDb = s("newDb"),
                    newFiles = s("newFiles"),
                )
            } catch (e: Exception) {
                throw BackupFault("barrier_unreadable")
            }
        }
    }
}
