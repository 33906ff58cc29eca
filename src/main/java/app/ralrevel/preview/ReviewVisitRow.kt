/*
 * Row pairing a day's base revision, generation, mood and draft with its current mood and draft;
 * any mood or draft may be null.
 */
package app.ralrevel.preview

data class ReviewVisitRow(
    val day: String,
    val base_rev: Long,
    val base_generation: Long,
    val base_mood: String?,
    val base_draft: ByteArray?,
    val mood: String?,
    val draft: ByteArray?,
)
