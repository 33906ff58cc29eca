/*
 * Reads and writes one boundary window per day, combining the canonical boundary, its mode policy,
 * drafts and open personal intents that carry desired versions. load picks the newest open intent,
 * else the live canonical row, else a default built from settings. save checks a WindowEditor
 * against a fresh load, validates the body, adds a desired version with a pending intent and
 * clears the draft. freeze marks an intent as conflict when the entity has moved past its base.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

class DayWindowStore(private val nativeStore: NativeStore) {
    fun persistDraft(d: BoundaryDraft) {
        nativeStore.transaction {
            // The update leaves an existing row's base_rev and generation unchanged.
            nativeStore.exec(
                "UPDATE boundary_draft SET start=?,end=?,zone=?,start_offset=?,end_offset=?,mode=? WHERE day=?",
                d.start,
                d.end,
                d.zone,
                d.start_offset,
                d.end_offset,
                d.mode,
                d.day,
            )
            nativeStore.insert(
                "boundary_draft",
                "day,base_rev,generation,start,end,zone,start_offset,end_offset,mode",
                listOf(
                    d.day,
                    d.base_rev,
                    d.generation,
                    d.start,
                    d.end,
                    d.zone,
                    d.start_offset,
                    d.end_offset,
                    d.mode,
                ),
            )
        }
    }

    /**
     * Each bound comes out as a seconds string plus a nanos int, and mode is left out when null,
     * as when no policy row joins.
     */
    fun native(id: ByteArray, rev: Long, desired: Boolean = false) = nativeStore.readSnapshot {
        val table = if (desired) "desired_boundary" else "boundary"
        val policy = if (desired) "b.mode" else "p.mode"
        nativeStore.query(
            """SELECT b.day,b.start_s,b.start_n,b.end_s,b.end_n,b.zone,b.rule,$policy FROM $table b """ +
                if (desired) {
                    ""
                } else {
                    "LEFT JOIN boundary_policy p ON p.id=b.id AND p.rev=b.rev "
                } +
                "WHERE b.id=? AND b.rev=?",
            id,
            rev,
        ).use {
            // A missing row throws IllegalStateException.
            if (!it.moveToFirst()) error("Check failed.")
            json(
                "type" to "boundary",
                "day" to it.getString(0),
                "start" to json("s" to it.getLong(1).toString(), "n" to it.getInt(2)),
                "end" to json("s" to it.getLong(3).toString(), "n" to it.getInt(4)),
                "zone" to it.getString(5),
                "rule" to it.getInt(6),
            ).apply { if (!it.isNull(7)) put("mode", it.getString(7)) }
        }
    }

    fun load(day: LocalDate, now: Instant = Instant.now(), canonicalOnly: Boolean = false): WindowEditor = nativeStore.readSnapshot {
        val current =
            nativeStore.query(
                "SELECT b.id,e.rev,e.deleted FROM boundary b JOIN entity e ON e.id=b.id AND e.rev=b.rev WHERE b.day=?",
                day.toString(),
            ).use {
                // Gives ((id, rev), deleted), or (null, false) when the day has no canonical row.
                if (it.moveToFirst()) (uuid(it.getBlob(0)) to it.getLong(1)) to (it.getInt(2) != 0) else null to false
            }
        val id = current.first?.first ?: importedId("day-boundary:$day")
        val latest =
            if (canonicalOnly) {
                null
            } else {
                // Any status other than done or superseded counts as open, conflict included.
                nativeStore.query(
                    "SELECT generation,status FROM personal_intent WHERE id=? AND status NOT IN ('done','superseded') " +
                        "ORDER BY generation DESC LIMIT 1",
                    uuid(id),
                ).use {
                    if (it.moveToFirst()) it.getLong(0) to it.getString(1) else null
                }
            }
        val proposed =
            when {
                // An open intent outranks the canonical row, and a deleted canonical row falls
                // through to the default.
                latest != null -> native(uuid(id), latest.first, desired = true)
                current.first != null && !current.second -> native(uuid(id), current.first!!.second)
                else ->
                    SettingsStore(nativeStore).context().let { settings ->
                        val z = settings.getString("zone")
                        // With the default hour of 6, the window runs from 06:00 to 06:00 the next
                        // day in the settings zone, which is 23 or 25 hours across a DST change.
                        val h = settings.optInt("rolloverHour", 6)
                        json(
                            "type" to "boundary",
                            "day" to day.toString(),
                            "start" to instant(day.atTime(h, 0).atZone(ZoneId.of(z)).toInstant()),
                            "end" to instant(day.plusDays(1).atTime(h, 0).atZone(ZoneId.of(z)).toInstant()),
                            "zone" to z,
                            "rule" to settings.optInt("dayRule", 1),
                            "mode" to "automatic",
                        )
                    }
            }
        // An absent rev or generation becomes 0, and no open intent means status synced.
        WindowEditor(id, current.first?.second ?: 0, latest?.first ?: 0, proposed, latest?.second ?: "synced")
    }

    fun put(id: ByteArray, rev: Long, b: JSONObject, desired: Boolean = false) {
        if (desired) {
            nativeStore.insert(
                "desired_boundary",
                "id,rev,day,start_s,start_n,end_s,end_n,zone,rule,mode",
                listOf(id, rev, b.getString("day")) + time(b, "start") + time(b, "end") +
                    listOf(b.getString("zone"), b.getInt("rule"), b.getString("mode")),
            )
        } else {
            // Canonical versions store only their mode, which may be null.
            nativeStore.insert("boundary_policy", "id,rev,mode", listOf(id, rev, nullable(b, "mode")))
        }
    }

    fun save(expected: WindowEditor, b: JSONObject, confirmed: Boolean = false) {
        nativeStore.transaction {
            val day = LocalDate.parse(b.getString("day"))
            val last = load(day)
            // Any canonical change or new intent since the editor was loaded fails as
            // stale_boundary.
            if (last.id != expected.id || last.rev != expected.rev || last.generation != expected.generation) {
                error("stale_boundary")
            }
            // Replacing a conflict, retired or blocked state needs confirmation.
            if (last.status in setOf("conflict", "retired", "blocked") && !confirmed) error("stale_boundary")
            val start = AuthorTime.at(b.getJSONObject("start"))
            require(AuthorTime.at(b.getJSONObject("end")) > start)
            // Parsed only so that an unknown zone throws.
            ZoneId.of(b.getString("zone"))
            require(b.getString("mode") in setOf("automatic", "manual"))
            (-1L..1L).forEach { DayWindows(nativeStore).window(day.plusDays(it), Instant.now(), day to b) }
            val id = uuid(expected.id)
            // Refused while an intent is prepared or accepted; otherwise all open intents for the
            // id are superseded.
            if (last.status in setOf("conflict", "retired", "blocked")) {
                check(
                    nativeStore.scalar("SELECT count(*) FROM personal_intent WHERE id=? AND status IN ('prepared','accepted')", id) == 0L,
                )
                nativeStore.exec("UPDATE personal_intent SET status='superseded' WHERE id=? AND status NOT IN ('done','superseded')", id)
            }
            // Generation is global across ids: a max of 41 gives 42, and an empty table gives 1.
            val generation = nativeStore.scalar("SELECT coalesce(max(generation),0)+1 FROM personal_intent")
            // The newest live intent becomes the dependency; after the supersede above none
            // remains, so it is null.
            val base =
                nativeStore.query(
                    "SELECT generation FROM personal_intent WHERE id=? AND status IN ('pending','prepared','accepted') ORDER BY generation DESC LIMIT 1",
                    id,
                ).use { if (it.moveToFirst()) it.getLong(0) else null }
            // Stored under the new generation, which native reads back with desired set.
            put(id, generation, b, desired = true)
            nativeStore.insert(
                "personal_intent",
                "generation,id,kind,base_rev,dependency,profile_base,profile_dependency,action,status,result_rev,result_profile,seq",
                listOf(generation, id, "boundary", last.rev, base, 0, null, "put", "pending", null, null, null),
            )
            // The saved draft is removed, and the outbox is prepared inside the same transaction
            // block.
            nativeStore.exec("DELETE FROM boundary_draft WHERE day=?", day.toString())
            PersonalOutbox(PersonalStore(nativeStore, JSONObject())).prepare()
        }
    }

    /**
     * An absent entity reads as rev 0, so a base of 0 fits a new id. A base of 3 against rev 4
     * marks the intent conflict and returns null; if it is the newest open intent, load then
     * reports status conflict.
     */
    fun freeze(base: Long, gen: Long, id: ByteArray): Pair<Long, JSONObject>? {
        val rev = nativeStore.query("SELECT rev FROM entity WHERE id=?", id).use { if (it.moveToFirst()) it.getLong(0) else 0 }
        if (rev != base) {
            nativeStore.exec("UPDATE personal_intent SET status='conflict' WHERE generation=?", gen)
            return null
        }
        return base to native(id, gen, desired = true)
    }
}
