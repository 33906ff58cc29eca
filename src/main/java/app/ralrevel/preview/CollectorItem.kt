/*
 * Mirrors a collector_item row; await_rev may be null, and equals compares id by reference.
 */
package app.ralrevel.preview

data class CollectorItem(
    val id: ByteArray,
    val kind: String,
    val generation: Long,
    val base_rev: Long,
    val deleted: Int,
    val status: String,
    val await_rev: Long?,
    val digest: String,
)
