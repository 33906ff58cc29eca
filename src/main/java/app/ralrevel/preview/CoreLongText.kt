/*
 * Exports the first matching row's description through a NativeStore read snapshot: length() fixes
 * the size, 1-based substr reads fill a .partial file, and a length check plus a rename publish it
 * under a hashed name.
 */
package app.ralrevel.preview

import java.io.File
import java.security.MessageDigest

/** Copies the description column into a file in chunks, then validates the
 * exact length before publishing it. */
data class CoreLongText(
    val label: String,
    val table: String,
    val where: String,
    val args: List<Any>,
    val bytes: Long,
) {
    /**
     * The name is the first 32 hex digits of a SHA-256 over table, where and args, so equal
     * queries share one file.
     */
    private fun key(): String {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("$table|$where|${args.joinToString("|") { if (it is ByteArray) it.uuid() else it.toString() }}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return hash.take(32)
    }
    fun materialize(s: NativeStore, dir: File): LongText = s.readSnapshot {
        // The table name is spliced into the SQL text, so only these two names are allowed.
        require(table in setOf("live_planned_block", "live_planned_step"))
        dir.mkdirs(); val file = File(dir, key() + ".txt"); val tmp = File(dir, key() + ".partial")
        // Fails when no row matches or the description is NULL.
        val expected = s.query("SELECT length(description) FROM $table WHERE $where", *args.toTypedArray()).use { c -> check(c.moveToFirst() && !c.isNull(0)); c.getLong(0) }
        tmp.outputStream().use { out ->
            var offset = 0L
            while (offset < expected) {
                // For an expected length of 70,000, the chunks are 32,768, 32,768 and 4,464.
                val size = minOf(32_768L, expected - offset).toInt()
                val part = s.query("SELECT substr(description,?,?) FROM $table WHERE $where", (offset + 1L), size, *args.toTypedArray()).use { c ->
                    check(c.moveToFirst()); c.getBlob(0)
                }
                check(part.size == size); out.write(part); offset += size.toLong()
            }
            out.fd.sync()
        }
        check(tmp.length() == expected)
        // If the rename fails, the existing file is deleted and the rename is retried once.
        if (!tmp.renameTo(file)) { check(file.delete() && tmp.renameTo(file)) }
        LongText(file, expected)
    }
}
