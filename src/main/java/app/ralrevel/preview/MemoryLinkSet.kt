/*
 * Mirrors one memory_link_set row, tying an id and rev to a note.
 */
package app.ralrevel.preview

data class MemoryLinkSet(
    val id: ByteArray,
    val rev: Long,
    val note: ByteArray,
)
