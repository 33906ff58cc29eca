/*
 * Prunes old revisions from the desired_ copies of twenty source tables. For one id, coalesce
 * deletes every row in each table whose rev differs from the revision to keep, unless a source_ref
 * row still points at that id and generation. synced finds pending ids marked synced that no
 * source_ref mentions and runs coalesce on each with keep set to -1.
 */
package app.ralrevel.preview

object SourceDesired {
    private val tables = listOf("planned_target","planned_step","planned_block","planned_exercise","mindfulness_event",
        "meal_source","meal_nutrition","meal_event","exercise_route","exercise_segment","exercise_extra","health_metadata",
        "calendar_detail","calendar_event","exercise_manual","exercise_lap","exercise_event","sleep_stage","sleep_event","core_event")

    fun coalesce(s: NativeStore, id: ByteArray, keep: Long) {
        // Drops every revision other than `keep` unless a source_ref still points at it.
        tables.forEach {
            s.exec(
                "DELETE FROM desired_$it WHERE id=? AND rev<>? AND NOT EXISTS(SELECT 1 FROM source_ref r WHERE r.id=desired_$it.id AND r.generation=desired_$it.rev)",
                id,
                keep
            )
        }
    }

    /**
     * The ids are gathered into a list first, so the cursor is closed before any delete runs. With
     * keep -1, rev<>-1 matches every ordinary revision. Because these ids have no source_ref at
     * all, the NOT EXISTS guard never saves a row, so all their desired rows go.
     */
    fun synced(s: NativeStore) {
        s.query(
            "SELECT id FROM source_pending p WHERE status='synced' AND " +
                "NOT EXISTS(SELECT 1 FROM source_ref r WHERE r.id=p.id)"
        ).use { c -> buildList { while (c.moveToNext()) add(c.getBlob(0)) } }.forEach { coalesce(s, it, -1) }
    }
}
