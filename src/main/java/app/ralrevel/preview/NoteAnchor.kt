/*
 * Pins a note to a day, a second-plus-nano instant and a zone.
 */
package app.ralrevel.preview

data class NoteAnchor(
    val day: String,
    val second: Long,
    val nano: Int,
    val zone: String,
)
