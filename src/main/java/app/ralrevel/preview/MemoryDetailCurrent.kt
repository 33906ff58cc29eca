/*
 * Loads the current editor state for one memory id from store.
 */
package app.ralrevel.preview

suspend fun memoryDetailCurrent(
    store: MemoryStore,
    id: String,
): MemoryEditor = store.load(id)
