/*
 * Builds the measurement page for one calendar day inside a read snapshot. By default the day runs
 * from midnight to midnight in the context's zone. A stored boundary row for that date, whose
 * entity is neither deleted nor hidden, replaces both bounds and the zone before
 * MeasurementReader.page runs with the after cursor.
 */
package app.ralrevel.preview

import androidx.compose.runtime.MutableState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal suspend fun PreviewGraph.dayMeasurementPage(
    date: LocalDate,
    after: MutableState<String?>,
): MeasurementPage = store.readSnapshot {
    val context = reader.context()
    var zone = context.getString("zone")
    var from = date.atStartOfDay(ZoneId.of(zone)).toInstant()
    var to = date.plusDays(1).atStartOfDay(ZoneId.of(zone)).toInstant()
    store.query(
        "SELECT b.start_s,b.start_n,b.end_s,b.end_n,b.zone FROM boundary b " +
            "JOIN entity e ON e.id=b.id AND e.rev=b.rev " +
            "WHERE b.day=? AND e.deleted=0 AND e.hidden=0",
        date.toString(),
    ).use { rows ->
        if (rows.moveToFirst()) {
            // Seconds and nanoseconds are kept in separate columns, and only the first matching
            // row is read.
            from = Instant.ofEpochSecond(rows.getLong(0), rows.getInt(1).toLong())
            to = Instant.ofEpochSecond(rows.getLong(2), rows.getInt(3).toLong())
            zone = rows.getString(4)
        }
    }
    MeasurementReader(personal)
        .page(date, date, zone, context, after.value, startAt = from, endAt = to)
}
