/*
 * Holds one archived profile record and converts it to and from a generic map. of requires the
 * keys accepted by ReturnFormat.exactly and reads each field as a string, parsing the counters as
 * decimals; the init block then validates the assembled values. obj writes the same keys back in a
 * fixed order.
 */
package app.ralrevel.preview

data class ArchivedProfile(
    val identity: ReturnIdentity,
    val mode: String,
    val db: String,
    val files: String,
    val unsent: Long,
    val drafts: Long,
    val archivedAt: String,
) {
    /**
     * A failed check throws IllegalArgumentException, which of turns into return_unreadable; a
     * direct constructor call sees it unchanged.
     */
    init {
        require(
            mode in ReturnBarrier.MODES &&
                db.isNotEmpty() &&
                files.isNotEmpty() &&
                unsent >= 0 &&
                drafts >= 0 &&
                ReturnFormat.instant(archivedAt) != null
        ) { "archived_profile" }
    }

    /** Canonical member; counters are written as decimal strings. */
    fun obj(): LinkedHashMap<String, Any?> = linkedMapOf(
        "identity" to identity.obj(),
        "mode" to mode,
        "db" to db,
        "files" to files,
        "unsent" to unsent.toString(),
        "drafts" to drafts.toString(),
        "archivedAt" to archivedAt,
    )

    /**
     * Shows only mode and db, leaving identity, counters and timestamp out of the text.
     */
    override fun toString(): String = "ArchivedProfile(mode=$mode,db=$db)"

    companion object {
        /** Typed, exact-shape reader. */
        fun of(o: Any?): ArchivedProfile {
            val m = o as? Map<*, *> ?: throw BackupFault("return_unreadable")
            if (!ReturnFormat.exactly(
                    m,
                    "identity", "mode", "db", "files", "unsent", "drafts", "archivedAt",
                )
            ) {
                throw BackupFault("return_unreadable")
            }
            return try {
                ArchivedProfile(
                    identity = ReturnIdentity.of(m["identity"]),
                    mode = stringField(m, "mode"),
                    db = stringField(m, "db"),
                    files = stringField(m, "files"),
                    unsent = longField(m, "unsent"),
                    drafts = longField(m, "drafts"),
                    archivedAt = stringField(m, "archivedAt"),
                )
            } catch (value: BackupFault) {
                // Keeps BackupFault codes from ReturnIdentity.of or the field readers instead of
                // replacing them below.
                throw value
            } catch (value: Exception) {
                throw BackupFault("return_unreadable")
            }
        }

        private fun stringField(m: Map<*, *>, key: String): String =
            m[key] as? String ?: throw BackupFault("return_unreadable")

        private fun longField(m: Map<*, *>, key: String): Long {
            val value = stringField(m, key)
            // The text must pass ReturnFormat.int64 before toLong, and a numeric map value already
            // fails in stringField because it is not a String.
            if (!ReturnFormat.int64(value)) throw BackupFault("return_unreadable")
            return value.toLong()
        }
    }
}
