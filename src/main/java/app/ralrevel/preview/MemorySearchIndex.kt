/*
 * Refreshes one note's memory_search row. It prefers the newest unfinished memoryNote intent's
 * generation over the entity's rev, then reads the matching desired_ or stored tables.
 */
package app.ralrevel.preview

class MemorySearchIndex(private val s: NativeStore) {
    /** Rebuilds the search row from the newest open desired revision, else from the stored entity. */
    fun refresh(id: ByteArray) {
        // Uppercase %02X matches SQLite hex(), so this deletes the row the insert writes.
        s.exec("DELETE FROM memory_search WHERE note_id=?", id.joinToString("") { "%02X".format(it) })
        val generation = s.query(
            "SELECT generation FROM personal_intent WHERE id=? AND kind='memoryNote' AND status NOT IN ('done','superseded') ORDER BY generation DESC LIMIT 1", arrayOf(id),
        ).use { if (it.moveToFirst()) it.getLong(0) else null }
        // With no intent and no entity, this returns after the delete and leaves no row.
        val rev = generation ?: s.query("SELECT rev FROM entity WHERE id=? AND kind='memoryNote'", arrayOf(id))
            .use { if (it.moveToFirst()) it.getLong(0) else return }
        val prefix = if (generation != null) "desired_" else ""
        // Tag values are joined with spaces in ordinal order.
        s.exec(
            "INSERT INTO memory_search(note_id,title,text,tags,evidence) SELECT hex(id),CAST(title AS TEXT),CAST(text AS TEXT),(SELECT group_concat(CAST(value AS TEXT),' ') FROM (SELECT value FROM ${prefix}memory_tag WHERE id=? AND rev=? ORDER BY ordinal)),CAST(evidence AS TEXT) FROM ${prefix}memory_note WHERE id=? AND rev=?",
            id, rev, id, rev,
        )
    }
}
