/*
 * Decides whether entry may proceed, returning the first matching reason code or null. The checks
 * run in a fixed order: the hold's own reason, then the link's state and key, then whether a
 * restore or an export is running, and last a count of in-flight work rows across four tables. A
 * probe of restore or export that throws counts as busy, so entry is blocked. A LinkUnreadable
 * raised by any step becomes "link_unreadable".
 */
package app.ralrevel.preview

object ReturnEntry {
    /** null when entry may proceed; otherwise names the reason to display. */
    fun problem(g: PreviewGraph): String? {
        try {
            // The mode is read before the hold reason is tested, so an unreadable link yields
            // "link_unreadable" even when a hold reason exists.
            val reason = g.hold.reason()
            val mode = g.link.mode
            if (reason != null) return reason
            when {
                g.legacyReplica -> return "legacy_readonly"
                mode == "revoked" -> return "device_revoked"
                // Any mode outside these four is refused; "revoked" is matched first and gets its
                // own code.
                mode !in setOf("none", "choose", "new", "restore") ->
                    return "not_available"
                // Every mode other than "none" needs the installation key.
                mode != "none" && !g.link.keyExists ->
                    return "installation_key"
                // This applies only while the replica is not hydrated and lifecycle rows exist;
                // with zero rows the checks continue.
                mode == "restore" && !g.replicaHydrated &&
                    g.store.scalar("SELECT count(*) FROM replica_lifecycle") > 0 ->
                    return "restore_loading"
            }
            if (try { g.restore.active() } catch (_: Throwable) { true }) return "restore_active"
            if (try { g.backup.engine.job() != null } catch (_: Throwable) { true }) return "export_active"
            // Sums the in-flight rows of all four tables; a total of one or more blocks entry.
            val active = g.store.scalar(
                "SELECT (SELECT count(*) FROM assistant_request WHERE status IN ('waiting_sync','sending','running'))+" +
                    "(SELECT count(*) FROM meal_estimate WHERE status IN ('sending','dispatching'))+" +
                    "(SELECT count(*) FROM story_job WHERE status IN ('sending','accepted','preparing','prepared','dispatching','running'))+" +
                    "(SELECT count(*) FROM ai_feedback WHERE status='sending')",
            )
            if (active > 0) return "runtime_active"
            return null
        } catch (_: LinkUnreadable) {
            return "link_unreadable"
        }
    }
}
