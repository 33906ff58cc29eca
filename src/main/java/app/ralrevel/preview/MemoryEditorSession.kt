/*
 * Tracks one editor's buffer, selection and draft flag, and position() snapshots them as a
 * MemoryEditorPosition for a later restore through open().
 */
package app.ralrevel.preview

class MemoryEditorSession(
    val buffer: MemoryTextBuffer,
    var selectionStart: Int = buffer.part.length,
    var selectionEnd: Int = buffer.part.length,
    var draftStored: Boolean = true,
    val lost: Boolean = false
) {
    /**
     * Values are kept unclamped here; open() clamps them on restore.
     */
    fun select(start: Int, end: Int) {
        selectionStart = start
        selectionEnd = end
    }

    fun position(owner: String): MemoryEditorPosition {
        val text = buffer.text
        // Text is kept inline only while no draft is stored and it is small enough.
        val omitted = draftStored || text.length > MemoryEditorPosition.UNSAVED_LIMIT
        return MemoryEditorPosition(
            owner = owner,
            index = buffer.index,
            start = buffer.start,
            end = buffer.end,
            selectionStart = selectionStart,
            selectionEnd = selectionEnd,
            length = text.length,
            hash = text.hashCode(),
            stored = draftStored,
            unsaved = if (omitted) null else text
        )
    }
}
