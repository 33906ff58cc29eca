/*
 * Reads the stored history entries for one memory id through MemoryReader.
 */
package app.ralrevel.preview

internal suspend fun memoryHistoryLoad(g: PreviewGraph, id: String): List<MemoryPast> = MemoryReader(g.store).history(id)
