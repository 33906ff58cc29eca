/*
 * Carries one health metadata row, with nullable fields for values that may be absent.
 */
package app.ralrevel.preview

data class DesiredHealthMetadata(
    val id: ByteArray,
    val rev: Long,
    val client_id: ByteArray?,
    val recording_method: Long,
    val manufacturer: ByteArray?,
    val model: ByteArray?,
    val device_type: Long?,
)
