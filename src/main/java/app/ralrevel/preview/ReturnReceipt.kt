/*
 * Converts a return completion receipt to and from a string-keyed map. obj writes the Long
 * counters as decimal strings, and of reads them back, giving null on any mismatch.
 */
package app.ralrevel.preview

/**
 * The return completion receipt. [obj] and [of] are inverses with
 * identical key sets.
 */
data class ReturnReceipt(
    val op: String,
    val seq: Long,
    val returnedAt: String,
    val activatedAt: String,
    val db: String,
    val files: String,
    val oldDb: String,
    val owner: String,
    val empty: Boolean,
    val unsent: Long,
    val drafts: Long,
    val hidden: Boolean = false,
) {
    /**
     * Keys keep insertion order; seq 42 is written as "42", which of parses back with toLong.
     */
    fun obj(): LinkedHashMap<String, Any> = linkedMapOf(
        "op" to op,
        "seq" to seq.toString(),
        "returnedAt" to returnedAt,
        "activatedAt" to activatedAt,
        "db" to db,
        "files" to files,
        "oldDb" to oldDb,
        "owner" to owner,
        "empty" to empty,
        "unsent" to unsent.toString(),
        "drafts" to drafts.toString(),
        "hidden" to hidden,
    )

    /**
     * Only seq and hidden appear in the text form.
     */
    override fun toString(): String = "ReturnReceipt(seq=$seq,hidden=$hidden)"

    companion object {
        fun of(o: Any?): ReturnReceipt? {
            val m = o as? Map<*, *> ?: return null
            // A failed cast or an unparseable number, such as seq "4x", throws here and becomes
            // null. The map must hold hidden even though the constructor defaults it.
            return runCatching {
                ReturnReceipt(
                    op = m.s("op"),
                    seq = m.s("seq").toLong(),
                    returnedAt = m.s("returnedAt"),
                    activatedAt = m.s("activatedAt"),
                    db = m.s("db"),
                    files = m.s("files"),
                    oldDb = m.s("oldDb"),
                    owner = m.s("owner"),
                    empty = m["empty"] as Boolean,
                    unsent = m.s("unsent").toLong(),
                    drafts = m.s("drafts").toLong(),
                    hidden = m["hidden"] as Boolean,
                )
            }.getOrNull()
        }

        /**
         * A missing key yields null, and the cast to String then throws.
         */
        private fun Map<*, *>.s(k: String): String = this[k] as String
    }
}
