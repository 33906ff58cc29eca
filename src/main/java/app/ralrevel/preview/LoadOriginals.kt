/*
 * Gets the original entries behind one day card from the preview graph's reader.
 */
package app.ralrevel.preview

import kotlinx.coroutines.CoroutineScope

internal class LoadOriginals(
    private val graph: PreviewGraph,
    private val card: DayEntry,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<DayEntry> = graph.reader.originals(card)
}
