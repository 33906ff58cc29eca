/*
 * Loads the stored memory for t and passes its body, with "sourceKey", to nullable.
 */
package app.ralrevel.preview

internal suspend fun memoryAddLinkKey(g: PreviewGraph, t: MemoryHeader): String? =
    nullable(MemoryStore(g.store).load(t.id).body, "sourceKey")
