/*
 * Adapts a content-type function on headers into a lookup by index into items, and its result may
 * be null.
 */
package app.ralrevel.preview

class StoryVersionsContentTypeAt(
    private val contentType: (StoryHeader) -> Any?,
    private val items: List<StoryHeader>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
