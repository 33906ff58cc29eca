/*
 * Plain data record for one saved report target and its status.
 */
package app.ralrevel.preview

data class SavedReportTarget(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val source_key: ByteArray?,
    val day: String?,
    val kind: String,
    val target: ByteArray?,
    val status: String,
)
