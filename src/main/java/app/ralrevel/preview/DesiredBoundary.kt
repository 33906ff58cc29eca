/*
 * Immutable boundary value with a byte id and Long revision; its start and end are each stored as
 * a Long plus an Int.
 */
package app.ralrevel.preview

data class DesiredBoundary(
    val id: ByteArray,
    val rev: Long,
    val day: String,
    val start_s: Long,
    val start_n: Int,
    val end_s: Long,
    val end_n: Int,
    val zone: String,
    val rule: Int,
    val mode: String,
)
