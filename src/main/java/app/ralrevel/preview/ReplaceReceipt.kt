/*
 * Holds the receipt of a finished replacement and converts it to and from a string-keyed map.
 * `obj` writes numbers as decimal strings and nests the moment through `ReplaceMoment.obj`, so
 * `of` can parse them back. `of` returns null instead of throwing on bad input.
 */
package app.ralrevel.preview

import java.util.LinkedHashMap

/** The completion receipt of a replacement, written to and read back from a string map. */
data class ReplaceReceipt(
    val id: String,
    val generation: Long,
    val c: ReplaceMoment,
    val activatedAt: String,
    val db: String,
    val files: String,
    val oldDb: String,
    val unsent: Long,
    val drafts: Long,
) {
    /**
     * Numbers become strings, for example generation 7 becomes "7", which `of` turns back into a
     * number with `toLong`; keys keep insertion order.
     */
    fun obj(): LinkedHashMap<String, Any?> =
        linkedMapOf<String, Any?>(
            "id" to id,
            "generation" to generation.toString(),
            "c" to c.obj(),
            "activatedAt" to activatedAt,
            "db" to db,
            "files" to files,
            "oldDb" to oldDb,
            "unsent" to unsent.toString(),
            "drafts" to drafts.toString(),
        )

    companion object {
        fun of(row: Any?): ReplaceReceipt? {
            // A row that is not a map gives null before any field is read.
            val m = row as? Map<*, *> ?: return null
            // Any exception becomes null, whether from `!!` on a missing key, from `toLong` on
            // text such as "7a", or from inside `ReplaceMoment.of`.
            return runCatching {
                ReplaceReceipt(
                    id = str(m, "id")!!, generation = str(m, "generation")!!.toLong(),
                    c = ReplaceMoment.of(m["c"]), activatedAt = str(m, "activatedAt")!!,
                    db = str(m, "db")!!, files = str(m, "files")!!, oldDb = str(m, "oldDb")!!,
                    unsent = str(m, "unsent")!!.toLong(), drafts = str(m, "drafts")!!.toLong(),
                )
            }.getOrNull()
        }

        // A value stored as a number rather than a string reads as null here, so `of` rejects the
        // row.
        private fun str(m: Map<*, *>, key: String): String? = m[key] as? String
    }
}
