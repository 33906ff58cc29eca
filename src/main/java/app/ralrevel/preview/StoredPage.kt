/*
 * One page of stored records, with flags for more pages and failure.
 */
package app.ralrevel.preview

internal data class StoredPage(
    val rows: List<StoredRecord>,
    val more: Boolean,
    val failed: Boolean = false,
)
