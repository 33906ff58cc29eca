package app.ralrevel.preview

/** One analysed review message with its optional reply and assistant request. */
data class ReviewAnalysis(
    val message: String,
    val canonical: Boolean,
    val text: String?,
    val createdMs: Long,
    val reply: String?,
    val replyText: String?,
    val request: AssistantLocal?,
    val replyCreatedMs: Long? = null,
)
