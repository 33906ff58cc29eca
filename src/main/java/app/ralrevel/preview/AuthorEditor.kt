/*
 * Resolves title, text and time, preferring the source when flagged or when no value time exists.
 */
package app.ralrevel.preview

data class AuthorEditor(val id: String, val generation: Long, val baseRev: Long, val value: AuthorValue, val source: AuthorSource, val status: String, val group: String? = null) {
    val title get() = if (value.titleSource) source.title else value.title
    val text get() = if (value.textSource) source.text else value.text
    val time get() = value.time ?: source.time
}
