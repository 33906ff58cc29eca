/*
 * Describes which database and file set is active, with a sequence number, a kind (original,
 * replacement or return) and an optional id and owner. Records are parsed from a loosely typed map
 * and written back to one with numbers as strings. current picks a record in a set order: an
 * explicit record first, then the replace receipt, then the fixed original.
 */
package app.ralrevel.preview

data class ActivationRecord(
    val seq: Long,
    val kind: String,
    val id: String?,
    val db: String,
    val files: String,
    val generation: Long,
    val owner: String?,
) {
    init {
        // A null id or owner passes because the safe call yields null, which is not false. A
        // non-null one must pass ReturnFormat.uuid.
        require(
            seq >= 0 && kind in KINDS && generation >= 0 &&
                id?.let(ReturnFormat::uuid) != false && owner?.let(ReturnFormat::uuid) != false
        ) { "activation" }
    }
    /**
     * seq and generation are written as strings, and of reads them back through
     * ReturnFormat.int64.
     */
    fun obj(): LinkedHashMap<String, Any?> =
        linkedMapOf("seq" to seq.toString(), "kind" to kind, "id" to id, "db" to db, "files" to files,
            "generation" to generation.toString(), "owner" to owner)
    fun sameNames(db: String, files: String, generation: Long) = this.db == db && this.files == files && this.generation == generation

    companion object {
        const val ORIGINAL = "original"; const val REPLACEMENT = "replacement"; const val RETURN = "return"
        val KINDS = setOf(ORIGINAL, REPLACEMENT, RETURN)
        val ORIGINAL_RECORD = ActivationRecord(0, ORIGINAL, null, "diary-preview-v1.db",
            "diary-preview-files", 0, null)

        fun current(explicit: Any?, present: Boolean, receipt: ReplaceReceipt?, receiptPresent: Boolean) = when {
            present -> of(explicit)
            // A receipt that was present but could not be parsed fails here rather than falling
            // back to the original record.
            receiptPresent && receipt == null -> throw BackupFault("receipt_unreadable")
            receipt != null -> ActivationRecord(1, REPLACEMENT, receipt.id, receipt.db, receipt.files, receipt.generation, null)
            else -> ORIGINAL_RECORD
        }

        @Throws(BackupFault::class)
        fun of(o: Any?): ActivationRecord {
            val m = o as? Map<String, Any?> ?: throw BackupFault("receipt_unreadable")
            if (!ReturnFormat.exactly(m, "seq", "kind", "id", "db", "files", "generation", "owner")) throw BackupFault("receipt_unreadable")
            // Any failure in this block becomes the same receipt_unreadable fault, whether a cast,
            // a failed require or the constructor's own check.
            return try {
                val seq = m["seq"] as String; require(ReturnFormat.int64(seq))
                val generation = m["generation"] as String; require(ReturnFormat.int64(generation))
                ActivationRecord(seq.toLong(), m["kind"] as String, m["id"] as String?, m["db"] as String,
                    m["files"] as String, generation.toLong(), m["owner"] as String?)
            } catch (e: Exception) { throw BackupFault("receipt_unreadable") }
        }
    }
}
