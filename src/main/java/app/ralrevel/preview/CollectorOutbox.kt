/*
 * Builds outbox entries from pending collector items, records the server's per-item results and
 * later clears entries once local entity revisions have caught up. prepare chooses either one
 * session item or a batch of metric items, wraps them in a canonical JSON envelope under the
 * writer's next_seq, stores the bytes plus one collector_ref row per item, then advances next_seq.
 * result writes server statuses onto collector_item rows, keyed by the generation that was sent.
 * reconcile handles accepted entries at or below writer.ack, marks the sent generations synced,
 * deletes their local rows and the outbox entry, then calls prepare to fill the freed capacity.
 */
package app.ralrevel.preview

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CollectorOutbox(s: NativeStore, registry: JSONObject) {
    private val store = s
    private val data = CollectorStore(s, registry)

    fun prepare() {
        if (!store.freezeAllowed()) return
        if (store.scalar("SELECT count(*) FROM writer") == 0L) return
        // No new entry is built while 16 or more entries are still prepared or accepted.
        if (store.scalar("SELECT count(*) FROM outbox WHERE state IN ('prepared','accepted')") >= 16L) return
        // A DAY_REVIEW request that is waiting for sync and not yet received blocks new entries.
        if (store.scalar("SELECT count(*) FROM assistant_request WHERE purpose='DAY_REVIEW' AND status='waiting_sync' AND received_ms IS NULL") > 0L) return
        val rows = store.query(
            "SELECT i.id,i.kind,i.generation,i.base_rev,i.deleted FROM collector_item i " +
                "WHERE i.status='pending' AND NOT EXISTS(SELECT 1 FROM collector_ref r JOIN outbox o ON o.seq=r.seq " +
                "WHERE r.id=i.id AND o.state IN ('prepared','accepted')) ORDER BY i.kind,i.id LIMIT 128"
        ).use { c ->
            buildList {
                // deleted is stored as an integer; any nonzero value counts as true.
                while (c.moveToNext()) add(Item(c.getBlob(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(4) != 0))
            }
        }
        if (rows.isEmpty()) return
        val seq = store.scalar("SELECT next_seq FROM writer")
        val epoch = store.query("SELECT epoch FROM writer").use { c ->
            check(c.moveToFirst())
            c.getBlob(0).uuid()
        }
        // The op id joins the writer epoch UUID and the sequence, for example "<epoch>:41".
        val op = "$epoch:$seq"
        val selected = mutableListOf<Item>()
        val meta = JSONArray()
        val records = JSONArray()
        val metricMeta = mutableMapOf<String, Int>()
        var points = 0
        var batch: JSONObject? = null
        // Rows are ordered by kind, so a session is taken only when it sorts first, and then it
        // goes alone; otherwise only metric rows are batched and other kinds are skipped.
        var session = rows[0].kind == "session"
        if (session) selected.add(rows[0])
        else for (item in rows) {
            if (item.kind != "metric") continue
            val observed = data.readMetric(item.id)!!
            val record = observed.record
            val count = record.optJSONArray("points")?.length() ?: 1
            // An oversized metric is only sent alone, prepared by the transport.
            if (count > 2048) {
                // An oversized metric is sent only when nothing is selected yet; otherwise the
                // loop stops and the metric stays pending for a later call.
                if (selected.isEmpty()) {
                    record.put("meta", 0)
                    record.put("baseRev", item.base.toString())
                    record.put("action", if (item.deleted) "delete" else if (store.scalar("SELECT count(*) FROM entity WHERE id=? AND deleted=1", item.id) > 0L) "restore" else "put")
                    // The transport's prepared batch replaces the meta and records arrays built
                    // below.
                    batch = MetricTransport(store).prepare(json("meta" to JSONArray().put(observed.meta), "records" to JSONArray().put(record)))
                    selected.add(item)
                }
                break
            }
            val key = observed.meta.canonical()
            // Records with equal canonical meta share one slot: two metrics with the same meta
            // both get slot 0, and a third with new meta gets slot 1.
            val slot = metricMeta[key] ?: meta.length()
            // For example, 2000 points plus a record of 100 gives 2100, which is over 2048, so the
            // loop stops and that item stays pending.
            if (points + count > 2048 || slot >= 32) break
            record.put("meta", slot)
            record.put("baseRev", item.base.toString())
            val restored = store.scalar("SELECT count(*) FROM entity WHERE id=? AND deleted=1", item.id) > 0L
            record.put("action", if (item.deleted) "delete" else if (restored) "restore" else "put")
            if (!metricMeta.containsKey(key)) { metricMeta[key] = slot; meta.put(observed.meta) }
            records.put(record)
            points += count
            selected.add(item)
            // When the canonical records grow past 1,500,000 bytes, the last record is undone and
            // its item stays pending.
            if (records.canonical().toByteArray().size > 1_500_000) { records.remove(records.length() - 1); selected.removeAt(selected.lastIndex); break }
        }
        if (selected.isEmpty()) return
        val envelope = if (session) json(
            "seq" to seq.toString(), "opId" to op, "id" to selected.first().id.uuid(), "baseRev" to selected.first().base.toString(),
            "action" to "put", "body" to json("inline" to data.sessionBody(selected.first().id))
        ) else json("seq" to seq.toString(), "opId" to op, "metricBatch" to (batch ?: json("meta" to meta, "records" to records)))
        val body = envelope.canonical().toByteArray()
        // An oversized body throws here, before anything is inserted or next_seq moves.
        check(body.size < 2_090_000)
        // The outbox row carries the first selected item's id and generation, with a hash of the
        // exact stored bytes.
        store.insert("outbox", "seq,id,generation,op_id,sha,bytes,state,result,error", listOf(seq, selected.first().id, selected.first().gen, op, body.sha(), body, "prepared", null, null))
        selected.forEach { store.insert("collector_ref", "seq,id,generation", listOf(seq, it.id, it.gen)) }
        // next_seq moves only after the outbox and ref rows are written.
        store.exec("UPDATE writer SET next_seq=?", seq + 1)
    }

    fun owns(seq: Long) = store.scalar("SELECT count(*) FROM collector_ref WHERE seq=?", seq) > 0L

    fun retryRetired() {
        // Retired items become pending again, so the prepare call below can resend them.
        store.exec("UPDATE collector_item SET status='pending' WHERE status='retired'")
        prepare()
    }

    fun result(seq: Long, result: JSONObject) {
        // A "batch" result carries an items array; any other result is treated as a single item.
        val items = if (result.getString("status") == "batch") result.getJSONArray("items").objects() else listOf(result)
        if (result.getString("status") == "retired") {
            // A retired result retires every item in the entry and keeps its collector_ref rows.
            store.exec("UPDATE collector_item SET status='retired' WHERE id IN (SELECT id FROM collector_ref WHERE seq=?)", seq)
            store.exec("UPDATE outbox SET state='retired',result=?,error='invalid' WHERE seq=?", result.canonical().toByteArray(), seq)
            return
        }
        // Throws before any update if the item count differs from the refs for this seq.
        check(items.size.toLong() == store.scalar("SELECT count(*) FROM collector_ref WHERE seq=?", seq))
        items.forEach { item ->
            val id = item.getString("id").uuid()
            check(store.scalar("SELECT count(*) FROM collector_ref WHERE seq=? AND id=?", seq, id) == 1L)
            val generation = store.scalar("SELECT generation FROM collector_ref WHERE seq=? AND id=?", seq, id)
            val ok = item.getString("status") in setOf("applied", "noop", "duplicate") &&
                (!item.has("canonicalId") || item.getString("canonicalId") == id.uuid())
            // The update matches only the sent generation, so an item edited since then stays
            // pending. await_rev takes the server rev.
            store.exec("UPDATE collector_item SET status=?,await_rev=? WHERE id=? AND generation=?", if (ok) "accepted" else "conflict", item.getString("rev").toLong(), id, generation)
        }
        store.exec("UPDATE outbox SET state='accepted',result=? WHERE seq=?", result.canonical().toByteArray(), seq)
    }

    @Throws(JSONException::class)
    fun reconcile() {
        // Only accepted entries at or below the writer's ack that still have refs are handled, in
        // seq order.
        store.query(
            "SELECT o.seq,o.result FROM outbox o WHERE o.state='accepted' AND o.seq<=(SELECT ack FROM writer) " +
                "AND EXISTS(SELECT 1 FROM collector_ref r WHERE r.seq=o.seq) ORDER BY o.seq"
        ).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0) to JSONObject(String(c.getBlob(1)))) }
        }.forEach { (seq, result) ->
            val items = if (result.getString("status") == "batch") result.getJSONArray("items").objects() else listOf(result)
            var acknowledged = true
            for (item in items) {
                val id = item.getString("id").uuid()
                val rev = item.getString("rev").toLong()
                if (item.getString("status") == "conflict" || (item.has("canonicalId") && item.getString("canonicalId") != id.uuid())) {
                    acknowledged = false
                    continue
                }
                // A missing entity reads as rev 0. If the server rev is 7 and the stored rev is 5,
                // the entry waits.
                val stored = store.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
                if (stored < rev) {
                    acknowledged = false
                    continue
                }
                val generation = store.scalar("SELECT generation FROM collector_ref WHERE seq=? AND id=?", seq, id)
                // base_rev follows the stored rev even when a newer generation exists.
                store.exec("UPDATE collector_item SET base_rev=? WHERE id=?", stored, id)
                // Only the generation that was sent is marked synced; a newer local edit stays pending.
                if (store.scalar("SELECT generation FROM collector_item WHERE id=?", id) == generation) {
                    store.exec("UPDATE collector_item SET status='synced',await_rev=NULL WHERE id=?", id)
                    val kind = store.query("SELECT kind FROM collector_item WHERE id=?", id).use { c ->
                        check(c.moveToFirst()); c.getString(0)
                    }
                    val table = if (kind == "metric") "point" else "app_total"
                    // For metrics, points and the metric row are deleted only when no
                    // personal_metric_ref holds that same rev; other kinds delete their app_total
                    // and own rows unconditionally.
                    val safe = if (kind == "metric") " AND NOT EXISTS(SELECT 1 FROM personal_metric_ref p WHERE p.id=collector_$table.id AND p.metric_rev=collector_$table.rev)" else ""
                    store.exec("DELETE FROM collector_$table WHERE id=?$safe", id)
                    // The guard's table qualifier is rewritten to match the collector_<kind>
                    // table.
                    store.exec("DELETE FROM collector_$kind WHERE id=?${safe.replace("collector_$table.", "collector_$kind.")}", id)
                }
            }
            // Any unacknowledged item keeps the whole entry for a later reconcile; updates already
            // made to other items remain.
            if (!acknowledged) return@forEach
            val old = store.query("SELECT bytes FROM outbox WHERE seq=?", seq).use { c ->
                check(c.moveToFirst()); c.getBlob(0)
            }
            store.exec("DELETE FROM collector_ref WHERE seq=?", seq)
            store.exec("DELETE FROM outbox WHERE seq=?", seq)
            // The transport is released using the envelope that was sent, read before the row was
            // deleted.
            MetricTransport(store).release(JSONObject(String(old)))
        }
        prepare()
    }

    /**
     * gen is the collector_item generation and base is its base_rev at selection.
     */
    private data class Item(val id: ByteArray, val kind: String, val gen: Long, val base: Long, val deleted: Boolean)
}
