/*
 * A stored boundary record with a byte id, revision, start and end parts, zone and rule.
 */
package app.ralrevel.preview

internal data class Boundary(
  val id: ByteArray,
  val rev: Long,
  val day: String,
  val start_s: Long,
  val start_n: Int,
  val end_s: Long,
  val end_n: Int,
  val zone: String,
  val rule: Int,
)
