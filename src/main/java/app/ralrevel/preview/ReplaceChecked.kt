package app.ralrevel.preview

/** Validation result of a local file together with its size and digest. */
data class ReplaceChecked(
    val name: String?, val bytes: Long, val sha: String, val check: JObj, val at: Long,
) {
    /**
     * Numbers are written as strings, matching how of() parses them.
     */
    fun obj() = linkedMapOf("name" to name, "bytes" to bytes.toString(), "sha256" to sha,
        "check" to check, "at" to at.toString())

    companion object {
        // Null input gives null; missing fields or a missing check throw.
        fun of(o: JObj?): ReplaceChecked? = o?.let {
            ReplaceChecked(it["name"] as String?, (it["bytes"] as String).toLong(),
                it["sha256"] as String, jObj(it["check"])!!, (it["at"] as String).toLong())
        }
    }
}
