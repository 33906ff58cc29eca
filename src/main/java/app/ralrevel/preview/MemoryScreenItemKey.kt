/*
 * Maps a list index to its item's non-null key through key.
 */
package app.ralrevel.preview

class MemoryScreenItemKey<Item>(
    val key: (Item) -> Any,
    val items: List<Item>,
) : (Int) -> Any {
    override operator fun invoke(p1: Int): Any =
        key(items[p1])
}
