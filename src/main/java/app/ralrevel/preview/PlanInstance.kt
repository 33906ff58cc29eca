/*
 * Converts one calendar event occurrence into a JSON calendar item through body(zone). All-day
 * events are re-anchored so their UTC dates start at midnight in the given zone, while timed
 * events keep their instants. The record string identifies the occurrence and also feeds
 * legacyKey.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONObject

data class PlanInstance(
    val calendar: SourceCalendar,
    val eventId: String,
    val begin: Instant,
    val end: Instant,
    val title: String,
    val description: String,
    val location: String,
    val allDay: Boolean = false,
    val recurring: Boolean = false,
    val originalId: String? = null,
    val originalTime: Instant? = null,
) {
    fun body(zone: ZoneId): JSONObject {
        require(end >= begin)
        // All-day bounds are read as UTC dates, whatever zone is passed.
        val allDayStart = if (allDay) begin.atOffset(ZoneOffset.UTC).toLocalDate() else null
        val allDayEnd = if (allDay) end.atOffset(ZoneOffset.UTC).toLocalDate() else null
        // An all-day span must end on a later UTC date than it starts, so an event whose begin and
        // end share a UTC date fails here.
        if (allDayEnd != null) require(allDayEnd > allDayStart!!)
        val beginInstant = if (allDayStart != null) allDayStart.atStartOfDay(zone).toInstant() else begin
        val endInstant = if (allDayEnd != null) allDayEnd.atStartOfDay(zone).toInstant() else end
        // Recurring occurrences and exceptions (originalId set) get a time suffix so each
        // occurrence has its own record, and an exception takes its parent's id and original time.
        // For example, calendar 7, event 42, recurring, begin at 1000 ms gives 7:42:1000.
        val record = "${calendar.id}:${originalId ?: eventId}${
            if (recurring || originalId != null) ":${(originalTime ?: begin).toEpochMilli()}" else ""
        }"
        return json(
            "type" to "calendar",
            "legacyKey" to b64("calendar:$record"),
            "title" to title.ifBlank { "Без названия" },
            "text" to description,
            "start" to instant(beginInstant),
            "end" to instant(endInstant),
            "zone" to zone.id,
            "origin" to "ANDROID_CALENDAR",
            "record" to record,
            "package" to null,
            "device" to null,
            "modified" to null,
            "sourceVersion" to "-1",
            "sourceRevision" to "0",
            "updated" to instant(Instant.EPOCH),
            "received" to instant(Instant.EPOCH),
            "startOffset" to null,
            "endOffset" to null,
            "details" to json(
                "calendar" to json(
                    "id" to calendar.id,
                    "name" to calendar.name,
                    "color" to calendar.color,
                    "location" to location,
                    "allDayStart" to allDayStart?.toString(),
                    "allDayEnd" to allDayEnd?.toString(),
                ),
            ),
        )
    }
}
