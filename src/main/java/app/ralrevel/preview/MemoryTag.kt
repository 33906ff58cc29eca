/*
 * Raw tag bytes keyed by id, revision and ordinal.
 */
package app.ralrevel.preview

data class MemoryTag(
  val id: ByteArray,
  val rev: Long,
  val ordinal: Int,
  val value: ByteArray,
)
