/*
 * Mirrors one memory_search row: hex note id plus nullable text columns.
 */
package app.ralrevel.preview

data class MemorySearch(
    val note_id: String, val title: String?, val text: String?,
    val tags: String?, val evidence: String?,
)
