/*
 * Carries one metadata entry as byte arrays and longs; four fields may be null.
 */
package app.ralrevel.preview

data class HealthMetadata(
    val id: ByteArray,
    val rev: Long,
    val client_id: ByteArray?,
    val recording_method: Long,
    val manufacturer: ByteArray?,
    val model: ByteArray?,
    val device_type: Long?
)
