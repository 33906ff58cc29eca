/*
 * Bundles an id, a rev and required note bytes together.
 */
package app.ralrevel.preview

data class DesiredMemoryLinkSet(
    val id: ByteArray,
    val rev: Long,
    val note: ByteArray,
)
