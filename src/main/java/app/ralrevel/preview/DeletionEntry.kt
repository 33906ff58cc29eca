/*
 * Decides whether deletion may start, returning a reason code when it is blocked and null when it
 * may proceed. check applies locked first, then probes restore, export and replace activity, and
 * both map LinkUnreadable to "link_unreadable".
 */
package app.ralrevel.preview

object DeletionEntry {
    // A probe that fails counts as active.
    fun check(g: PreviewGraph, own: Boolean): String? = try {
        // The first blocking reason found is the one returned.
        locked(g, own) ?: when {
            runCatching { g.restore.active() }.getOrDefault(true) -> "restore_active"
            runCatching { g.backup.engine.job() != null || g.backup.running != null }.getOrDefault(true) -> "export_active"
            runCatching { g.replace.engine.job() != null }.getOrDefault(true) -> "replace_active"
            else -> null
        }
    } catch (_: LinkUnreadable) { "link_unreadable" }

    fun locked(g: PreviewGraph, own: Boolean = false): String? = try {
        val h = g.hold.reason()
        when {
            h == "link_unreadable" -> "link_unreadable"
            // With own set, only a "deletion_pending" hold passes; any other hold, or none, gives
            // "hold:<reason>", e.g. "hold:none".
            own && h != "deletion_pending" -> "hold:${h ?: "none"}"
            !own && h != null -> "hold:$h"
            // The link must be in choose, new or restore mode and have an owner.
            g.link.mode !in setOf("choose", "new", "restore") || g.link.owner == null -> "not_connected"
            g.legacyReplica -> "legacy_readonly"
            // Counts in-flight rows across four job tables; any nonzero total blocks.
            g.store.scalar("SELECT (SELECT count(*) FROM assistant_request WHERE status IN ('waiting_sync','sending','running'))+(SELECT count(*) FROM meal_estimate WHERE status IN ('sending','dispatching'))+(SELECT count(*) FROM story_job WHERE status IN ('sending','accepted','preparing','prepared','dispatching','running'))+(SELECT count(*) FROM ai_feedback WHERE status='sending')") > 0 -> "runtime_active"
            else -> null
        }
    } catch (_: LinkUnreadable) { "link_unreadable" }
}
