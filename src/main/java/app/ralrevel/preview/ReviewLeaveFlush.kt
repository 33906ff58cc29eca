/*
 * Suspends until writer.flush() finishes and returns its result.
 */
package app.ralrevel.preview

internal suspend fun flushReviewOnLeave(writer: ReviewDraftWriter) = writer.flush()
