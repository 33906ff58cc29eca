/*
 * Loads the headers that link to a memory, paging from whatever cursor backlinkAfter holds at call
 * time.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

suspend fun memoryDetailBacklinks(
    graph: PreviewGraph,
    id: String,
    backlinkAfter: MutableState<String>,
): List<MemoryHeader> = MemoryReader(graph.store).backlinks(id, backlinkAfter.value)
