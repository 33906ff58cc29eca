/*
 * Adapts a per-entry content-type function into an index-based lookup over a fixed list of
 * entries.
 */
package app.ralrevel.preview

private class MemoryHistoryContentTypeLambda(
    private val contentType: (MemoryPast) -> Any?,
    private val items: List<MemoryPast>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
