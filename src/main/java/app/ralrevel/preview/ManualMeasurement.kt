/*
 * Carries an id and revision with an optional binary title and text.
 */
package app.ralrevel.preview

data class ManualMeasurement(
    val id: ByteArray,
    val rev: Long,
    val title: ByteArray?,
    val text: ByteArray?,
)
