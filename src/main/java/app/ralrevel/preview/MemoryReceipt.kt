/*
 * Pairs id and source key bytes with a revision, optional output bytes and a creation time.
 */
package app.ralrevel.preview

public data class MemoryReceipt(
  val id: ByteArray,
  val rev: Long,
  val source_key: ByteArray,
  val output: ByteArray?,
  val created_ms: Long,
)
