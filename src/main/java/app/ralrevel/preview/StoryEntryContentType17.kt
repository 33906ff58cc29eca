package app.ralrevel.preview

class StoryEntryContentType17(
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The read keeps the bounds check, so a bad index fails here too.
        items[index]
        // Items carry no content type.
        return null
    }
}
