package app.ralrevel.preview

class StoryEntryContentType2(
    private val items: List<LongText>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The read keeps the bounds check, so a bad index fails here too.
        items[index]
        // Items carry no content type.
        return null
    }
}
