package app.ralrevel.preview

/**
 * The local half of the replacement basis: counts of unsent work, drafts and pending calendar
 * sources, plus the newest local instant that lies beyond a given moment.
 */
object ReplaceLocalFacts {
    /**
     * Only calendar sources that are not yet synced count as pending.
     */
    const val CALENDAR =
        "SELECT count(*) FROM source_pending WHERE kind='calendar' AND status<>'synced'"

    const val DRAFTS =
        "SELECT (SELECT count(*) FROM boundary_draft)+(SELECT count(*) FROM draft_memory_note)"

    /**
     * Instants are built as seconds times 1,000,000,000 plus nanos, the same scale as
     * ReplaceMoment.nanos, so the results compare directly. Joining on generation=rev counts only
     * the row's current revision. A NULL start_n is taken as 0.
     */
    const val HC_CORE =
        "SELECT max(d.start_s*1000000000+coalesce(d.start_n,0)) " +
            "FROM desired_core_event d JOIN source_pending p ON p.id=d.id AND p.generation=d.rev " +
            "WHERE p.status<>'synced' AND d.origin=?"

    /**
     * Only metrics whose collector item is unsynced and whose source has the Health Connect origin
     * are considered.
     */
    const val HC_METRIC =
        "SELECT max(m.start_s*1000000000+m.start_n) FROM collector_metric m " +
            "JOIN collector_item i ON i.id=m.id AND i.generation=m.rev " +
            "JOIN source x ON x.sid=m.source WHERE i.status<>'synced' " +
            "AND x.origin='HEALTH_CONNECT'"

    /**
     * Uses the session end, not its start, and counts only the current unsynced revision.
     */
    const val SESSION_END =
        "SELECT max(x.end_s*1000000000+x.end_n) FROM collector_session x " +
            "JOIN collector_item i ON i.id=x.id AND i.generation=x.rev WHERE i.status<>'synced'"

    // Latest usage signal, in milliseconds.
    const val SIGNAL = "SELECT max(at_ms) FROM usage_signal"

    // Sum of rows in every table that still holds unsent local changes.
    const val UNSENT =
        "SELECT " +
            "(SELECT count(*) FROM overlay WHERE status IN ('pending','conflict','retired'))+" +
            "(SELECT count(*) FROM personal_intent WHERE status NOT IN ('accepted','done','superseded'))+" +
            "(SELECT count(*) FROM author_pending WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM author_comment WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM author_file WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM source_pending WHERE status NOT IN ('accepted','synced'))+" +
            "(SELECT count(*) FROM collector_item WHERE status NOT IN ('accepted','synced'))"

    // Sum of runtime records that are still in flight.
    const val RUNTIMES =
        "SELECT " +
            "(SELECT count(*) FROM assistant_request WHERE status IN ('waiting_sync','sending','running'))+" +
            "(SELECT count(*) FROM meal_estimate WHERE status IN ('sending','dispatching'))+" +
            "(SELECT count(*) FROM story_job WHERE status IN ('sending','accepted','preparing','prepared','dispatching','running'))+" +
            "(SELECT count(*) FROM ai_feedback WHERE status='sending')"

    /** First column of the first row, or null when there is no row or the value is SQL NULL. */
    private fun nullable(store: NativeStore, sql: String, vararg args: Any): Long? =
        store.query(sql, *args).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

    /**
     * floorDiv and floorMod keep the nanos in 0..999,999,999 for negative totals. For example, -1
     * becomes s=-1, n=999,999,999. Truncating division would give a negative n, which
     * ReplaceMoment rejects.
     */
    private fun moment(nanos: Long) =
        ReplaceMoment(Math.floorDiv(nanos, 1_000_000_000L), Math.floorMod(nanos, 1_000_000_000L).toInt())

    /**
     * The first local instant found past [c], checked in order: the end of an unsynced collector
     * session, the latest usage signal, an unsynced Health Connect metric start and a pending
     * Health Connect core event start. The last two also count when equal to [c].
     */
    fun horizon(s: NativeStore, c: ReplaceMoment): ReplaceMoment? = s.readSnapshot {
        // The first source that passes wins, even if a later one is greater. Reordering these
        // checks changes the result.
        nullable(s, SESSION_END)
            ?.takeIf { it > c.nanos }?.let { return@readSnapshot moment(it) }
        // Milliseconds are scaled to nanoseconds. For example, 1,700 ms becomes 1,700,000,000 ns,
        // which is s=1, n=700,000,000. multiplyExact throws on overflow instead of wrapping.
        nullable(s, SIGNAL)?.let { Math.multiplyExact(it, 1_000_000L) }
            ?.takeIf { it > c.nanos }?.let { return@readSnapshot moment(it) }
        nullable(s, HC_METRIC)
            ?.takeIf { it >= c.nanos }?.let { return@readSnapshot moment(it) }
        // The origin is bound as a byte array parameter, not as a string literal.
        nullable(s, HC_CORE, "HEALTH_CONNECT".toByteArray())
            ?.takeIf { it >= c.nanos }?.let { return@readSnapshot moment(it) }
        null
    }

    /**
     * Measure the local half. One [NativeStore.readSnapshot] spans the horizon and every scalar,
     * so all of them read the same database state.
     */
    fun of(s: NativeStore, c: ReplaceMoment, settingsDraft: Boolean): ReplaceLocal = s.readSnapshot {
        // The argument order must match the ReplaceLocal constructor.
        ReplaceLocal(
            s.scalar(UNSENT),
            // An unsaved settings draft counts as one more draft.
            s.scalar(DRAFTS) + if (settingsDraft) 1L else 0L,
            s.scalar(CALENDAR),
            horizon(s, c),
        )
    }

    /**
     * The reason a replacement cannot be entered, or null when it can. Failures while probing the
     * restore or export state count as active.
     */
    fun entry(g: PreviewGraph): String? = when {
        // Checks run in order and the first match gives the reason, so an earlier condition hides
        // later ones.
        !g.link.connected || g.link.mode !in setOf("new", "restore") -> "not_connected"
        g.link.returnBarrier() != null -> "return_active"
        !ReturnCollectionRules.settled(g.link.returnCollection(), g.databaseName) ->
            "return_seeding"
        g.link.writerObserved != null -> "writer_observed"
        g.legacyReplica -> "legacy_readonly"
        !g.replicaHydrated -> "replica_not_ready"
        g.missingFiles > 0 -> "replica_files_missing"
        runCatching { g.restore.active() }.getOrDefault(true) -> "restore_active"
        runCatching { g.backup.engine.job() != null }.getOrDefault(true) -> "export_active"
        // Unlike the two probes above, a failure here is not caught and propagates to the caller.
        g.store.scalar(RUNTIMES) > 0L -> "runtime_active"
        else -> null
    }
}
