package app.ralrevel.preview

import androidx.compose.runtime.MutableState

/**
 * Reads each state's value once, at call time, and asks a reader over the graph's store for the
 * matching page of memories.
 */
suspend fun loadMemoryPage(
    graph: PreviewGraph,
    query: MutableState<String>,
    category: MutableState<String?>,
    validity: MutableState<String?>,
    deleted: MutableState<Boolean>,
    after: MutableState<String?>
): MemoryPage =
    MemoryReader(graph.store).page(
        query.value,
        category.value,
        validity.value,
        deleted.value,
        after.value
    )
