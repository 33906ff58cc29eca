/*
 * Adapts a key function on headers into a lookup by index into items.
 */
package app.ralrevel.preview

class StoryVersionsKeyAt(
    private val key: (StoryHeader) -> Any,
    private val items: List<StoryHeader>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
