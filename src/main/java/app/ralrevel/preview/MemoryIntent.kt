/*
 * Groups a generation number with links id bytes and a links base.
 */
package app.ralrevel.preview

data class MemoryIntent(
    val generation: Long,
    val links_id: ByteArray,
    val links_base: Long
)
