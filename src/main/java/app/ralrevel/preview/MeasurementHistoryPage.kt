/*
 * Pairs a list of measurement revisions with a nullable numeric next cursor.
 */
package app.ralrevel.preview

data class MeasurementHistoryPage(
    val entries: List<MeasurementRevision>,
    val next: Long?,
)
