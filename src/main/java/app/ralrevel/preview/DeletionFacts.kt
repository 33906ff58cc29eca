/*
 * Collects what the deletion rules weigh from the store, the last backup, the link and the
 * settings drafts, reading each source once per call to of.
 */
package app.ralrevel.preview

import java.time.Instant

/**
 * The facts the deletion rules settle against: what sync still owes, what drafts
 * remain, what the local bodies lack, and the last backup copy, only when it was
 * made for this owner and installation.
 */
data class DeletionFacts(
  val unsent: Long,
  val drafts: Long,
  val missing: Long,
  val copyName: String?,
  val copyAt: Instant?,
) {
  companion object {
    fun of(g: PreviewGraph): DeletionFacts {
      // Both counts come from one read snapshot, so unsent and drafts agree with each other.
      val (unsent, drafts) = g.store.readSnapshot {
        // Sums unsettled rows across seven tables, while overlay counts only its listed open
        // statuses.
        g.store.scalar(
          "SELECT (SELECT count(*) FROM overlay WHERE status IN ('pending','conflict','retired'))+" +
            "(SELECT count(*) FROM personal_intent WHERE status NOT IN ('accepted','done','superseded'))+" +
            "(SELECT count(*) FROM author_pending WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM author_comment WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM author_file WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM source_pending WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM collector_item WHERE status NOT IN ('accepted','synced'))",
        ) to g.store.scalar(
          "SELECT (SELECT count(*) FROM boundary_draft)+(SELECT count(*) FROM draft_memory_note)",
        )
      }
      // A failing lookup counts as no copy, and a copy made for another owner or installation is
      // dropped too.
      val last = runCatching { g.backup.engine.last() }.getOrNull()?.takeIf {
        it["owner"] == g.link.owner && it["installation"] == g.link.identity?.optString("installationId")
      }
      // An absent, non-text or unparsable publishedAt leaves copyAt null.
      val copyAt = (last?.get("publishedAt") as? String)?.let { raw ->
        runCatching { Instant.parse(raw) }.getOrNull()
      }
      // A settings draft file adds one, so 3 draft rows plus the file give 4.
      val backup = drafts + (if (g.settingsDrafts.exists()) 1L else 0L)
      return DeletionFacts(unsent, backup, g.missingFiles, last?.get("name") as? String, copyAt)
    }
  }
}
