/*
 * Identifies a comment's parent by kind, id, revision and optional author revision.
 */
package app.ralrevel.preview

data class CommentParent(
    val kind: String,
    val id: String,
    val revision: Long,
    val authorRevision: Long?,
)
