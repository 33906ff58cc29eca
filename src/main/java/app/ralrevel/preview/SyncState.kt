/*
 * Holds sync state as a data class. The last two fields default to 0 and null.
 */
package app.ralrevel.preview

data class SyncState(
    val singleton: Int,
    val snapshot: ByteArray?,
    val h: Long,
    val next_page: Int,
    val complete: Int,
    val feed_c: Long,
    val feed_i: Int,
    val through_c: Long?,
    val context: String,
    val pages: Int,
    val note_ends: Int = 0,
    val note_ends_after: String? = null,
)
