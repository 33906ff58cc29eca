/*
 * Holds a byte-array id, rev and fields, plus one nullable stages value.
 */
package app.ralrevel.preview

data class DesiredCoreSleep(
    val id: ByteArray,
    val rev: Long,
    val fields: Long,
    val stages: Long?
)
