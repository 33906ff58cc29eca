/*
 * Plain value holder that pairs a title and context with an editor.
 */
package app.ralrevel.preview

data class MemoryVersionView(
    val title: String,
    val context: String,
    val editor: MemoryEditor,
)
