/*
 * Holds one story's id, revision, period bounds, creation time, state fields and an optional link
 * to a previous story.
 */
package app.ralrevel.preview

data class StoryHeader(
    val id: String,
    val rev: Long,
    val period: String,
    val start: String,
    val end: String,
    val created: Long,
    val state: String,
    val status: String,
    val previous: String?,
)
