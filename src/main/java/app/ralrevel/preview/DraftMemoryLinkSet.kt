/*
 * Immutable record pairing an id and revision with a note held as bytes.
 */
package app.ralrevel.preview

data class DraftMemoryLinkSet(
    val id: ByteArray,
    val rev: Long,
    val note: ByteArray,
)
