/*
 * Data class with the same properties as CoreAdditional except position, so its instances carry no
 * position.
 */
package app.ralrevel.preview

data class CoreAnalysis(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val request_id: ByteArray?,
    val model: ByteArray?,
    val prompt_version: ByteArray?,
    val estimated_at: ByteArray?,
    val title: ByteArray?,
    val items: Long?
)
