/*
 * Holds the state a review screen shows: analysis, editor, memory notes.
 */
package app.ralrevel.preview

internal data class ReviewScreenSnapshot(
    val analysis: ReviewAnalysis?,
    val active: Boolean,
    val latest: ReviewEditor?,
    val memoryNotes: List<MemoryHeader>
)
