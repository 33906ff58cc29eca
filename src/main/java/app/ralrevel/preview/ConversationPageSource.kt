package app.ralrevel.preview

/**
 * Supplies message pages by day: the latest one, or a page of up to limit messages from a
 * position.
 */
interface ConversationPageSource {
    fun latest(day: String?): MessagePage
    fun page(day: String?, after: MessagePosition? = null, limit: Int = 100, before: Boolean = false): MessagePage
}
