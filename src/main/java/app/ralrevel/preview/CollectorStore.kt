/*
 * Writes collected health metrics and usage sessions into collector tables as new generations and
 * reads them back as JSON. metric and session share one pattern. They skip writes whose digest is
 * unchanged, bump the generation in collector_item, upsert with status 'pending', write the
 * revision rows, and then prune older revisions that nothing references. The readers prefer the
 * collector copy while it is unsynced, and otherwise read the synced copy at the entity revision.
 * Top-level helpers build instant JSON, Base64 text and deterministic UUIDs.
 */
package app.ralrevel.preview

import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject
import org.json.JSONArray
import org.json.JSONException

/**
 * Seconds are written as a string and nanoseconds as an int, the same shape the readers below
 * produce.
 */
fun instant(t: Instant): JSONObject = json("s" to t.epochSecond.toString(), "n" to t.nano)
@JvmName("instantOf") fun Instant.instant(): JSONObject = instant(this)
fun b64(s: String) =
    Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

/**
 * Builds a name-based UUID: SHA-1 over the namespace bytes followed by the key bytes, truncated to
 * 16 bytes, with the version nibble set to 5 and the variant bits set to 10. The same key always
 * yields the same id.
 */
fun importedId(key: String): String {
    val namespace = uuid("8a981e66-856f-40c3-8520-16b7aad13455")
    val hash = MessageDigest.getInstance("SHA-1").digest(namespace + key.toByteArray()).copyOf(16)
    hash[6] = ((hash[6].toInt() and 0x0f) or 0x50).toByte()
    hash[8] = ((hash[8].toInt() and 0x3f) or 0x80).toByte()
    return uuid(hash)
}
@JvmName("importedIdOf") fun String.importedId(): String = importedId(this)

class CollectorStore(val s: NativeStore, val registry: JSONObject) {
    private val apply = PageApply(s, registry)
    // meta and record are copied through toString, so the puts below never touch the caller's
    // objects.
    fun metric(input: MetricObservation, deleted: Boolean = false) {
        val meta = JSONObject(input.meta.toString())
        val record = JSONObject(input.record.toString())
        val metricCode = registry.getJSONObject(meta.getString("metric")).getInt("code")
        val raw = Base64.decode(record.getString("key"), Base64.DEFAULT)
        val origin = meta.getJSONObject("source")
        // The same five arguments are bound twice, once per UNION half. LIMIT 2 is enough for the
        // check below to detect more than one match. `package IS ?` lets a null package match rows
        // whose package is null.
        val existing = s.query(
            IDENTITY_SQL,
            metricCode, raw, origin.getString("origin"), bytes(origin, "package"), bytes(origin, "namespace"),
            metricCode, raw, origin.getString("origin"), bytes(origin, "package"), bytes(origin, "namespace"),
        ).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getBlob(0) else null }.toList() }
        check(existing.size <= 1) { "ambiguous_imported_source_identity" }
        val id = existing.singleOrNull() ?: uuid(record.getString("id"))
        // The stored source object is kept. An incoming sourceVersion lower than the stored one is
        // dropped only when both are non-negative. For example, stored 7 with incoming 5 returns,
        // while incoming -1 is written.
        if (existing.isNotEmpty()) {
            val oldMetric = readMetric(id)
            if (oldMetric != null) {
                meta.put("source", oldMetric.meta.getJSONObject("source"))
                val oldVersion = oldMetric.record.getString("sourceVersion").toLong()
                val newVersion = record.getString("sourceVersion").toLong()
                if (oldVersion >= 0L && newVersion >= 0L && newVersion < oldVersion) return
            }
        }
        // Transport fields are removed so the digest covers content only. Resending identical
        // content then hits the early return below.
        val body = JSONObject(record.toString())
            .apply { remove("id"); remove("meta"); remove("baseRev"); remove("action"); remove("rev") }
        val payload = mapOf("meta" to meta, "record" to body, "deleted" to deleted)
        val digest = sha(canonical(json(*payload.map { it.key to it.value }.toTypedArray())).toByteArray())
        if (s.scalar("SELECT count(*) FROM collector_item WHERE id=? AND digest=?", id, digest) > 0) return
        // The next generation is the stored generation plus 1, or 1 for a new id. baseRev is the
        // synced entity rev, or 0.
        val generation = s.query("SELECT generation FROM collector_item WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) + 1L else 1L }
        val baseRev = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // On conflict, base_rev is replaced only while no collector_ref row exists for the id.
        // status is always reset to 'pending'.
        s.exec("""INSERT INTO collector_item VALUES(?,'metric',?,?,?,'pending',NULL,?)
                  ON CONFLICT(id) DO UPDATE SET generation=excluded.generation,
                  base_rev=CASE WHEN NOT EXISTS(SELECT 1 FROM collector_ref r WHERE r.id=excluded.id)
                  THEN excluded.base_rev ELSE collector_item.base_rev END,
                  deleted=excluded.deleted,status='pending',digest=excluded.digest""",
            id, generation, baseRev, if (deleted) 1 else 0, digest)
        // The record is re-stamped with the generation as rev and meta index 0, pointing at the
        // single meta entry passed to apply.metrics.
        record.put("id", uuid(id))
        record.put("rev", generation.toString())
        record.put("meta", 0)
        apply.metrics(json("meta" to JSONArray().put(meta), "records" to JSONArray().put(record)), true)
        pruneUnfrozen(id, generation, "metric", "point")
    }
    // Matches HEALTH_CONNECT rows with namespace "record" in both synced and collector tables.
    // Each match the floor covers is rewritten as a deleted generation through metric. Uncovered
    // matches and ids with no readable metric are left alone.
    fun deleteRecord(kind: String, rawId: String, floor: Long? = null) {
        val code = registry.getJSONObject(kind).getInt("code")
        val raw = rawId.toByteArray()
        val record = "record".toByteArray()
        s.query(
            DELETE_SQL,
            code, raw, record, code, raw, record,
        ).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getBlob(0) else null }
                .toList()
        }.forEach { id -> readMetric(id)?.takeIf { covered(it.record, floor) }?.let { metric(it, deleted = true) } }
    }
    private fun covered(r: JSONObject, floor: Long?): Boolean = HealthFloor.covered(r, floor)
    fun readMetric(id: ByteArray, desired: Boolean = true, requestedRev: Long? = null): MetricObservation? {
        return s.readSnapshot { readMetricSnapshot(id, desired, requestedRev) }
    }
    private fun readMetricSnapshot(id: ByteArray, desired: Boolean, requestedRevision: Long?): MetricObservation? {
        // Without a requested revision, the collector tables are read only if the collector_item
        // generation for this id is unsynced; otherwise the synced tables are read at the entity
        // rev. With a requested revision, `desired` alone picks the tables and no revision join is
        // made.
        val stale = if (requestedRevision == null) desired && s.scalar("SELECT count(*) FROM collector_metric m JOIN collector_item i ON i.id=m.id AND i.generation=m.rev WHERE m.id=? AND i.status<>'synced'", id) > 0 else desired
        val table = if (stale) "collector_metric" else "metric"
        val pointTable = if (stale) "collector_point" else "point"
        val item = if (requestedRevision != null) "" else if (stale)
            "JOIN collector_item e ON e.id=m.id AND e.generation=m.rev"
        else "JOIN entity e ON e.id=m.id AND e.rev=m.rev"
        val revisionFilter = if (requestedRevision != null) " AND m.rev=?" else ""
        val arguments = if (requestedRevision == null) arrayOf(id) else arrayOf<Any>(id, requestedRevision)
        // The column indexes below assume m.* comes first, with code at 3, raw key at 4 and rev at
        // 1, followed by source and context columns from 22 to 30. Adding a column to metric or
        // collector_metric shifts all of these.
        return s.query("""SELECT m.*,x.origin,x.device,x.package,x.namespace,x.label,c.zone,
                          c.start_offset,c.end_offset,c.stream FROM $table m $item
                          JOIN source x ON x.sid=m.source JOIN context c ON c.cid=m.context WHERE m.id=?$revisionFilter""", *arguments).use { cursor ->
            fun longText(column: Int): String? = if (cursor.isNull(column)) null else cursor.getLong(column).toString()
            fun timeJson(offset: Int) = if (cursor.isNull(offset)) null else json("s" to longText(offset), "n" to cursor.getInt(offset + 1))
            // The first non-null column among bpm, i64, f64 bits and decimal wins. The f64 bits
            // are written as 16-digit unsigned hex, so 255 becomes "00000000000000ff".
            fun measureJson(offset: Int): JSONObject = when {
                !cursor.isNull(offset) -> json("bpm" to longText(offset))
                !cursor.isNull(offset + 1) -> json("i64" to longText(offset + 1))
                !cursor.isNull(offset + 2) -> json("f64" to java.lang.Long.toUnsignedString(cursor.getLong(offset + 2), 16).padStart(16, '0'))
                else -> json("decimal" to cursor.getString(offset + 3))
            }
            if (!cursor.moveToFirst()) null else {
                // Registry names are matched back from the stored code; `first` throws if no entry
                // has that code.
                val metric = registry.keys().asSequence().first { registry.getJSONObject(it).getInt("code") == cursor.getInt(3) }
                val meta = json("metric" to metric, "source" to json("origin" to cursor.getString(22),
                    "device" to uuid(cursor.getBlob(23)),
                    "package" to if (cursor.isNull(24)) null else String(cursor.getBlob(24)),
                    "namespace" to String(cursor.getBlob(25)), "deviceLabel" to if (cursor.isNull(26)) null else String(cursor.getBlob(26))),
                    "zone" to cursor.getString(27), "startOffset" to if (cursor.isNull(28)) null else cursor.getInt(28),
                    "endOffset" to if (cursor.isNull(29)) null else cursor.getInt(29), "stream" to if (cursor.isNull(30)) null else uuid(cursor.getBlob(30)))
                val record = json("id" to uuid(id), "key" to Base64.encodeToString(cursor.getBlob(4), Base64.NO_WRAP),
                    "meta" to 0, "sourceVersion" to longText(6), "sourceOrder" to longText(7),
                    "modified" to timeJson(8), "start" to timeJson(10), "end" to timeJson(12))
                // A single-value row carries its value inline. Otherwise the points for the same
                // rev are read in ordinal order.
                if (cursor.getInt(14) == 1) record.put("single", json("at" to timeJson(15), "component" to cursor.getInt(17), "value" to measureJson(18)))
                else {
                    val points = JSONArray()
                    s.query("SELECT component,at_s,at_n,bpm,i64,f64_bits,decimal_value FROM $pointTable WHERE id=? AND rev=? ORDER BY ordinal", id, cursor.getLong(1)).use { pc ->
                        while (pc.moveToNext()) points.put(json("component" to pc.getInt(0), "at" to json("s" to pc.getLong(1).toString(), "n" to pc.getInt(2)),
                            "value" to when {
                                !pc.isNull(3) -> json("bpm" to pc.getLong(3).toString())
                                !pc.isNull(4) -> json("i64" to pc.getLong(4).toString())
                                !pc.isNull(5) -> json("f64" to java.lang.Long.toUnsignedString(pc.getLong(5), 16).padStart(16, '0'))
                                else -> json("decimal" to pc.getString(6))
                            }))
                    }
                    record.put("points", points)
                }
                MetricObservation(meta, record)
            }
        }
    }
    // Removes every other revision of the id unless collector_ref holds its generation or
    // personal_metric_ref holds its metric_rev. Points go first because their subquery needs the
    // revision rows. For example, with generations 1 (referenced), 2 and 3 (new), only 2 is
    // deleted.
    private fun pruneUnfrozen(id: ByteArray, generation: Long, table: String, pointTable: String) {
        val predicate = "id=? AND rev<>? AND " +
            "NOT EXISTS(SELECT 1 FROM collector_ref r WHERE r.id=collector_$table.id AND " +
            "r.generation=collector_$table.rev) AND " +
            "NOT EXISTS(SELECT 1 FROM personal_metric_ref p WHERE p.id=collector_$table.id AND " +
            "p.metric_rev=collector_$table.rev)"
        s.exec("DELETE FROM collector_$pointTable WHERE id=? AND rev IN " +
            "(SELECT rev FROM collector_$table WHERE $predicate)", id, id, generation)
        s.exec("DELETE FROM collector_$table WHERE $predicate", id, generation)
    }

    // Follows the same digest, generation and upsert steps as metric, with deleted fixed at 0.
    // local_version is set to the generation and state to "ACTIVE". One collector_app_total row is
    // written per entry in the required apps array.
    @Throws(JSONException::class)
    fun session(id: ByteArray, body: JSONObject) {
        val digest = sha(canonical(body).toByteArray())
        if (s.scalar("SELECT count(*) FROM collector_item WHERE id=? AND digest=?", id, digest) > 0) return
        val generation = s.query("SELECT generation FROM collector_item WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) + 1 else 1L }
        val baseRev = s.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        s.exec("""INSERT INTO collector_item VALUES(?,'session',?,?,0,'pending',NULL,?)
                  ON CONFLICT(id) DO UPDATE SET generation=excluded.generation,
                  base_rev=CASE WHEN NOT EXISTS(SELECT 1 FROM collector_ref r WHERE r.id=excluded.id)
                  THEN excluded.base_rev ELSE collector_item.base_rev END,
                  status='pending',digest=excluded.digest""", id, generation, baseRev, digest)
        s.insert("collector_session", "id,rev,device,platform,local_version,start_s,start_n,end_s,end_n,active_ms,remainder_nanos,day,zone,rule,closed,state", listOf(id,generation,uuid(body.getString("device")),"android",generation)+time(body,"start")+time(body,"end")+listOf(body.getString("activeMs").toLong(),body.optInt("remainderNanos"),body.getString("day"),body.getString("zone"),body.getInt("rule"),body.getBoolean("closed"),"ACTIVE"))
        val apps = body.getJSONArray("apps")
        objects(apps).forEach { app ->
            s.insert("collector_app_total", "id,rev,app,label,active_ms,remainder_nanos", listOf(id,generation,app.getString("app"),bytes(app,"label"),app.getString("activeMs").toLong(),app.optInt("remainderNanos")))
        }
        pruneUnfrozen(id, generation, "session", "app_total")
    }
    // The synced labels are read first and the collector labels second, so a collector label
    // overwrites the synced one for the same app. Apps for which PhoneApps.stored returns null are
    // skipped.
    fun sessionLabels(id: ByteArray): Map<String, String> {
        val labels = linkedMapOf<String, String>()
        listOf("SELECT a.app,a.label FROM app_total a JOIN entity e ON e.id=a.id AND e.rev=a.rev WHERE a.id=? AND a.label IS NOT NULL",
               "SELECT a.app,a.label FROM collector_app_total a JOIN collector_item i ON i.id=a.id AND i.generation=a.rev WHERE a.id=? AND a.label IS NOT NULL")
            .forEach { sql -> s.query(sql, id).use { cursor ->
                while (cursor.moveToNext()) PhoneApps.stored(cursor.getString(0), String(cursor.getBlob(1)))?.let { labels[cursor.getString(0)] = it }
            } }
        return labels
    }
    // The collector copy is read when a collector_session row matches the item generation;
    // otherwise the synced session at the entity rev is read. check fails when neither exists.
    // Apps are sorted by app, and a null label falls back to the app id.
    fun sessionBody(id: ByteArray): JSONObject {
        val collector = s.scalar("SELECT count(*) FROM collector_session x JOIN collector_item i ON i.id=x.id AND i.generation=x.rev WHERE x.id=?", id) > 0
        val table = if (collector) "collector_session" else "session"
        val appTable = if (collector) "collector_app_total" else "app_total"
        val item = if (collector) "JOIN collector_item i ON i.id=x.id AND i.generation=x.rev" else "JOIN entity i ON i.id=x.id AND i.rev=x.rev"
        val row = s.query("SELECT x.* FROM $table x $item WHERE x.id=?", id).use { cursor ->
            check(cursor.moveToFirst())
            val apps = JSONArray()
            s.query("SELECT app,label,active_ms,remainder_nanos FROM $appTable WHERE id=? AND rev=? ORDER BY app", id, cursor.getLong(1)).use { app ->
                while (app.moveToNext()) {
                    val label = if (app.isNull(1)) app.getString(0) else String(app.getBlob(1))
                    apps.put(json("app" to app.getString(0), "label" to label, "activeMs" to app.getLong(2).toString(), "remainderNanos" to app.getInt(3)))
                }
            }
            json("type" to "session", "device" to uuid(cursor.getBlob(2)), "platform" to "android",
                "localVersion" to cursor.getLong(4).toString(), "start" to json("s" to cursor.getLong(5).toString(),"n" to cursor.getInt(6)),
                "end" to json("s" to cursor.getLong(7).toString(),"n" to cursor.getInt(8)), "activeMs" to cursor.getLong(9).toString(),
                "remainderNanos" to cursor.getInt(10), "day" to cursor.getString(11), "zone" to cursor.getString(12), "rule" to cursor.getInt(13), "closed" to (cursor.getInt(14) != 0), "state" to "ACTIVE", "apps" to apps)
        }
        return row
    }

    companion object {
        const val DELETE_SQL = "SELECT DISTINCT m.id FROM metric m JOIN source x ON x.sid=m.source WHERE m.code=? AND m.raw_key=? AND x.origin='HEALTH_CONNECT' AND x.namespace=? UNION SELECT DISTINCT m.id FROM collector_metric m JOIN source x ON x.sid=m.source WHERE m.code=? AND m.raw_key=? AND x.origin='HEALTH_CONNECT' AND x.namespace=?"
        const val IDENTITY_SQL = "SELECT DISTINCT m.id FROM metric m JOIN source x ON x.sid=m.source WHERE m.code=? AND m.raw_key=? AND x.origin=? AND x.package IS ? AND x.namespace=? UNION SELECT DISTINCT m.id FROM collector_metric m JOIN source x ON x.sid=m.source WHERE m.code=? AND m.raw_key=? AND x.origin=? AND x.package IS ? AND x.namespace=? LIMIT 2"
    }
}
