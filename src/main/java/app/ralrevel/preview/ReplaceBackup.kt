/*
 * Holds the details of one backup and converts it to and from a string-keyed map. obj() and of()
 * are inverses over the same keys, with the SHA-256 stored as "sha256" and the byte count as a
 * decimal string.
 */
package app.ralrevel.preview

data class ReplaceBackup(
    val snapshot: String,
    val h: String,
    val manifestSha: String,
    val sha: String,
    val bytes: Long,
    val name: String?,
    val publishedAt: String?,
) {
    /**
     * The map keeps insertion order, so keys always come out in the same sequence. The null name
     * and publishedAt are kept as entries rather than being dropped.
     */
    fun obj(): LinkedHashMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map["snapshot"] = snapshot
        map["h"] = h
        map["manifestSha"] = manifestSha
        map["sha256"] = sha
        map["bytes"] = bytes.toString()
        map["name"] = name
        map["publishedAt"] = publishedAt
        return map
    }

    companion object {
        /**
         * Returns null only when the input is not a map. A missing or non-string required key, or
         * a bytes value that is not numeric, throws instead of returning null.
         */
        fun of(o: Any?): ReplaceBackup? {
            val m = o as? Map<*, *> ?: return null
            return ReplaceBackup(
                m["snapshot"] as String,
                m["h"] as String,
                m["manifestSha"] as String,
                m["sha256"] as String,
                (m["bytes"] as String).toLong(),
                m["name"] as String?,
                m["publishedAt"] as String?,
            )
        }
    }
}
