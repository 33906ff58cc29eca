/*
 * Links a byte id and revision to an optional mode, which may be null.
 */
package app.ralrevel.preview

internal data class BoundaryPolicy(
  val id: ByteArray,
  val rev: Long,
  val mode: String?,
)
