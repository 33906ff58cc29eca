/*
 * Holds one assistant record in app-side form. The message is a String and retry is a Boolean.
 * updatedMs defaults to createdMs, and the four timing fields default to null.
 */
package app.ralrevel.preview

data class AssistantLocal(
    val id: String,
    val message: String,
    val purpose: String,
    val day: String,
    val textSha: String,
    val status: String,
    val error: String?,
    val reply: String?,
    val process: String,
    val retry: Boolean,
    val createdMs: Long,
    val updatedMs: Long = createdMs,
    val uploadMs: Long? = null,
    val receivedMs: Long? = null,
    val collectingMs: Long? = null,
    val providerSentMs: Long? = null,
)
