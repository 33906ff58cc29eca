/*
 * Immutable record of an id, revision number, imported flag and label.
 */
package app.ralrevel.preview

public data class MemoryPast(val id: String, val rev: Long, val imported: Boolean, val label: String)
