/*
 * Collects device calendar events for a bounded time window into the source store and keeps the
 * set of selected calendars. selected() takes the selection from saved settings, or from the
 * calendar_selection table when settings were never written, then narrows it through
 * ReturnCalendar; select() writes a changed selection back into settings. run() checks the port's
 * permission, completeness and calendar list around the read. In one transaction it then upserts
 * the returned records, upserts again with the true flag any stored events the read no longer
 * returned, writes a window checkpoint and prepares the outbox.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

class CalendarCollector(
    private val nativeStore: NativeStore,
    private val port: CalendarSourcePort,
) {
    /**
     * All reads run inside one readSnapshot call. Settings count as never written only when both
     * rev and generation are 0. Without a ReturnCalendar boundary, effective receives an empty
     * pick set.
     */
    fun selected(): Set<String> = nativeStore.readSnapshot {
        val settings = SettingsStore(nativeStore).load()
        // Settings never written yet: fall back to the legacy selection table.
        val selected = if (settings.rev == 0L && settings.generation == 0L) nativeStore.query(
            "SELECT id FROM calendar_selection ORDER BY id",
        ).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        } else settings.body.getJSONArray("calendarIds").let { array ->
            (0 until array.length()).map(array::getString).toSet()
        }
        val boundary = ReturnCalendar.boundary(nativeStore)
        ReturnCalendar.effective(
            selected,
            if (boundary == null) emptySet() else ReturnCalendar.picks(nativeStore),
            boundary,
        )
    }

    /**
     * In ALL mode, enabling returns early, because run collects every calendar in that mode. Any
     * other change switches the mode to SELECTED, starting from currentSelection united with
     * selected(). The sorted ids are stored both as an array and as that array's JSON text.
     */
    fun select(id: String, enabled: Boolean, currentSelection: Set<String> = selected()) {
        val store = SettingsStore(nativeStore)
        val settings = store.load()
        val current = selected()
        if (settings.body.nullable("calendarMode") == "ALL" && enabled) return
        val ids = (if (settings.body.nullable("calendarMode") == "ALL") currentSelection + current else current)
            .toMutableSet()
        if (enabled) ids += id else ids -= id
        val array = JSONArray(ids.sorted())
        val body = JSONObject(settings.body.toString())
            .put("calendarMode", "SELECTED")
            .put("calendarIds", array)
            .put("calendarRaw", array.toString())
        // The picks and the settings are written in one transaction. With a boundary, every
        // remaining id is picked true and a removed id is picked false.
        nativeStore.transaction {
            if (ReturnCalendar.boundary(nativeStore) != null) {
                ids.forEach { ReturnCalendar.pick(nativeStore, it, true) }
                if (!enabled) ReturnCalendar.pick(nativeStore, id, false)
            }
            store.save(settings, body)
        }
    }

    suspend fun run(start: Instant, end: Instant, zone: ZoneId) {
        // A window of exactly ten days passes; ten days plus one nanosecond, or start equal to
        // end, throws IllegalArgumentException.
        require(start < end && Duration.between(start, end) <= Duration.ofDays(10))
        coroutineContext.ensureActive()
        val mode = SettingsStore(nativeStore).load().body.nullable("calendarMode")
        if (mode != "ALL" && mode != "SELECTED") return
        val boundary = ReturnCalendar.boundary(nativeStore)
        // A null window from ReturnCalendar ends the run with nothing written.
        val effectiveWindow = ReturnCalendar.window(start, end, boundary) ?: return
        val effectiveStart = effectiveWindow.first
        val effectiveEnd = effectiveWindow.second
        // Permission is checked here and again after the read, so access revoked mid-read fails
        // the run.
        if (!port.permitted()) throw SecurityException("calendar_permission")
        val selected = selected()
        val calendars = port.calendars()
            .filter { mode == "ALL" || it.id in selected }
            .sortedBy { it.id }
        if (calendars.isEmpty()) return
        val read = port.read(effectiveStart, effectiveEnd, zone, calendars)
        coroutineContext.ensureActive()
        if (!port.permitted()) throw SecurityException("calendar_permission")
        check(read.complete) { "calendar_partial_window" }
        // A calendar added or removed during the read fails the run rather than committing records
        // against a different list of calendars.
        val recheck = port.calendars().filter { mode == "ALL" || it.id in selected }.sortedBy { it.id }
        check(calendars == recheck) { "calendar_roster_changed" }
        val selectedIds = calendars.map(SourceCalendar::id).toHashSet()
        val sources = SourceStore(nativeStore)
        try { nativeStore.transaction {
            // If the selection or mode changed since the read started, the whole transaction is
            // aborted.
            check(
                selected() == selected &&
                    SettingsStore(nativeStore).load().body.nullable("calendarMode") == mode,
            ) {
                "calendar_selection_changed"
            }
            val records = read.records
            val seen = LinkedHashSet<String>()
            for (body in records) {
                // A record from another origin or type, from an unselected calendar, or outside
                // the window throws IllegalArgumentException.
                require(
                    body.getString("origin") == "ANDROID_CALENDAR" &&
                        body.getString("type") == "calendar" &&
                        body.getJSONObject("details").getJSONObject("calendar").getString("id") in selectedIds &&
                        body.intersects(effectiveStart, effectiveEnd),
                )
                // The seen set later tells which stored events the read no longer returned.
                check(seen.add(body.getString("record"))) { "calendar_duplicate_identity" }
                if (boundary == null || ReturnCalendar.admits(
                        body.getJSONObject("start").getString("s").toLong(),
                        body.getJSONObject("start").getInt("n"),
                        boundary,
                    )
                ) {
                    // Under a boundary, a record that ReturnCalendar marks as foreign is reported
                    // as an issue instead of being stored.
                    if (boundary != null && ReturnCalendar.foreign(nativeStore, body.getString("record"))) {
                        sources.issue(
                            "calendar",
                            body.getString("record"),
                            "return_calendar_foreign_identity",
                        )
                    } else sources.upsert(JSONObject(body.toString()).apply {
                        // The record is copied before the timestamps are added, so read.records
                        // stays unchanged.
                        val now = Instant.now().instant()
                        put("updated", now); put("received", now)
                    })
                }
            }
            // Stored events of the collected calendars in the window that the latest read no longer returned.
            val vanished = nativeStore.query(
                "SELECT c.id,c.source_record,d.calendar_id FROM live_core_event c " +
                    "JOIN live_calendar_detail d ON d.id=c.id AND d.rev=c.rev " +
                    "LEFT JOIN entity e ON e.id=c.id " +
                    "LEFT JOIN source_pending sp ON sp.id=c.id AND sp.status<>'synced' " +
                    "WHERE coalesce(sp.deleted,e.deleted,0)=0 AND c.origin=? " +
                    "AND c.start_s<? AND (c.end_s>=? OR c.end_s IS NULL AND c.start_s>=?)",
                *arrayOf<Any?>(
                    "ANDROID_CALENDAR".toByteArray(), effectiveEnd.epochSecond + 1,
                    effectiveStart.epochSecond, effectiveStart.epochSecond,
                ),
            ).use { cursor ->
                buildList {
                    // The SQL bounds use whole seconds: binding end second + 1 with start_s <
                    // keeps an event starting within the window's last second. Exact overlap is
                    // rechecked with intersects below. The calendar id and source record are
                    // compared as UTF-8 text, and a non-synced pending row's deleted flag takes
                    // precedence over the entity's.
                    while (cursor.moveToNext()) {
                        if (cursor.getBlob(2).toString(Charsets.UTF_8) in selectedIds &&
                            cursor.getBlob(1).toString(Charsets.UTF_8) !in seen
                        ) add(cursor.getBlob(0))
                    }
                }
            }
            for (id in vanished) {
                // With a boundary, only events that have a pending calendar row are revisited.
                if (boundary != null && nativeStore.scalar(
                        "SELECT count(*) FROM source_pending WHERE id=? AND kind='calendar'",
                        id,
                    ) <= 0L
                ) continue
                // The current stored body is upserted again with the true flag only if it still
                // overlaps the window and passes admits.
                sources.current(id)?.first?.takeIf {
                    it.intersects(effectiveStart, effectiveEnd) &&
                        (boundary == null || ReturnCalendar.admits(
                            it.getJSONObject("start").getString("s").toLong(),
                            it.getJSONObject("start").getInt("n"),
                            boundary,
                        ))
                }?.let { sources.upsert(it, true) }
            }
            // The checkpoint records the clamped window in epoch milliseconds and the time it was
            // written.
            nativeStore.exec(
                "INSERT OR REPLACE INTO collector_checkpoint VALUES(?,'window',NULL,NULL,?,?,?,'local',0)",
                "calendar:window", effectiveStart.toEpochMilli(), effectiveEnd.toEpochMilli(),
                System.currentTimeMillis(),
            )
            SourceOutbox(nativeStore).prepare()
        } } catch (error: SourceIdentityException) {
            // The issue is recorded in a new transaction, then the exception is rethrown to the
            // caller.
            nativeStore.transaction { sources.issue(error.kind, error.raw, error.reason) }
            throw error
        }
    }

    /**
     * For the window 10:00 to 11:00, an entry from 09:00 to 10:00 fails because its end must be
     * after the start. An entry from 11:00 to 12:00 fails because its start must be before the
     * end. A zero-length entry at 10:00 passes.
     */
    private fun JSONObject.intersects(start: Instant, end: Instant): Boolean {
        fun instant(name: String): Instant {
            val value = getJSONObject(name)
            return Instant.ofEpochSecond(value.getString("s").toLong(), value.getInt("n").toLong())
        }
        val entryStart = instant("start")
        val entryEnd = instant("end")
        // Zero-length entries count when they fall inside the window.
        return entryStart < end && if (entryStart == entryEnd) entryStart >= start else entryEnd > start
    }
}
