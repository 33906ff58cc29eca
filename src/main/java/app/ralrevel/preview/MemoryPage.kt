/*
 * Carries MemoryHeader rows, a more flag, and groups pairing nullable strings with longs.
 */
package app.ralrevel.preview

public data class MemoryPage(
  val rows: List<MemoryHeader>,
  val more: Boolean,
  val groups: List<Pair<String?, Long>>,
)
