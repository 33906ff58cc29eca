/*
 * Immutable value holding one calendar's id, name, account and color.
 */
package app.ralrevel.preview

data class SourceCalendar(val id: String, val name: String, val account: String, val color: Int)
