/*
 * Loads the id twice from store, the second with true, inside one graph.store read snapshot.
 */
package app.ralrevel.preview

suspend fun memoryDetailComparison(
    graph: PreviewGraph,
    store: MemoryStore,
    id: String,
): MemoryComparison =
    graph.store.readSnapshot { MemoryComparison(store.load(id), store.load(id, true)) }
