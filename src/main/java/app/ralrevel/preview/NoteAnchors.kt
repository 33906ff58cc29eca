/*
 * Finds or creates the anchor (day, instant, zone) that a note is filed under, reading a
 * NativeStore. retain asks existing first. Only when nothing is found does it pick an overlay row,
 * then a caller-chosen time, then new_. It records that pick in local_note_anchor, so later
 * existing calls return it unchanged.
 */
package app.ralrevel.preview

import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class NoteAnchors(
    private val s: NativeStore,
) {
    // Looks in the stored note first, then the first pending outbox entry, then the local anchor table.
    fun existing(id: ByteArray): NoteAnchor? {
        // Only the note row whose rev matches the entity's rev counts, so older revisions are
        // skipped.
        s.query(
            "SELECT n.day,n.at_s,n.at_n,n.zone FROM note n JOIN entity e ON e.id=n.id AND e.rev=n.rev WHERE n.id=?",
            id,
        ).use { rows ->
            if (rows.moveToFirst()) {
                return NoteAnchor(rows.getString(0), rows.getLong(1), rows.getInt(2), rows.getString(3))
            }
        }
        // The lowest seq entry wins. Its JSON must hold body.inline with day, zone and at, where
        // at.s is a string parsed to Long.
        s.query("SELECT bytes FROM outbox WHERE id=? ORDER BY seq LIMIT 1", id).use { rows ->
            if (rows.moveToFirst()) {
                val root = JSONObject(rows.getBlob(0).toString(Charsets.UTF_8))
                val body = root.getJSONObject("body").getJSONObject("inline")
                val at = body.getJSONObject("at")
                return NoteAnchor(
                    body.getString("day"),
                    at.getString("s").toLong(),
                    at.getInt("n"),
                    body.getString("zone"),
                )
            }
        }
        s.query("SELECT day,at_s,at_n,zone FROM local_note_anchor WHERE id=?", id).use { rows ->
            if (rows.moveToFirst()) {
                return NoteAnchor(rows.getString(0), rows.getLong(1), rows.getInt(2), rows.getString(3))
            }
        }
        return null
    }

    fun retain(id: ByteArray, day: LocalDate, zone: String, now: Instant, chosen: AuthorTime? = null): NoteAnchor {
        existing(id)?.let { return it }
        val overlay = s.query("SELECT day,at_s,at_n,zone FROM overlay WHERE id=?", id).use { rows ->
            if (rows.moveToFirst()) NoteAnchor(rows.getString(0), rows.getLong(1), rows.getInt(2), rows.getString(3)) else null
        }
        // The chosen time supplies the instant and zone, but the day always comes from the day
        // argument.
        val anchor = overlay ?: chosen?.let {
            NoteAnchor(day.toString(), it.start.epochSecond, it.start.nano, it.zone)
        } ?: new_(day, zone, now)
        // Because existing checks local_note_anchor, a repeated retain for this id returns this
        // anchor and ignores new arguments.
        s.insert(
            "local_note_anchor",
            "id,day,at_s,at_n,zone",
            listOf(id, anchor.day, anchor.second, anchor.nano, anchor.zone),
        )
        return anchor
    }

    // Uses now only when the day is today and now lies within the day's boundary; otherwise the day's start.
    fun new_(day: LocalDate, zone: String, now: Instant): NoteAnchor {
        // The defaults run from midnight to the next midnight in zone. A visible, undeleted
        // boundary for the day replaces both ends and the zone.
        var start = day.atStartOfDay(ZoneId.of(zone)).toInstant()
        var end = day.plusDays(1).atStartOfDay(ZoneId.of(zone)).toInstant()
        var boundaryZone = zone
        s.query(
            "SELECT b.start_s,b.start_n,b.end_s,b.end_n,b.zone FROM boundary b JOIN entity e ON e.id=b.id AND e.rev=b.rev " +
                "WHERE b.day=? AND e.deleted=0 AND e.hidden=0",
            day.toString(),
        ).use { rows ->
            if (rows.moveToFirst()) {
                start = Instant.ofEpochSecond(rows.getLong(0), rows.getInt(1).toLong())
                end = Instant.ofEpochSecond(rows.getLong(2), rows.getInt(3).toLong())
                boundaryZone = rows.getString(4)
            }
        }
        // "Today" is judged in the boundary's zone. For example, with a boundary ending at 02:00
        // the next day and now at 01:00, LocalDate.now is day+1, so current is false and start is
        // used.
        val current = day == LocalDate.now(ZoneId.of(boundaryZone)) && !now.isBefore(start) && now.isBefore(end)
        val at = if (current) now else start
        return NoteAnchor(day.toString(), at.epochSecond, at.nano, boundaryZone)
    }
}
