package app.ralrevel.preview

// An attachment's id, revision, position and file bytes.
data class Attachment(
    val id: ByteArray,
    val rev: Long,
    val ordinal: Int,
    val file: ByteArray,
)
