/*
 * Holds one labelled story point whose value may be absent.
 */
package app.ralrevel.preview

data class StoryPoint(
    val label: String,
    val value: StoryNumber?,
    val mood: String? = null,
    val weekend: Boolean = false,
)
