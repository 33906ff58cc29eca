/*
 * Holds a manifest's profile, descriptor map, page count, page hash string and optional
 * preparations.
 */
package app.ralrevel.preview

data class ServerManifest(
  val profile: String,
  val descriptor: LinkedHashMap<String, Any?>,
  val pages: Int,
  val pageHashesSha: String,
  val preparations: List<Triple<String, String, Long>>?,
)
