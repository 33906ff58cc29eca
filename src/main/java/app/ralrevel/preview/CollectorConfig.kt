/*
 * Mirrors a collector_config row; equals compares the device array by reference, not content.
 */
package app.ralrevel.preview

data class CollectorConfig(
    val singleton: Int,
    val device: ByteArray,
    val cleanup_enabled: Int,
    val compacted_through: Long,
    val rule: Int,
    val zone: String,
    val rollover: Int,
)
