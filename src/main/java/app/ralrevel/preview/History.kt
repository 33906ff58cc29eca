/*
 * Immutable value holder for an id, revision, counters and two optional nullable fields.
 */
package app.ralrevel.preview

/**
 * Generated equals and hashCode compare id by array reference, not contents.
 */
data class History(
    val id: ByteArray,
    val rev: Long,
    val deleted: Int,
    val hidden: Int,
    val commit_no: Long,
    val ordinal: Int,
    val hidden_s: Long?,
    val hidden_n: Int?
)
