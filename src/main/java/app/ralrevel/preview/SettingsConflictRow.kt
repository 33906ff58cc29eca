/*
 * Pairs one settings field's label with its remote and local summaries.
 */
package app.ralrevel.preview

data class SettingsConflictRow(val fieldKey: String, val label: String, val remoteSummary: String, val localSummary: String)
