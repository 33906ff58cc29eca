/*
 * Holds one return's origin record and checks its fields when it is built. obj() leaves out
 * chosenAt and tokens when they are null and writes chosenAt as a decimal string. of() returns
 * null for null input and requires every key in REQUIRED. It allows only keys in ALLOWED and
 * parses the nested identity and tokens. Faults from nested parsers pass through unchanged, and
 * any other failure becomes "return_unreadable".
 */
package app.ralrevel.preview

/**
 * The origin record of a return: its identity, the phone's device id, the
 * chosen mode and the names `db` / `files` of that origin's content.
 */
data class ReturnOrigin(
    val identity: ReturnIdentity,
    val phoneDeviceId: String,
    val mode: String,
    val chosenAt: Long?,
    val db: String,
    val files: String,
    val tokens: ReturnTokens?,
) {
    /**
     * The mode must be one of ReturnBarrier.MODES, and chosenAt, when present, must be at least 1.
     */
    init {
        require(
            ReturnFormat.uuid(phoneDeviceId) && mode in ReturnBarrier.MODES &&
                (chosenAt == null || chosenAt >= 1) && db.isNotEmpty() && files.isNotEmpty(),
        ) { "return_origin" }
    }

    fun obj(): LinkedHashMap<String, Any> = linkedMapOf<String, Any>().apply {
        put("identity", identity.obj())
        put("phoneDeviceId", phoneDeviceId)
        put("mode", mode)
        // Written as a string so that of() can read it back through the int64 check.
        chosenAt?.let { put("chosenAt", it.toString()) }
        put("db", db)
        put("files", files)
        tokens?.let { put("tokens", it.obj()) }
    }

    override fun toString(): String = "ReturnOrigin(mode=$mode)"

    companion object {
        private val REQUIRED = setOf("identity", "phoneDeviceId", "mode", "db", "files")
        private val ALLOWED = REQUIRED + setOf("chosenAt", "tokens")

        fun of(o: Any?): ReturnOrigin? {
            if (o == null) return null
            val m = o as? Map<*, *> ?: throw BackupFault("return_unreadable")
            // Unlike ReturnFormat.exactly, this lets the optional keys be absent while still
            // rejecting unknown ones.
            if (!m.keys.containsAll(REQUIRED) || !m.keys.all { it in ALLOWED })
                throw BackupFault("return_unreadable")

            // a present field that is not a string is unreadable
            fun s(k: String): String = m[k] as? String ?: throw BackupFault("return_unreadable")

            // For example, "0" fails the at-least-1 check, "007" fails int64, and a numeric
            // non-string value fails s().
            val chosen = if ("chosenAt" in m) {
                s("chosenAt").takeIf(ReturnFormat::int64)
                    ?.toLong()?.takeIf { it >= 1 } ?: throw BackupFault("return_unreadable")
            } else null
            val tokens = if ("tokens" in m) ReturnTokens.of(m["tokens"]) else null
            return try {
                ReturnOrigin(
                    ReturnIdentity.of(m["identity"]),
                    s("phoneDeviceId"),
                    s("mode"),
                    chosen,
                    s("db"),
                    s("files"),
                    tokens,
                )
            } catch (f: BackupFault) {
                // Rethrows faults from ReturnIdentity.of, ReturnTokens.of or s() unchanged.
                throw f
            } catch (_: Exception) {
                // This is reached mainly when the init check rejects the values, such as a mode
                // outside ReturnBarrier.MODES.
                throw BackupFault("return_unreadable")
            }
        }
    }
}
