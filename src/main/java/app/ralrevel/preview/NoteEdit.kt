/*
 * Carries an edit's new title and text; either may be null.
 */
package app.ralrevel.preview

data class NoteEdit(
    val title: String?,
    val text: String?,
)
