package app.ralrevel.preview

/** Canonical-record count queries and checks; receipt and revision kinds are excluded. */
object ReplaceVerify {
    const val BY_KIND =
        "SELECT kind,count(*) FROM entity WHERE deleted=0 AND kind NOT IN ('memoryRevision','memoryReceipt') GROUP BY kind ORDER BY kind"
    const val FILES =
        "SELECT count(*) FROM file_object f JOIN entity e ON e.id=f.id AND e.rev=f.rev"

    /** The replica's recomputed counts against the authority's: the compared subset is the
     *  nonzero set; a kind present only as zeros is neither side's material. `null` clean,
     *  reason class otherwise. */
    fun counts(
        after: LinkedHashMap<String, Any?>?,
        byKind: Map<String, Long>,
        files: Long,
    ): String? {
        if (after == null) return "result_missing"
        // When byKind yields no map, the result counts as missing rather than mismatched.
        val replicaKinds = jObj(after["byKind"])
            ?.mapValues { jLong(it.value) }
            ?.filterValues { it != 0L }
            ?: return "result_missing"
        // Zeros are dropped on both sides, so a replica {note:0} matches an authority map with no
        // note key.
        val authorityKinds = byKind.filterValues { it != 0L }
        if (replicaKinds != authorityKinds) return "replica_count_mismatch"
        // active must equal the nonzero authority total, e.g. {a:2, b:3} requires active 5.
        if (jLong(after["active"]) != authorityKinds.values.sum()) return "replica_count_mismatch"
        if (jLong(after["files"]) != files) return "replica_file_mismatch"
        return null
    }
}
