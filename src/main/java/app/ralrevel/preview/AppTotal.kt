/*
 * Per-app active-time record: milliseconds plus leftover nanoseconds, with revision.
 */
package app.ralrevel.preview

data class AppTotal(
    val id: ByteArray,
    val rev: Long,
    val app: String,
    val label: ByteArray?,
    val active_ms: Long,
    val remainder_nanos: Int,
)
