/*
 * Recognises stale-state failures by exact message; ATTEMPTS caps save tries.
 */
package app.ralrevel.preview

object SaveRebase {
  const val ATTEMPTS = 3
  private val MOVED = setOf(
    "stale_editor", "stale_review", "stale_settings",
    "stale_memory", "stale_boundary", "clarification_stale",
  )
  fun moved(x: Throwable) = x.message in MOVED
}
