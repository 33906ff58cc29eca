/*
 * Summary fields for a memory, with optional category and validity.
 */
package app.ralrevel.preview

data class MemoryHeader(
    val id: String,
    val title: String,
    val preview: String,
    val category: String?,
    val validity: String?,
    val deleted: Boolean
)
