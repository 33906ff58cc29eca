/*
 * Loads the editor, then visits for the form, for the same id.
 */
package app.ralrevel.preview

suspend fun memoryDetailPair(
    store: MemoryStore,
    id: String,
): Pair<MemoryEditor, MemoryForm> =
    store.load(id) to store.visit(id)
