/*
 * Reads one text column of a saved report, keyed by the entity's id and the rev stored for it.
 */
package app.ralrevel.preview

internal class StoryTextFetch(
    private val g: PreviewGraph,
    private val id: String,
    private val column: String,
) {
    suspend operator fun invoke(): String = SavedReportNative(g.store).text(
        id.uuid(), g.store.scalar("SELECT rev FROM entity WHERE id=?", id.uuid()), column,
    )
}
