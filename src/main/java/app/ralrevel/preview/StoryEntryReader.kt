/*
 * Builds a DayEntry for one story target by reading the entity row and then branching on its kind,
 * all inside store.readSnapshot. Messages and notes are assembled here from that row plus local
 * annotations and comments. The other listed kinds are handed to CoreDayReader, and any unknown
 * kind throws. Note text and titles come from the overlay table when a pending edit exists, or
 * from the note row at the entity's revision, always read through blob in bounded pieces.
 */
package app.ralrevel.preview

import java.io.File
import java.time.Instant

class StoryEntryReader(private val store: NativeStore, private val directory: File) {
    fun load(id: String): DayEntry = store.readSnapshot {
        val entityId = uuid(id)
        // The entity row must exist, or check throws. Its columns are turned into strings, so rev
        // is parsed back and the deleted flag is later compared with "1".
        val row = store.query("SELECT kind,rev,deleted,hidden FROM entity WHERE id=?",entityId).use{cursor->
            check(cursor.moveToFirst()); listOf(cursor.getString(0),cursor.getLong(1).toString(),cursor.getInt(2).toString(),cursor.getInt(3).toString())
        }
        val kind = row[0]; val rev = row[1].toLong(); val local = LocalDayReader(store, directory)
        val annotations = local.annotations(entityId)
        val comments = local.comments(entityId)
        when (kind) {
            "message" -> {
                val message = ReviewNative(store).read(entityId, rev, kind)
                DayEntry(
                    entityId, kind, if (message.getString("author")=="USER") "Ваша реплика" else "Ответ помощника",
                    "${message.getString("day")} · ${Instant.ofEpochMilli(message.getString("createdAt").toLong())}",
                    message.nullable("text"), comments = annotations, baseRev = rev,
                    commentItems = comments
                )
            }
            "note" -> {
                // Notes with a pending local edit are read from the overlay table instead of the synced note.
                val editable = store.scalar("SELECT count(*) FROM overlay WHERE id=?",entityId) > 0
                // With an overlay, generation and status come from it. Otherwise the note row at
                // rev fills the second slot with rev and a NULL status, which becomes "synced".
                // rev is bound only in the note case, matching the extra "AND rev=?".
                val stateRow = store.query(
                    "SELECT at_s" + (if (editable) ",generation,status" else ",rev,NULL") +
                    " FROM " + (if (editable) "overlay" else "note") + " WHERE id=?" + (if (editable) "" else " AND rev=?"),
                    *listOfNotNull(entityId, rev.takeIf { !editable }).toTypedArray()
                ).use { cursor -> check(cursor.moveToFirst()); Triple(cursor.getLong(0), cursor.getLong(1), if (cursor.isNull(2)) "synced" else cursor.getString(2)) }
                val stored = if (editable) blob("overlay", "text", entityId, null) else null
                // If the overlay text is null, the body is read at the outbox body revision, or at
                // rev when there is none.
                val text = stored ?: noteBody(entityId, if (editable) NoteOutbox.bodyRevision(store, entityId) ?: rev else rev)
                // Only attachments whose file is marked verified are listed, in ordinal order, and
                // always at the entity rev, even when an overlay is used.
                val attachmentsForRev = store.query(
                    "SELECT a.file FROM attachment a JOIN file_progress p ON p.id=a.file AND p.verified=1 WHERE a.id=? AND a.rev=? ORDER BY a.ordinal",
                    entityId, rev
                ).use { cursor -> buildList { while (cursor.moveToNext()) add(File(directory, uuid(cursor.getBlob(0)).toString()+".bin")) } }
                val hidden = EntryActions(store, directory).hidden(entityId)
                // Status precedence: a deleted entity is "deleted". Otherwise user-hidden shows
                // "hidden" unless the status is conflict or retired. For example, hidden with
                // "synced" gives "hidden", while hidden with "conflict" stays "conflict".
                // Generation is 0 for synced notes.
                DayEntry(
                    entityId, kind, blob(if (editable) "overlay" else "note", "title", entityId, rev.takeIf { !editable }) ?: "Заметка",
                    Instant.ofEpochSecond(stateRow.first).toString(), text, emptyList(), annotations, attachmentsForRev,
                    if (editable) stateRow.second else 0L,
                    when { row[2]=="1" -> "deleted"; hidden && stateRow.third !in setOf("conflict","retired") -> "hidden"; else -> stateRow.third },
                    rev, userHidden = hidden,
                    commentItems = comments
                )
            }
            "mindfulness", "calendar", "meal", "sleep", "plannedExercise", "exercise" ->
                CoreDayReader(store, directory).target(entityId) { annotations }
            else -> error("unsupported_story_target")
        }
    }

    /**
     * Returns null unless exactly one note row matches. It prefers the text column, then the
     * original file named by its uuid plus ".bin", read only if that file exists and is at most
     * 256 MiB.
     */
    private fun noteBody(id: ByteArray, digest: Long): String? {
        if (store.scalar("SELECT count(*) FROM note WHERE id=? AND rev=?",id,digest)!=1L) return null
        blob("note","text",id,digest)?.let { return it }
        // Fall back to the original file when the text column is empty.
        return store.query("SELECT original FROM note WHERE id=? AND rev=?",id,digest).use { cursor -> check(cursor.moveToFirst()); if (!cursor.isNull(0)) File(directory,uuid(cursor.getBlob(0)).toString()+".bin").takeIf { it.exists() && it.length() <= 256*1024*1024 }?.readText() else null }
    }

    private fun blob(table: String,column: String,id: ByteArray,rev: Long?): String? {
        // Table and column are whitelisted because they are spliced into the SQL text, while id
        // and rev stay bound parameters.
        require(table in setOf("note","overlay") && column in setOf("title","text"))
        val where = "id=?" + if (rev == null) "" else " AND rev=?"
        val args = listOfNotNull(id,rev).toTypedArray()
        val length = store.query("SELECT length($column) FROM $table WHERE $where",*args).use { cursor ->
            check(cursor.moveToFirst()); if (cursor.isNull(0)) null else cursor.getLong(0)
        } ?: return null
        check(length in 0..256L*1024*1024)
        val bytes = ByteArray(length.toInt())
        // Read the column in 32 KiB pieces to keep each cursor row small.
        var offset=0
        while (offset < bytes.size) {
            val size=minOf(32*1024,bytes.size-offset)
            // substr is 1-based, hence offset+1. For example, 70000 bytes are read as 32768, 32768
            // and 4464, and each piece must come back at full size.
            val chunk=store.query("SELECT substr($column,?,?) FROM $table WHERE $where",offset+1,size,*args).use { cursor -> check(cursor.moveToFirst()); cursor.getBlob(0) }
            check(chunk.size==size)
            chunk.copyInto(bytes,offset)
            offset+=size
        }
        // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
        return String(bytes)
    }
}
