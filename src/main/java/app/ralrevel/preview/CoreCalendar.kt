/*
 * Immutable record holding a byte-array id, revision, fields number and a nullable calendar value.
 */
package app.ralrevel.preview

data class CoreCalendar(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val calendar: Long?,
)
