/*
 * Data class whose read-only properties pair an id, revision and position with nullable byte-array
 * values and an optional items number.
 */
package app.ralrevel.preview

data class CoreAdditional(
    val id: ByteArray,
    val rev: Long,
    val position: Int,
    val fields: Long,
    val request_id: ByteArray?,
    val model: ByteArray?,
    val prompt_version: ByteArray?,
    val estimated_at: ByteArray?,
    val title: ByteArray?,
    val items: Long?
)
