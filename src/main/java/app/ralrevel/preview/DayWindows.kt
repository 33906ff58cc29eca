/*
 * Maps an instant to the local day it belongs to, and builds the start and end window of a given
 * day. dayOf first looks for stored or desired boundaries that cover the instant and are not
 * automatic, then falls back to computing windows for days around the nominal day. window combines
 * the day's own stored body, its neighbours' manual bodies, an optional proposed body, and
 * recorded sleep that ends on the target date. Both run inside s.readSnapshot, so all their reads
 * see one snapshot.
 */
package app.ralrevel.preview

import app.ralrevel.preview.calc.EventKind
import app.ralrevel.preview.calc.LifeEvent
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

class DayWindows(private val s: NativeStore) {
    /**
     * known is passed to window as its "now", which limits which sleep events may set a window's
     * start.
     */
    fun dayOf(moment: Instant, known: Instant): LocalDate = s.readSnapshot {
        val context = SettingsStore(s).context()
        val local = moment.atZone(ZoneId.of(context.getString("zone")))
        val nominal = local.toLocalDate()
        // Before rolloverHour local time (default 6), the instant belongs to the previous date;
        // e.g. 04:30 on the 10th gives the 9th.
        val nominalDay = if (local.hour < context.optInt("rolloverHour", 6)) nominal.minusDays(1) else nominal
        // Collects non-deleted, non-hidden stored boundaries not in automatic mode, plus manual
        // desired boundaries whose intent is not done or superseded; the (seconds, nanos) tuple
        // comparisons make start inclusive and end exclusive. LIMIT 257 lets the next check see
        // when more than 256 rows match.
        val days = s.query(
            """SELECT day FROM (
          SELECT b.day,b.start_s,b.start_n,b.end_s,b.end_n FROM boundary b CROSS JOIN entity e ON e.id=b.id AND e.rev=b.rev LEFT JOIN boundary_policy p ON p.id=b.id AND p.rev=b.rev WHERE e.deleted=0 AND e.hidden=0 AND coalesce(p.mode,'pinned')<>'automatic'
          UNION SELECT b.day,b.start_s,b.start_n,b.end_s,b.end_n FROM desired_boundary b JOIN personal_intent i ON i.id=b.id AND i.generation=b.rev WHERE i.status NOT IN ('done','superseded') AND b.mode='manual'
        ) WHERE (start_s,start_n)<=(?,?) AND (end_s,end_n)>(?,?) ORDER BY start_s DESC,start_n DESC LIMIT 257""",
            moment.epochSecond, moment.nano, moment.epochSecond, moment.nano,
        ).use { c -> generateSequence { if (c.moveToNext()) LocalDate.parse(c.getString(0)) else null }.toList() }
        if (days.size > 256) throw IllegalStateException("current_window_budget")
        // Duplicate days from the union are dropped, and each day is rebuilt through window so
        // neighbour overrides apply.
        val windows = days.distinct().map { window(it, known) }
        // Among non-automatic windows that really contain the moment, the one with the latest
        // start wins.
        val active = windows.filter { w -> w.provenance != "automatic" && moment >= w.start && moment < w.end }.maxByOrNull { it.start }
        // Otherwise the windows of nominalDay-2 through nominalDay+1 are tried the same way, and
        // nominalDay itself is the last fallback.
        if (active != null) return@readSnapshot active.day
        (-2..1).map { nominalDay.plusDays(it.toLong()) }.map { window(it, known) }.filter { moment >= it.start && moment < it.end }.maxByOrNull { it.start }?.day ?: nominalDay
    }

    /**
     * Uses the same instant as both the moment and the limit for recorded sleep.
     */
    fun current(now: Instant): LocalDate = dayOf(now, now)

    /**
     * proposed pairs a day with a body used in place of that day's stored body. Failures other
     * than cancellation or an existing DayWindowReadFailure are wrapped in DayWindowReadFailure
     * with the day.
     */
    fun window(day: LocalDate, now: Instant, proposed: Pair<LocalDate, JSONObject>? = null): NativeDayWindow = try { s.readSnapshot {
        val context = SettingsStore(s).context()
        val zone = context.getString("zone")
        val hour = context.optInt("rolloverHour", 6)
        val store = DayWindowStore(s)
        val current = store.load(day, now)
        // The neighbours are loaded because their manual boundaries override this day's edges.
        val previous = store.load(day.minusDays(1), now)
        val next = store.load(day.plusDays(1), now)

        // The proposed body replaces the stored one of the day it names.
        fun bodyFor(editor: WindowEditor): JSONObject =
            if (proposed?.first.toString() == editor.body.getString("day")) proposed!!.second else editor.body
        // Any mode other than "automatic", including a missing one, counts as active.
        fun active(editor: WindowEditor) = bodyFor(editor).optString("mode") != "automatic"
        fun manual(editor: WindowEditor) = bodyFor(editor).optString("mode") == "manual"

        // Covers two days before to three days after the day's start, enough for sleep ending on
        // the day or the next one.
        val curatedEvents = NativeSummaryInput(s).events(
            day.minusDays(2).atStartOfDay(ZoneId.of(zone)).toInstant(),
            day.plusDays(3).atStartOfDay(ZoneId.of(zone)).toInstant(),
            context,
            "sleep",
        )
        // Takes the longest finished sleep of at least 3 hours that ends on target in local time
        // and no later than now, with the lowest id breaking ties.
        fun recordedStart(target: LocalDate): Instant? = curatedEvents
            .asSequence()
            .filter { event ->
                val end = event.end
                event.kind == EventKind.SLEEP &&
                    end != null &&
                    end <= now &&
                    Duration.between(event.start, end) >= Duration.ofHours(3) &&
                    end.atZone(ZoneId.of(zone)).toLocalDate() == target
            }
            .sortedWith(compareByDescending<LifeEvent> { Duration.between(it.start, it.end) }.thenBy { it.id })
            .firstOrNull()
            ?.start

        // Without such sleep the window opens at rolloverHour on target, e.g. 06:00.
        fun openingInstant(target: LocalDate): Instant = recordedStart(target)
            ?: target.atTime(hour, 0).atZone(ZoneId.of(zone)).toInstant()

        var start = if (active(current)) AuthorTime.at(bodyFor(current).getJSONObject("start")) else openingInstant(day)
        var end = if (active(current)) AuthorTime.at(bodyFor(current).getJSONObject("end")) else openingInstant(day.plusDays(1))
        // A manual neighbour fixes the shared edge; e.g. a previous day manually ending at 07:10
        // makes this day start at 07:10.
        if (manual(previous)) start = AuthorTime.at(bodyFor(previous).getJSONObject("end"))
        if (manual(next)) end = AuthorTime.at(bodyFor(next).getJSONObject("start"))
        // A manual current body must agree with both neighbour-derived edges, or the conflict is
        // raised.
        if (manual(current)) {
            val manualStart = AuthorTime.at(bodyFor(current).getJSONObject("start"))
            val manualEnd = AuthorTime.at(bodyFor(current).getJSONObject("end"))
            if (start != manualStart || end != manualEnd) throw IllegalStateException("neighbor_boundary_conflict")
        }
        // Zero-length and reversed windows are rejected.
        if (end <= start) throw IllegalStateException("day_window_order")
        // Zone and rule come from the body only when it is active; otherwise the settings values
        // are used.
        NativeDayWindow(
            day,
            start,
            end,
            if (active(current)) bodyFor(current).getString("zone") else zone,
            if (manual(current)) "manual" else if (active(current)) "pinned" else "automatic",
            if (active(current)) bodyFor(current).getInt("rule") else context.optInt("dayRule", 1),
            current.rev,
        )
    } } catch (error: CancellationException) { throw error }
        catch (error: DayWindowReadFailure) { throw error }
        catch (error: Exception) { throw DayWindowReadFailure(day, error) }
}
