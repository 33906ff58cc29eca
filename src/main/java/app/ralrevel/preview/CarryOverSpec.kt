/*
 * A carried-over text with a period, a start and end date, and a completed flag that defaults to
 * false.
 */
package app.ralrevel.preview

import java.time.LocalDate

data class CarryOverSpec(
  val text: String,
  val period: String,
  val start: LocalDate,
  val end: LocalDate,
  val completed: Boolean = false,
)
