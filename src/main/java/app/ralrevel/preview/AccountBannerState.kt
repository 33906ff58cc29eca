/*
 * Derives the account panel's facts from a PreviewGraph. accountBannerState picks the banner value
 * from the hold reason, the link mode and any return record. accountView adds identity fields and
 * link reads to that value. A read wrapped in runCatching becomes null when it throws, and an
 * unreadable link mode shows as "unavailable".
 */
package app.ralrevel.preview

private fun accountBannerState(graph: PreviewGraph): Triple<String, Boolean, Long> {
    val mode = try {
        graph.link.mode
    } catch (e: LinkUnreadable) {
        "unavailable"
    }
    val held = graph.hold.reason()
    val returnHeld = held == "return_activating" || held == "return_verified"
    // A held return is only checked while its record names the current
    // database and files (an unreadable return record reads false).
    val current = returnHeld && runCatching { graph.link.returnBarrier() }.getOrNull()
        ?.let { it.newDb == graph.databaseName && it.newFiles == graph.filesName } == true
    // Order decides the banner: an unreadable link or a deletion hold wins over any return. A
    // return_verified hold whose record names the current database and files shows "return_check";
    // with another database it shows "return_verified" itself.
    val (linkValue, hydrated, missing) = when {
        held == "link_unreadable" -> Triple("unavailable", graph.replicaHydrated, graph.missingFiles)
        held == "deletion_pending" -> Triple("deletion_pending", graph.replicaHydrated, graph.missingFiles)
        held == "account_deleted" -> Triple("account_deleted", graph.replicaHydrated, graph.missingFiles)
        current -> Triple("return_check", graph.replicaHydrated, graph.missingFiles)
        held != null && held.startsWith("return_") -> Triple(held, graph.replicaHydrated, graph.missingFiles)
        else -> Triple(mode, graph.replicaHydrated, graph.missingFiles)
    }
    return Triple(linkValue, hydrated, missing)
}

/** The account panel's facts; an optional read that fails leaves its field null. */
internal fun accountView(g: PreviewGraph): AccountView {
    val (mode, hydrated, missing) = accountBannerState(g)
    val id = runCatching { g.link.identity }.getOrNull()
    // Empty strings become null, and a failed identity read makes every key null.
    fun text(key: String) = id?.optString(key)?.takeIf { it.isNotEmpty() }
    return AccountView(
        mode, try { g.legacyReplica } catch (e: LinkUnreadable) { false }, hydrated, missing, text("userId"), text("deviceId"), g.lifecycleProgress(),
        restore = runCatching { g.restore.access() }.getOrNull(),
        held = g.hold.reason(),
        deletion = runCatching { g.link.deletion() }.getOrNull(),
        ret = runCatching { g.link.returnBarrier() }.getOrNull(),
        lastReturn = runCatching { g.link.lastReturn() }.getOrNull(),
        revokedReason = runCatching { g.link.revokedReason() }.getOrNull(),
        installation = text("installationId"),
    )
}
