/*
 * Immutable label and value text pair, with an optional hint that defaults to null.
 */
package app.ralrevel.preview

data class DetailValue(
  val label: String,
  val value: String,
  val hint: String? = null,
)
