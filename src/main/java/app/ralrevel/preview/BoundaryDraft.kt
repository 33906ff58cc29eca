/*
 * Boundary fields held as strings, with the base revision and generation the draft carries.
 */
package app.ralrevel.preview

data class BoundaryDraft(
  val day: String,
  val base_rev: Long,
  val generation: Long,
  val start: String,
  val end: String,
  val zone: String,
  val start_offset: String,
  val end_offset: String,
  val mode: String,
)
