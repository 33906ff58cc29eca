/*
 * Holds a vertical span, top to bottom, with its timeline placements.
 */
package app.ralrevel.preview

internal data class PhoneCardGroup(
  val top: Float, val bottom: Float, val entries: List<app.ralrevel.preview.TimelinePlacement>
)
