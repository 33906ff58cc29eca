/*
 * Pairs a list of measurement summaries with a nullable string next cursor, unlike the numeric one
 * on history pages.
 */
package app.ralrevel.preview

data class MeasurementPage(val entries: List<MeasurementSummary>, val next: String?)
