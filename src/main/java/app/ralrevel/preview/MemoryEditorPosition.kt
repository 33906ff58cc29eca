/*
 * Holds a snapshot of an editor's range, selection and text fingerprint; values() flattens it into
 * a ten-element list, read() rebuilds it, and open() turns it back into a MemoryEditorSession for
 * the matching owner.
 */
package app.ralrevel.preview

data class MemoryEditorPosition(
    val owner: String,
    val index: Int,
    val start: Int,
    val end: Int,
    val selectionStart: Int,
    val selectionEnd: Int,
    val length: Int,
    val hash: Int,
    val stored: Boolean,
    val unsaved: String?
) {
    /**
     * Element order must match the indices read() casts, since read() relies on position alone.
     */
    fun values(): ArrayList<Any?> =
        arrayListOf(owner, index, start, end, selectionStart, selectionEnd, length, hash, stored, unsaved)

    fun open(owner: String, text: String): MemoryEditorSession {
        // A different owner gets a fresh buffer over the given text, and every saved field is
        // ignored.
        if (owner != this.owner) {
            return MemoryEditorSession(MemoryTextBuffer(text))
        }
        val restored = unsaved ?: text
        // The saved range is only reused when the text is unchanged and the range still fits it.
        val position = restored.length == length &&
            restored.hashCode() == hash &&
            start in 0..end &&
            end <= restored.length
        // Example: saved length 5 with a matching hash, start 1 and end 3 reuses range 1..3, but
        // if the text now has 6 characters the buffer is built from index alone.
        val selected = if (position) {
            MemoryTextBuffer(restored, index, start, end)
        } else {
            MemoryTextBuffer(restored).apply { open(index) }
        }
        val terminal = selected.part.length
        return MemoryEditorSession(
            buffer = selected,
            selectionStart = if (position) selectionStart.coerceIn(0, terminal) else terminal,
            selectionEnd = if (position) selectionEnd.coerceIn(0, terminal) else terminal,
            draftStored = unsaved == null,
            lost = !stored && unsaved == null
        )
    }

    companion object {
        const val UNSAVED_LIMIT = 8192

        fun read(saved: List<Any?>): MemoryEditorPosition? {
            // A list of the wrong size, or any element of the wrong type, yields null because
            // runCatching catches the failed casts.
            if (saved.size != 10) return null
            return runCatching {
                MemoryEditorPosition(
                    saved[0] as String,
                    saved[1] as Int,
                    saved[2] as Int,
                    saved[3] as Int,
                    saved[4] as Int,
                    saved[5] as Int,
                    saved[6] as Int,
                    saved[7] as Int,
                    saved[8] as Boolean,
                    saved[9] as String?
                )
            }.getOrNull()
        }
    }
}
