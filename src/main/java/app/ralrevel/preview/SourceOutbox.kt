/*
 * Moves pending source changes through an outbox. prepare turns one pending row at a time into a
 * canonical body under the writer's next sequence and stores it in outbox with a matching
 * source_ref. result records the server's reply for a sequence. For accepted sequences at or below
 * the writer's ack, reconcile marks them done once the local entity revision has caught up.
 * source_ref is the shared link: a row with a ref is never picked again, and reconcile and
 * retryRetired, which delete refs, then call prepare.
 */
package app.ralrevel.preview

import org.json.JSONException
import org.json.JSONObject

internal class SourceOutbox(private val s: NativeStore) {
    /**
     * True while a source_ref still points at seq; reconcile and retryRetired are what remove it.
     */
    fun owns(seq: Long) = s.scalar("SELECT count(*) FROM source_ref WHERE seq=?", seq) > 0
    fun retryRetired() {
        // Only retired sequences already covered by the writer's ack lose their refs.
        s.exec("DELETE FROM source_ref WHERE seq IN (SELECT seq FROM outbox WHERE state='retired' AND seq<=(SELECT ack FROM writer))")
        // A retired row goes back to pending only once no ref to it remains, so prepare can pick
        // it again.
        s.exec("UPDATE source_pending SET status='pending' WHERE status='retired' AND NOT EXISTS(SELECT 1 FROM source_ref r WHERE r.id=source_pending.id)")
        prepare()
    }

    fun prepare() {
        // Nothing is prepared until freezeAllowed holds and a writer row exists, because the
        // sequence and epoch come from that row.
        if (!s.freezeAllowed() || s.scalar("SELECT count(*) FROM writer") == 0L) return
        // At most 16 prepared or accepted entries are outstanding; further rows wait until
        // reconcile marks one done.
        if (s.scalar("SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')") >= 16) return
        if (s.scalar("SELECT count(*) FROM assistant_request WHERE purpose='DAY_REVIEW' AND status='waiting_sync' AND received_ms IS NULL") > 0) return
        // Picks the lowest-id pending row without a ref, so each call prepares at most one entry.
        val row = s.query("SELECT id,kind,generation,base_rev,deleted FROM source_pending p WHERE status='pending' AND NOT EXISTS(SELECT 1 FROM source_ref r WHERE r.id=p.id) ORDER BY id LIMIT 1").use {
            if (it.moveToFirst()) listOf(it.getBlob(0), it.getString(1), it.getLong(2), it.getLong(3), it.getInt(4) != 0) else null
        } ?: return
        val id = row[0] as ByteArray; val generation = row[2] as Long
        val record = SourceBody(s).read(id, generation, row[1] as String, true)
        val seq = s.scalar("SELECT next_seq FROM writer")
        // For example, seq 7 gives an opId of the epoch's uuid followed by ":7", and next_seq then
        // becomes 8.
        val opId = s.query("SELECT epoch FROM writer").use { check(it.moveToFirst()); uuid(it.getBlob(0)) } + ":$seq"
        // The deleted flag wins and gives delete; otherwise the action is restore when the local
        // entity is marked deleted, else put.
        val body = json("seq" to "$seq", "opId" to opId, "id" to uuid(id), "baseRev" to "${row[3] as Long}", "action" to if (row[4] as Boolean) "delete" else if (s.scalar("SELECT count(*) FROM entity WHERE id=? AND deleted=1", id) > 0) "restore" else "put", "body" to WholeRecordTransport(s).prepare(record))
        val bytes = canonical(body).toByteArray()
        s.insert("outbox","seq,id,generation,op_id,sha,bytes,state,result,error",listOf(seq,id,generation,opId,sha(bytes),bytes,"prepared",null,null))
        s.insert("source_ref","seq,id,generation",listOf(seq,id,generation))
        s.exec("UPDATE writer SET next_seq=?",seq + 1)
    }

    fun result(seq: Long, r: JSONObject) {
        val status = r.getString("status")
        // Any other status fails here, before anything is written.
        check(status in setOf("applied","noop","conflict","retired"))
        if (status != "retired") check(s.scalar("SELECT count(*) FROM source_ref WHERE seq=? AND id=?",seq,uuid(r.getString("id"))) == 1L)
        // applied and noop both become accepted for reconcile to finish; conflict and retired are
        // kept as they are and copied to source_pending.
        val state = if (status == "applied" || status == "noop") "accepted" else status
        val bytes = canonical(r).toByteArray()
        s.exec("UPDATE outbox SET state=?,result=?,error=? WHERE seq=?",state,bytes,if (status == "retired") "invalid" else null,seq)
        if (state == "conflict" || state == "retired")
            s.exec("UPDATE source_pending SET status=? WHERE id IN (SELECT id FROM source_ref WHERE seq=?)",state,seq)
    }

    @Throws(JSONException::class)
    fun reconcile() {
        val rows = s.query("SELECT r.seq,r.id,r.generation,o.result,o.bytes FROM source_ref r JOIN outbox o ON o.seq=r.seq WHERE o.state='accepted' AND o.seq<=(SELECT ack FROM writer)").use {
            generateSequence { if (it.moveToNext()) listOf(it.getLong(0),it.getBlob(1),it.getLong(2),it.getBlob(3),it.getBlob(4)) else null }.toList()
        }
        rows.forEach {
            val id = it[1] as ByteArray
            val applied = JSONObject(String(it[3] as ByteArray)).getString("rev").toLong()
            val current = s.query("SELECT rev FROM entity WHERE id=?",id).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
            // For example, a result rev of 5 with a local rev of 4 is skipped and stays accepted
            // for a later call.
            if (current >= applied) {
                // base_rev always moves to the current rev, but status becomes synced only if the
                // sent generation is still current; a newer edit stays pending.
                s.exec("UPDATE source_pending SET base_rev=?,status=CASE WHEN generation=? THEN 'synced' ELSE status END WHERE id=?",current,it[2],id)
                s.exec("DELETE FROM source_ref WHERE seq=?",it[0]); s.exec("UPDATE outbox SET state='done' WHERE seq=?",it[0])
                WholeRecordTransport(s).release(JSONObject(String(it[4] as ByteArray)))
                SourceDesired.coalesce(s, id, s.scalar("SELECT generation FROM source_pending WHERE id=?",id))
            }
        }
        SourceDesired.synced(s)
        prepare()
    }
}
