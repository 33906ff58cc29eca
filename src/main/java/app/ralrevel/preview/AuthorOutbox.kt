/*
 * Turns locally authored files, comments and pending edits into outbox actions, then follows each
 * one through upload, the server result and reconciliation. Each prepare call freezes at most one
 * item. It looks at files first, then comments, then author_pending rows. freeze writes a
 * canonical action to outbox and links it to its source through author_ref, using the writer's
 * next sequence. upload, result and reconcile find that source through the seq, and reconcile
 * calls prepare again at the end.
 */
package app.ralrevel.preview

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

class AuthorOutbox(private val s: NativeStore, private val files: AuthorFiles? = null) {
    private val native = AuthorNative(s)

    fun prepare() {
        // freeze reads next_seq and epoch from the writer row, so nothing is prepared without one.
        if (!s.freezeAllowed() || s.scalar("SELECT count(*) FROM writer") == 0L) return
        val pending = s.scalar(
            "SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')"
        )
        // With 16 or more prepared or accepted actions in flight, no new action is frozen.
        if (pending >= 16) return
        // The file gets a fixed generation of 1, and its storageKey is the file id.
        val file = s.query(
            "SELECT id,sha,bytes,media_type,name FROM author_file f " +
                "WHERE status='pending' AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.id=f.id) LIMIT 1"
        ).use { c ->
            if (c.moveToFirst()) Triple(c.getBlob(0), json(
                "type" to "file", "sha" to c.getString(1), "bytes" to c.getLong(2).toString(),
                "mediaType" to c.getString(3), "storageKey" to uuid(c.getBlob(0)),
                "legacyName" to if (c.isNull(4)) null else String(c.getBlob(4), Charsets.UTF_8)
            ), 1L) else null
        }
        if (file != null) {
            // Files carry base rev 0 because each file is a new object.
            freeze(file.first, file.third, "file", 0L, file.second)
            return
        }
        // A comment waits until its parent entity exists locally.
        val comment = s.query(
            "SELECT id,parent,at_s,at_n,text FROM author_comment c WHERE status='pending' " +
                "AND EXISTS(SELECT 1 FROM entity e WHERE e.id=c.parent) " +
                "AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.id=c.id) LIMIT 1"
        ).use { c ->
            if (c.moveToFirst()) c.getBlob(0) to json(
                "type" to "comment", "parent" to uuid(c.getBlob(1)),
                "at" to json("s" to c.getLong(2).toString(), "n" to c.getInt(3)),
                "text" to String(c.getBlob(4), Charsets.UTF_8), "original" to null,
                "legacyParent" to null
            ) else null
        }
        if (comment != null) {
            freeze(comment.first, 1L, "comment", 0L, comment.second)
            return
        }
        // At most 16 rows are read, oldest generation first. Visibility changes also need their
        // target entity to exist.
        val rows = s.query(
            "SELECT id,target,generation,base_rev,kind FROM author_pending p WHERE status='pending' " +
                "AND NOT EXISTS(SELECT 1 FROM author_ref r WHERE r.id=p.id) " +
                "AND (p.kind<>'visibility' OR EXISTS(SELECT 1 FROM entity e WHERE e.id=p.target)) " +
                "ORDER BY generation,id LIMIT 16"
        ).use { c -> buildList {
            while (c.moveToNext()) add(listOf(c.getBlob(0), c.getBlob(1), c.getLong(2), c.getLong(3), c.getString(4)))
        } }
        for (row in rows) {
            val id = row[0] as ByteArray
            val target = row[1] as ByteArray
            val generation = row[2] as Long
            val entry = native.read(id, generation, true)
            if (row[4] == "visibility") {
                // Visibility rows skip the photo check and freeze on the first match.
                freeze(id, generation, "author", row[3] as Long, EntryVisibility.body(entry))
                return
            }
            // Wait until every attached photo has a committed file object
            if ((entry.meal?.photos ?: emptyList()).any {
                    // A photo counts only when its file_object rev matches the entity's current
                    // rev.
                    s.scalar("SELECT count(*) FROM file_object f JOIN entity e ON e.id=f.id AND e.rev=f.rev WHERE f.id=?", uuid(it.file)) == 0L
                }) continue
            // If the target exists, the edit becomes an author action against base_rev. Otherwise
            // it becomes a create, unless the target is still listed in source_pending.
            if (s.scalar("SELECT count(*) FROM entity WHERE id=?", target) != 0L) {
                freeze(id, generation, "author", row[3] as Long, entry.wire())
                return
            }
            if (s.scalar("SELECT count(*) FROM source_pending WHERE id=?", target) > 0L) continue
            val manual = AuthorStore(s)
            // For a create, the outbox row is keyed by target, while author_ref keeps the pending
            // row's own id.
            freeze(id, generation, "create", 0, manual.manualBody(manual.load(target)), target)
            return
        }
    }

    /**
     * opId joins the epoch uuid and seq, so seq 7 gives "<epoch>:7". next_seq advances only after
     * both inserts.
     */
    private fun freeze(id: ByteArray, generation: Long, role: String, base: Long, body: JSONObject, entity: ByteArray = id) {
        val seq = s.scalar("SELECT next_seq FROM writer")
        val opId = s.query("SELECT epoch FROM writer").use { c -> check(c.moveToFirst()); uuid(c.getBlob(0)) } + ":" + seq
        val action = json("seq" to seq.toString(), "opId" to opId, "id" to uuid(entity),
            "baseRev" to base.toString(), "action" to "put",
            "body" to json("inline" to body))
        // The sha is taken over the canonical JSON bytes, so equal actions hash the same.
        val bytes = canonical(action).toByteArray()
        s.insert("outbox", "seq,id,generation,op_id,sha,bytes,state,result,error",
            listOf(seq, entity, generation, opId, sha(bytes), bytes, "prepared", null, null))
        s.insert("author_ref", "seq,id,generation,role", listOf(seq, id, generation, role))
        s.exec("UPDATE writer SET next_seq=?", seq + 1)
    }

    /**
     * True when exactly one author_ref row carries this seq.
     */
    fun owns(seq: Long): Boolean = s.scalar("SELECT count(*) FROM author_ref WHERE seq=?", seq) == 1L

    @Throws(DispatchContextChanged::class, HttpFault::class, IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun upload(seq: Long, http: PreviewTransport) {
        // Only file-role refs upload anything, and files must then be non-null or checkNotNull
        // throws.
        val id = s.query("SELECT id FROM author_ref WHERE seq=? AND role='file'", seq).use { c -> if (c.moveToFirst()) c.getBlob(0) else null }
        if (id != null) checkNotNull(files).upload(id, http)
    }

    fun result(seq: Long, result: JSONObject) {
        val (id, generation, role) = s.query("SELECT id,generation,role FROM author_ref WHERE seq=?", seq).use { c ->
            check(c.moveToFirst()); Triple(c.getBlob(0), c.getLong(1), c.getString(2))
        }
        // Any status outside these four fails the check.
        check(result.getString("status") in setOf("applied", "noop", "conflict", "retired"))
        val action = s.query("SELECT id FROM outbox WHERE seq=?", seq).use { c -> check(c.moveToFirst()); c.getBlob(0) }
        // A retired result is not matched against the action's entity id.
        if (result.getString("status") != "retired") check(result.getString("id") == uuid(action))
        // applied and noop both become accepted. A retired result also stores the error value
        // invalid.
        val state = when (result.getString("status")) { "applied", "noop" -> "accepted"; else -> result.getString("status") }
        val bytes = canonical(result).toByteArray()
        s.exec("UPDATE outbox SET state=?,result=?,error=? WHERE seq=?", state, bytes,
            if (result.getString("status") == "retired") "invalid" else null, seq)
        // The roles author and create both map to author_pending.
        val table = when (role) { "file" -> "author_file"; "comment" -> "author_comment"; else -> "author_pending" }
        // Accepted rows stay pending here and are settled later by reconcile.
        if (state in setOf("conflict", "retired")) {
            s.exec("UPDATE $table SET status=? WHERE id=?", state, id)
        }
    }

    @Throws(JSONException::class)
    fun reconcile() {
        // Only accepted actions the writer has acked, meaning seq at most ack, are handled, in seq
        // order.
        val rows = s.query(
            "SELECT o.seq,o.id,r.id,r.generation,r.role,o.result " +
                "FROM outbox o JOIN author_ref r ON r.seq=o.seq WHERE o.state='accepted' " +
                "AND o.seq<=(SELECT ack FROM writer) ORDER BY o.seq"
        ).use { c -> buildList { while (c.moveToNext()) add(listOf(c.getLong(0), c.getBlob(1),
            c.getBlob(2), c.getLong(3), c.getString(4), c.getBlob(5))) } }
        for (row in rows) {
            val seq = row[0] as Long; val entity = row[1] as ByteArray
            val id = row[2] as ByteArray; val generation = row[3] as Long
            val role = row[4] as String; val result = row[5] as ByteArray
            val rev = JSONObject(String(result, Charsets.UTF_8)).getString("rev").toLong()
            // A missing entity reads as rev 0. For example, with result rev 5 and local rev 4, the
            // row stays accepted for a later call.
            val actual = s.query("SELECT rev FROM entity WHERE id=?", entity).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
            if (actual >= rev) {
                when (role) {
                    "file" -> {
                        s.exec("UPDATE author_file SET status='synced' WHERE id=?", id)
                        // The file's progress is recorded as its full byte count with a flag of 1.
                        s.exec("INSERT OR REPLACE INTO file_progress SELECT id,bytes,1 FROM author_file WHERE id=?", id)
                    }
                    "comment" -> s.exec("DELETE FROM author_comment WHERE id=?", id)
                    "author" -> {
                        s.exec("DELETE FROM author_pending WHERE id=? AND generation=?", id, generation)
                        // Later pending generations for the same id are rebased onto the rev now
                        // held locally.
                        s.exec("UPDATE author_pending SET base_rev=? WHERE id=? AND generation>? AND status='pending'",
                            actual, id, generation)
                    }
                }
                // The create role has no branch above, so it only reaches these two steps.
                s.exec("UPDATE outbox SET state='done' WHERE seq=?", seq)
                s.exec("DELETE FROM author_ref WHERE seq=?", seq)
            }
        }
        // prepare runs again to fill the capacity that was just freed.
        prepare()
    }

    /**
     * Clears this id's refs whose actions ended in conflict or retired, so the NOT EXISTS filters
     * in prepare stop excluding the row.
     */
    fun resolveRefs(id: ByteArray) {
        s.exec("DELETE FROM author_ref WHERE id=? AND seq IN " +
            "(SELECT seq FROM outbox WHERE state IN ('conflict','retired'))", id)
    }
}
