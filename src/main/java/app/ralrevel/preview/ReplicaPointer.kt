/*
 * Names the database file and files directory of a preview replica for one generation, and
 * converts to and from a JSON-style map. The init check validates every field, so any constructed
 * pointer has acceptable names. of() maps malformed input, including a failed init check, to
 * pointer_unreadable. obj() writes exactly the key set that of() expects, so a pointer survives
 * the round trip.
 */
package app.ralrevel.preview

data class ReplicaPointer(
    val db: String,
    val files: String,
    val generation: Long,
    val owner: String? = null,
    val seq: Long? = null
) {
    init {
        // Only known database/file names; a seq marks a v2 pointer, whose owner must be a UUID if present.
        require("diary-preview-v1\\.db|diary-preview-[ra][1-9][0-9]{0,18}\\.db".toRegex().matches(db) &&
            "diary-preview-files(-[ra][1-9][0-9]{0,18})?".toRegex().matches(files) && generation >= 0 &&
            (seq == null && owner == null || seq != null && seq >= 1 && (owner == null || ReturnFormat.uuid(owner)))) {
            "pointer"
        }
    }

    /**
     * A pointer with a seq writes format 2 and always includes an owner key, even when owner is
     * null, because of() requires that key.
     */
    fun obj(): LinkedHashMap<String, Any?> = LinkedHashMap<String, Any?>().apply {
        put("format", if (seq == null) FORMAT else FORMAT2)
        put("db", db)
        put("files", files)
        put("generation", generation.toString())
        if (seq != null) {
            put("owner", owner)
            put("seq", seq.toString())
        }
    }

    companion object {
        const val FORMAT = "replica-pointer-1"
        const val FORMAT2 = "replica-pointer-2"

        fun of(o: LinkedHashMap<String, Any?>?): ReplicaPointer {
            if (o == null || o["format"] != FORMAT && o["format"] != FORMAT2) {
                throw BackupFault("pointer_unreadable")
            }
            return try {
                if (o["format"] == FORMAT) {
                    if (!ReturnFormat.exactly(o, "format", "db", "files", "generation")) {
                        throw BackupFault("pointer_unreadable")
                    }
                    ReplicaPointer(o["db"] as String, o["files"] as String, (o["generation"] as String).toLong())
                } else {
                    if (!ReturnFormat.exactly(o, "format", "db", "files", "generation", "owner", "seq")) {
                        throw BackupFault("pointer_unreadable")
                    }
                    ReplicaPointer(
                        o["db"] as String,
                        o["files"] as String,
                        (o["generation"] as String).toLong(),
                        o["owner"] as String?,
                        (o["seq"] as String).toLong()
                    )
                }
            } catch (e: Exception) {
                // Catches failed casts, number parse errors and the init require, so callers only
                // ever see pointer_unreadable.
                throw BackupFault("pointer_unreadable")
            }
        }

        /**
         * For generation 7 this gives diary-preview-r7.db and diary-preview-files-r7. The
         * generation must be at least 1, or the init check rejects the names.
         */
        fun forGeneration(generation: Long): ReplicaPointer =
            ReplicaPointer("diary-preview-r$generation.db", "diary-preview-files-r$generation", generation)
    }
}
