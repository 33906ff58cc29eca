package app.ralrevel.preview

/**
 * Maps a list index to that item's content type; index must be in range.
 */
class ItemTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
