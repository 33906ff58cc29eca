/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package app.ralrevel.preview

class MemoryScreenItemContentType<Item>(
    val contentType: (Item) -> Any?,
    val items: List<Item>,
) : (Int) -> Any? {
    override operator fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
