/*
 * Reads a stored entry by its key after converting the key with uuid; the result may be null.
 */
package app.ralrevel.preview

import kotlinx.coroutines.CoroutineScope

private class ReadStoredEntry(
    private val graph: PreviewGraph,
    private val key: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): DayEntry? = graph.reader.stored(uuid(key))
}
