/*
 * Holds revision counters and a deleted flag; equality compares id arrays by reference.
 */
package app.ralrevel.preview

data class MemoryVisit(
    val id: ByteArray,
    val base_rev: Long,
    val base_generation: Long,
    val links_rev: Long,
    val deleted: Boolean,
)
