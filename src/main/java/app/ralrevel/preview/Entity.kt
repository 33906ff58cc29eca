/*
 * Immutable record of an entity's id, kind, revision and commit number, with deleted and hidden
 * stored as integers.
 */
package app.ralrevel.preview

data class Entity(
    val id: ByteArray,
    val kind: String,
    val rev: Long,
    val deleted: Int,
    val hidden: Int,
    val commit_no: Long,
    val ordinal: Int,
    val hidden_s: Long?,
    val hidden_n: Int?,
)
