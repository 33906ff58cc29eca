/*
 * Records author actions on an entry (adding a comment, hiding or restoring it) inside a store
 * transaction, and reads back visibility and the merged comment list. Each write writes local rows
 * and then calls AuthorOutbox.prepare. Both write paths first call targetKind, which searches
 * several tables in a fixed order and throws if none holds the id. comments merges synced comments
 * at their current entity revision with local author_comment rows, ordered by time. Comment bodies
 * larger than INLINE bytes are read from files under directory.
 */
package app.ralrevel.preview

import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Действия над записью: комментарий и скрытие/возврат записи —
 * локально и в исходящую очередь.
 */
class EntryActions(
    private val s: NativeStore,
    private val directory: File? = null,
) {
    /**
     * Both checks run before the insert, so a blank comment or an unknown or unsupported target
     * throws with nothing written. targetKind is called only for its exceptions.
     */
    fun comment(target: ByteArray, text: String): ByteArray = s.transaction {
    require(text.isNotBlank()) { "comment_empty" }
        targetKind(target)
    val id = uuid(UUID.randomUUID().toString())
    val at = Instant.now()
    val payload = json(
        "type" to "comment", "parent" to uuid(target),
        "at" to instant(at), "text" to text, "original" to null, "legacyParent" to null
    ).canonical().toByteArray()
    // The limit applies to the canonical JSON payload, not the text alone. Text just under 65536
    // bytes can still fail once the other fields are added.
    require(payload.size <= INLINE) { "comment_too_large" }
        // The row stores the text as bytes in the platform default charset, with status pending.
        val bytes = text.toByteArray()
        s.insert("author_comment", "id,parent,at_s,at_n,text,status",
            listOf<Any>(id, target, at.epochSecond, at.nano, bytes, "pending"))
    AuthorOutbox(s).prepare()
    id
}

    /**
     * Lookup order matters and the first hit wins. An entity kind must be in ENTITY_KINDS. An
     * overlay row means "note". Next come collector_item and source_pending. Last are
     * non-visibility author_pending rows, where "run" maps to "exercise". No match throws
     * target_missing.
     */
    fun targetKind(target: ByteArray): String {
        s.query("SELECT kind FROM entity WHERE id=?", arrayOf<Any>(target)).use {
            if (it.moveToFirst()) {
                val value = it.getString(0)
                if (value !in ENTITY_KINDS) throw IllegalArgumentException("unsupported_target")
                return value
            }
        }
        if (s.scalar("SELECT count(*) FROM overlay WHERE id=?", target) > 0) {
            return "note"
        }
        s.query("SELECT kind FROM collector_item WHERE id=?", arrayOf<Any>(target)).use {
            if (it.moveToFirst()) return it.getString(0)
        }
        s.query("SELECT kind FROM source_pending WHERE id=?", arrayOf<Any>(target)).use {
            if (it.moveToFirst()) return it.getString(0)
        }
        s.query(
            "SELECT kind FROM author_pending WHERE target=? AND kind<>'visibility'",
            arrayOf<Any>(target),
        ).use {
            if (it.moveToFirst()) {
                val kind = it.getString(0)
                return if (kind == "run") "exercise" else kind
            }
        }
        throw IllegalStateException("target_missing")
    }

    /** true — спрятать запись, false — вернуть её. */
    fun visibility(target: ByteArray, hidden: Boolean): ByteArray = s.transaction {
    if (targetKind(target) !in setOf("note", "session")) {
        throw IllegalArgumentException("unsupported_target")
    }
    // The visibility record gets an id derived from the target. If that id already exists in
    // entity under another kind, the write would collide, so it throws.
    val id = EntryVisibility.id(target)
    s.query("SELECT kind FROM entity WHERE id=?", arrayOf<Any>(id)).use {
        if (it.moveToFirst() && it.getString(0) != "override") {
            throw IllegalStateException("visibility_identity")
        }
    }
    val previousStatus = s.query(
        "SELECT status FROM author_pending WHERE id=?",
        arrayOf<Any>(id),
    ).use { if (it.moveToFirst()) it.getString(0) else null }
    val revision = s.query("SELECT rev FROM entity WHERE id=?", arrayOf<Any>(id)).use {
        if (it.moveToFirst()) it.getLong(0) else 0L
    }
    // rev continues this id's desired_author sequence. With no rows it is 1; if the highest is 3,
    // it is 4.
    val rev = s.scalar("SELECT coalesce(max(rev),0)+1 FROM desired_author WHERE id=?", id)
    val previous = listOfNotNull(
        latest(
            "SELECT o.changed_s,o.changed_n FROM entry_override o JOIN entity e ON e.id=o.id AND e.rev=o.rev WHERE o.target=? AND o.visibility_hidden IS NOT NULL AND o.changed_s IS NOT NULL ORDER BY o.changed_s DESC,o.changed_n DESC LIMIT 1",
            target,
        ),
        latest(
            "SELECT changed_s,changed_n FROM desired_author WHERE id=? ORDER BY rev DESC LIMIT 1",
            id,
        ),
    ).maxOrNull()
    val now = Instant.now()
    // changed must be strictly later than the newest known visibility change, taken from
    // current-revision overrides or the last desired_author row. If the clock is at or behind it,
    // for example a previous value of 10s+5ns, changed becomes 10s+6ns.
    val changed = if (previous != null && !now.isAfter(previous)) previous.plusNanos(1) else now
    val value = AuthorValue(uuid(target), false, null, false, null, null, null, null, hidden, changed)
    AuthorNative(s).put(id, rev, value, true)
    // Outbox references are resolved only when the earlier status was conflict or retired, before
    // the row is reset to pending.
    if (previousStatus in setOf("conflict", "retired")) AuthorOutbox(s).resolveRefs(id)
    // revision is the entity's current rev, or 0 if the entity is absent. It is stored next to the
    // new desired rev.
    s.exec("INSERT OR REPLACE INTO author_pending VALUES(?,?,?,?,?,?)",
        id, target, "visibility", rev, revision, "pending")
    AuthorOutbox(s).prepare()
    id
}

    private fun latest(sql: String, value: ByteArray): Instant? {
        s.query(sql, arrayOf<Any>(value)).use {
            if (it.moveToFirst() && !it.isNull(0)) {
                return Instant.ofEpochSecond(it.getLong(0), it.getInt(1).toLong())
            }
        }
        return null
    }

    /**
     * target is passed three times, to fill the placeholders in the built SQL. The result is true
     * only when the scalar equals 1.
     */
    fun hidden(target: ByteArray): Boolean =
        s.scalar("SELECT ${EntryVisibility.hidden("?", "(SELECT hidden FROM entity WHERE id=?)")}",
            target, target, target) == 1L

    fun comments(target: ByteArray): List<EntryComment> {
        val result = mutableListOf<EntryComment>()
        s.query(
            "SELECT c.id,c.at_s,c.at_n,c.text,c.original FROM comment c JOIN entity e ON e.id=c.id AND e.rev=c.rev " +
                "WHERE c.parent=? AND e.deleted=0 AND e.hidden=0",
            arrayOf<Any>(target),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val at = Instant.ofEpochSecond(cursor.getLong(1), cursor.getInt(2).toLong())
                // Synced comments with inline text use it directly. Otherwise the body comes from
                // the file that original references.
                result += if (!cursor.isNull(3)) {
                    EntryComment(
                        id = cursor.getBlob(0),
                        at = at,
                        text = String(cursor.getBlob(3)),
                    )
                } else {
                    original(cursor.getBlob(0), at, cursor.getBlob(4))
                }
            }
        }
        // Local comments are listed only while no entity with their id exists, so a synced comment
        // does not appear twice.
        s.query(
            "SELECT a.id,a.at_s,a.at_n,a.text,a.status FROM author_comment a " +
                "WHERE a.parent=? AND NOT EXISTS(SELECT 1 FROM entity e WHERE e.id=a.id)",
            arrayOf<Any>(target),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += EntryComment(
                    id = cursor.getBlob(0),
                    at = Instant.ofEpochSecond(cursor.getLong(1), cursor.getInt(2).toLong()),
                    text = String(cursor.getBlob(3)),
                    status = cursor.getString(4),
                )
            }
        }
        // Comments with the same timestamp are ordered by their uuid string.
        return result.sortedWith(compareBy<EntryComment> { it.at }.thenBy { uuid(it.id) })
    }

    private fun original(id: ByteArray, at: Instant, file: ByteArray): EntryComment {
        val verified = s.scalar(
            "SELECT count(*) FROM file_progress WHERE id=? AND verified=1",
            file,
        ) == 1L
        val original = directory?.let { File(it, "${uuid(file)}.bin") }
        // A placeholder with pendingOriginal is returned until file_progress marks the file
        // verified and the file exists.
        if (!verified || original == null || !original.exists()) {
            return EntryComment(id, at, "Оригинал комментария ещё загружается", pendingOriginal = true)
        }
        // Files up to INLINE bytes are returned whole. Larger ones return a preview plus a
        // LongText holding the file and its length.
        if (original.length() <= INLINE) {
            return EntryComment(id, at, original.readText())
        }
        return EntryComment(
            id,
            at,
            Utf8Parts.preview(original),
            LongText(original, original.length()),
        )
    }

    companion object {
        const val INLINE = 64 * 1024
        val ENTITY_KINDS = setOf(
            "note", "session", "sleep", "exercise", "meal", "calendar", "mindfulness",
            "plannedExercise", "metric",
        )
    }
}
