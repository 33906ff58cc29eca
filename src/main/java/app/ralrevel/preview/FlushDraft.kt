/*
 * Pushes any pending draft edits out through the given writer.
 */
package app.ralrevel.preview

internal fun flushDraft(writer: ReviewDraftWriter) {
    writer.flush()
}
