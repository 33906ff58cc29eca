package app.ralrevel.preview

/**
 * Maps a lazy-list index to the content type of the item at that index.
 */
internal class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentTypeAt(p1)

    /**
     * Same bounds rule as ItemKeyAt. A null content type is passed through unchanged.
     */
    fun contentTypeAt(index: Int): Any? = contentType(items[index])
}
