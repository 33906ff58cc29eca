/*
 * Sets an entry's hidden flag: entries with a core save through their author editor, others
 * through EntryActions.
 */
package app.ralrevel.preview

internal suspend fun setVisibility(
    entry: DayEntry,
    graph: PreviewGraph,
    hidden: Boolean,
): ByteArray =
    when {
        entry.core != null -> {
            val editor = graph.authors.load(entry.id)
            graph.authors.save(editor, editor.value.copy(hidden = hidden))
        }
        else -> {
            EntryActions(graph.store, graph.directory).visibility(entry.id, hidden)
        }
    }
