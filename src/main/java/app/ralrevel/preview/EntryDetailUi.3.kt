package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import kotlin.math.max

// Row-text helpers that build the time label and the source label for a diary entry row.
fun rowTime(e: DayEntry, english: Boolean): String {
    val timing = e.timing
    if (timing == null) return e.subtitle
    if (timing.allDay != null) {
        return if (english) "All day · Plan" else "Весь день · План"
    }
    // An end equal to start counts as no end, so the row reads as a moment.
    val end = timing.end?.takeIf { it != timing.start }
    if (end != null) {
        // Sessions show measured active time, nanos to millis (90_000_000_000 → 90_000), instead
        // of the start-to-end span.
        val measured = e.amount?.activeNanos?.let { nanos ->
            if (e.kind == "session") nanos / 1_000_000 else null
        }
        val durationMs = measured ?: Duration.between(timing.start, end).toMillis()
        return "${DayFormat.clock(timing.start, timing.zone)} — " +
            "${DayFormat.clock(end, timing.zone)} · ${LegacyFormat.duration(durationMs, english)}"
    }
    return DayFormat.clock(timing.start, timing.zone) +
        if (english) " · Moment" else " · Момент"
}

fun rowSource(e: DayEntry, english: Boolean): String {
    val facts = e.core?.facts
    // Checked first so deletion overrides every other label.
    if (e.status == "deleted") {
        return if (english) "Deleted in the source" else "Удалено в источнике"
    }
    if (e.kind == "session") return displayTitle(e, english) + if (english) " · In the foreground" else " · На переднем плане"
    if (facts?.assistantPlan == true) {
        return if (english) "Plan · RalreVel assistant" else "План · Помощник RalreVel"
    }
    if (facts?.calendar != null) {
        return (if (english) "Plan · " else "План · ") + facts.calendar
    }
    if (facts == null || facts.origin == "USER" || facts.pkg == null) {
        return if (english) "Your entry" else "Ваша запись"
    }
    // Originals count wins when nonempty, else sourceRecords; floored at 1, so zero or negative
    // gives no suffix.
    val chips = max(1, e.originals.size.takeIf { it > 0 } ?: facts.sourceRecords)
    val app = sourceLabel(facts.pkg, english)
    return app + if (chips > 1) {
        if (english) " · $chips sources" else " · $chips источника"
    } else {
        ""
    }
}
