package app.ralrevel.preview

/**
 * Loads the entry's author editor, applies the change and saves the result.
 */
internal class EntryMenuMutate(
    private val graph: PreviewGraph,
    private val entry: DayEntry,
    private val change: (AuthorEditor) -> AuthorValue,
) {
    suspend fun mutate(): ByteArray {
        val editor = graph.authors.load(entry.id)
        // Load and save failures propagate. change always receives the editor that was just
        // loaded.
        return graph.authors.save(editor, change(editor))
    }
}
