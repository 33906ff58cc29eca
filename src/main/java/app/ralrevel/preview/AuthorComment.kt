package app.ralrevel.preview

// A comment: its id, the id it belongs to, when it was written (seconds and
// nanos), its text bytes and its status.
data class AuthorComment(
    val id: ByteArray,
    val parent: ByteArray,
    val at_s: Long,
    val at_n: Int,
    val text: ByteArray,
    val status: String,
)
