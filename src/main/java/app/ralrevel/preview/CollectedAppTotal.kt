/*
 * Carries one app's collected active time as whole milliseconds plus an Int nanosecond remainder.
 */
package app.ralrevel.preview

data class CollectedAppTotal(
    val id: ByteArray,
    val rev: Long,
    val app: String,
    val label: ByteArray?,
    val active_ms: Long,
    val remainder_nanos: Int,
)
