/*
 * Keeps not-yet-synced versions of events imported from Health Connect and the Android calendar,
 * keyed by a local id. upsert resolves an incoming record to an existing id through the committed
 * and desired tables, or derives one from origin and record. It drops stale or unchanged input,
 * then writes a desired row at a new generation and marks the id pending in source_pending.
 * current returns the pending body while it is unsynced, otherwise the committed entity. Deletes
 * reuse upsert with the deleted flag set.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.text.Charsets.UTF_8
import org.json.JSONObject

class SourceStore(val s: NativeStore) {
    /**
     * Runs the lookup through s.readSnapshot and returns the body with its deleted flag, or null
     * when the id is in neither table.
     */
    fun current(id: ByteArray): Pair<JSONObject, Boolean>? = s.readSnapshot { currentSnapshot(id) }

    private fun currentSnapshot(id: ByteArray): Pair<JSONObject, Boolean>? {
        val p = s.query("SELECT kind,generation,deleted,status FROM source_pending WHERE id=?", id).use {
            if (it.moveToFirst()) listOf<Any?>(it.getString(0), it.getLong(1), it.getInt(2) != 0, it.getString(3)) else null
        }
        // An unsynced pending row takes priority over the committed entity, and its body is read
        // at the pending generation instead of the entity rev.
        if (p != null && p[3] != "synced") {
            val b = SourceBody(s).read(id, p[1] as Long, p[0] as String, true)
            return b to (p[2] as Boolean)
        }
        return s.query("SELECT kind,rev,deleted FROM entity WHERE id=?", id).use {
            if (!it.moveToFirst()) null else SourceBody(s).read(id, it.getLong(1), it.getString(0)) to (it.getInt(2) != 0)
        }
    }

    fun upsert(input: JSONObject, deleted: Boolean = false): ByteArray {
        // Works on a copy, so the zone, legacyKey and revision fields added below never change the
        // caller's object.
        val b = JSONObject(input.toString())
        val record = b.getString("type")
        val raw = b.getString("record")
        require(raw.isNotEmpty())
        val parameters = arrayOf(raw.toByteArray(UTF_8), b.bytes("origin"), b.bytes("package"), record)
        // The query has two halves joined by UNION, so the four parameters are passed twice; LIMIT
        // 2 is enough to tell none, one and many apart.
        val issues = s.query(IDENTITY_SQL, *(parameters.toList() + parameters.toList()).toTypedArray()).use { c ->
            buildList { while (c.moveToNext()) add(c.getBlob(0)) }
        }
        if (issues.size > 1) throw SourceIdentityException(record, raw, "ambiguous_identity")
        val key = when (b.getString("origin")) {
            "HEALTH_CONNECT" -> "hc:${legacyHealthKind(record)}:$raw"
            "ANDROID_CALENDAR" -> "calendar:$raw"
            else -> error("source_origin")
        }
        val localId = issues.singleOrNull() ?: uuid(importedId("event:$key"))
        // A derived id that already exists but was not matched by the identity query belongs to
        // another record, so it is rejected rather than overwritten.
        if (issues.isEmpty() && (s.scalar("SELECT count(*) FROM entity WHERE id=?", arrayOf(localId)) > 0 || s.scalar("SELECT count(*) FROM source_pending WHERE id=?", arrayOf(localId)) > 0)) {
            throw SourceIdentityException(record, raw, "unrecognised_identity_collision")
        }
        val current = current(localId)
        if (current != null) {
            val oldVersion = current.first.getString("sourceVersion").toLong()
            val newVersion = b.getString("sourceVersion").toLong()
            // Stale input returns without a write: stored sourceVersion 7 and incoming 6 keep the
            // stored record; a negative version on either side skips this check.
            if (oldVersion >= 0 && newVersion >= 0 && newVersion < oldVersion) return localId
            // For Health Connect, an equal version still loses when its modified instant is
            // earlier than the stored one.
            if (b.getString("origin") == "HEALTH_CONNECT" && newVersion == oldVersion && !current.first.isNull("modified") && !b.isNull("modified") && b.getJSONObject("modified").at() < current.first.getJSONObject("modified").at()) return localId
            if (b.getString("origin") == "HEALTH_CONNECT" && b.isNull("startOffset")) b.put("zone", current.first["zone"])
            if (b.getString("origin") == "ANDROID_CALENDAR") {
                // Calendar records keep the stored zone, and all-day bounds are recomputed as the
                // start of those days in that zone.
                val zone = ZoneId.of(current.first.getString("zone"))
                b.put("zone", zone.id)
                val calendar = b.getJSONObject("details").getJSONObject("calendar")
                if (!calendar.isNull("allDayStart") && !calendar.isNull("allDayEnd")) {
                    b.put("start", instant(LocalDate.parse(calendar.getString("allDayStart")).atStartOfDay(zone).toInstant()))
                    b.put("end", instant(LocalDate.parse(calendar.getString("allDayEnd")).atStartOfDay(zone).toInstant()))
                }
            }
            b.put("legacyKey", current.first["legacyKey"])
            b.put("received", current.first["received"])
            // Input that matches the stored body apart from bookkeeping fields, with the same
            // deleted flag, writes nothing.
            if (content(b) == content(current.first) && deleted == current?.second) return localId
        } else {
            b.put("legacyKey", b64(key))
        }
        // Counts writes per id: 1 for a new record, otherwise the stored value plus one.
        b.put("sourceRevision", ((current?.first?.getString("sourceRevision")?.toLong() ?: 0L) + 1).toString())
        val digest = "${content(b)}:$deleted".toByteArray(UTF_8).sha()
        val highest = s.scalar("SELECT coalesce(max(rev),0) FROM desired_core_event WHERE id=?", arrayOf(localId))
        val base = s.query("SELECT generation FROM source_pending WHERE id=?", localId).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        // The generation must exceed both the highest desired rev and the pending generation:
        // desired max 3 and pending 5 give 6.
        val generation = maxOf(highest, base) + 1
        // The committed entity rev the pending change builds on, or 0 when the id was never
        // committed.
        val committed = s.query("SELECT rev FROM entity WHERE id=?", localId).use { if (it.moveToFirst()) it.getLong(0) else 0L }
        CoreEventApply(s, true).put(localId, generation, b)
        // base_rev is replaced only while no source_ref row exists for the id, and status returns
        // to pending even when it was synced.
        s.exec("INSERT INTO source_pending VALUES(?,?,?,?,?,'pending',?) ON CONFLICT(id) DO UPDATE SET generation=excluded.generation,base_rev=CASE WHEN NOT EXISTS(SELECT 1 FROM source_ref r WHERE r.id=excluded.id) THEN excluded.base_rev ELSE source_pending.base_rev END,deleted=excluded.deleted,status='pending',digest=excluded.digest", arrayOf(localId, record, generation, committed, if (deleted) 1 else 0, digest))
        SourceDesired.coalesce(s, localId, generation)
        return localId
    }

    /**
     * Matches origin, record and kind without any package filter, in both committed and desired
     * tables; two or more ids throw.
     */
    internal fun healthId(kind: String, raw: String): ByteArray? {
        val args = arrayOf(raw.toByteArray(UTF_8), "HEALTH_CONNECT".toByteArray(UTF_8), kind, raw.toByteArray(UTF_8), "HEALTH_CONNECT".toByteArray(UTF_8), kind)
        val sql = "SELECT DISTINCT c.id FROM core_event c JOIN entity e ON e.id=c.id WHERE c.source_record=? AND c.origin=? AND e.kind=? UNION SELECT DISTINCT c.id FROM desired_core_event c JOIN source_pending p ON p.id=c.id WHERE c.source_record=? AND c.origin=? AND p.kind=? LIMIT 2"
        val ids = s.query(sql, *args).use { c -> buildList { while (c.moveToNext()) add(c.getBlob(0)) } }
        if (ids.size > 1) throw SourceIdentityException(kind, raw, "ambiguous_delete")
        return ids.singleOrNull()
    }

    fun deleteHealth(kind: String, raw: String, floor: Long? = null) {
        val id = healthId(kind, raw) ?: return
        // Without a matching id, or when floor does not cover the current body, nothing changes;
        // otherwise that body is rewritten through upsert with deleted set, so the version and
        // identity checks still apply.
        current(id)?.let { if (HealthFloor.covered(it.first, floor)) upsert(it.first, true) }
    }

    fun issue(kind: String, raw: String, reason: String) {
        s.insert("source_issue", "kind,raw,reason", listOf(kind, raw.toByteArray(UTF_8), reason))
    }

    /**
     * Builds an instant from epoch seconds in s and nanoseconds in n.
     */
    private fun JSONObject.at() = Instant.ofEpochSecond(getString("s").toLong(), getInt("n").toLong())

    companion object {
        const val IDENTITY_SQL = "SELECT DISTINCT c.id FROM core_event c JOIN entity e ON e.id=c.id WHERE c.source_record=? AND c.origin=? AND c.source_package IS ? AND e.kind=? UNION SELECT DISTINCT c.id FROM desired_core_event c JOIN source_pending p ON p.id=c.id WHERE c.source_record=? AND c.origin=? AND c.source_package IS ? AND p.kind=? LIMIT 2"

        // Change detection and the digest compare this canonical form, so sourceRevision, updated
        // and received never count as a content change.
        fun content(b: JSONObject): String {
            val copy = JSONObject(b.toString())
            listOf("sourceRevision", "updated", "received").forEach { copy.remove(it) }
            return copy.canonical()
        }
    }
}
