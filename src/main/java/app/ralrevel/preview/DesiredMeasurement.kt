/*
 * Pairs an id and rev with optional title and text bytes.
 */
package app.ralrevel.preview

data class DesiredMeasurement(
    val id: ByteArray,
    val rev: Long,
    val title: ByteArray?,
    val text: ByteArray?,
)
