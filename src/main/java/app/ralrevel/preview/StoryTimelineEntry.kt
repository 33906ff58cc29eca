/*
 * Holds one dated, timed timeline entry with an optional key and an excerpt flag.
 */
package app.ralrevel.preview

data class StoryTimelineEntry(
    val key: String?,
    val date: String,
    val time: String,
    val title: String,
    val text: String,
    val excerpt: Boolean,
)
