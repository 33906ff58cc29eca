/*
 * Holds the figures from a space check, with a flag for whether it passed, and turns them into an
 * ordered map with every count as a decimal string.
 */
package app.ralrevel.preview

data class ReplaceSpace(
  val ok: Boolean,
  val needed: Long,
  val linked: Long,
  val linkedBytes: Long,
  val download: Long,
  val reserved: Long,
  val shortfall: Long,
) {
  fun obj() = linkedMapOf<String, Any?>(
    "ok" to ok,
    "needed" to "$needed",
    "linked" to "$linked",
    "linkedBytes" to "$linkedBytes",
    "download" to "$download",
    "reserved" to "$reserved",
    "shortfall" to "$shortfall",
  )
}
