/*
 * Loads one memory twice, with and without the flag, inside one read snapshot.
 */
package app.ralrevel.preview

suspend fun loadMemoryComparison(
    graph: PreviewGraph,
    store: MemoryStore,
    id: String
): MemoryComparison =
    graph.store.readSnapshot {
        MemoryComparison(store.load(id), store.load(id, true))
    }
