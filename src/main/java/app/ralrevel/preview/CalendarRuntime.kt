/*
 * Reads one day's calendar events into the local store and publishes the outcome as user-facing
 * status text. collect runs on the IO dispatcher and holds a mutex, so only one run is active at a
 * time. A run checks admission, works out the day's time window, and wraps the source so that
 * every call first confirms the coroutine is active and the lifecycle is RESUMED. It then runs
 * CalendarCollector inside g.admission.pass and sets the status from the calendarMode setting.
 * Each kind of failure maps to its own status text, and cancellation is rethrown.
 */
package app.ralrevel.preview

import androidx.lifecycle.Lifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CalendarRuntime(
    internal val g: PreviewGraph,
    port: CalendarSourcePort? = null
) {
    /**
     * When no port is passed, an AndroidCalendarSource built from g.context is used.
     */
    val source: CalendarSourcePort = port ?: AndroidCalendarSource(g.context)
    val status = MutableStateFlow("Календари не выбраны")
    private val mutex = Mutex()
    fun collector() = CalendarCollector(g.store, source)
    suspend fun collect(day: LocalDate, lifecycle: Lifecycle): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A refusal reason ends the run before any reading, and withLock releases the mutex on
            // that return.
            g.admission.reason()?.let { status.value = g.admission.message(it); return@withContext }
            try {
                // The check throws IllegalStateException, which falls to the generic catch rather
                // than the cancellation branch.
                currentCoroutineContext().ensureActive(); check(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                // An invalid stored zone id makes ZoneId.of throw, which lands in the generic
                // catch.
                var zoneId = ZoneId.of(g.reader.context().optString("zone", ZoneId.systemDefault().id))
                // Both bounds come from start-of-day in the zone, so a day with a clock change
                // gives a 23 or 25 hour window rather than 24.
                var start = day.atStartOfDay(zoneId).toInstant(); var end = day.plusDays(1).atStartOfDay(zoneId).toInstant()
                // A stored boundary for the day replaces the default midnight-to-midnight window.
                g.store.query("SELECT b.start_s,b.start_n,b.end_s,b.end_n,b.zone FROM boundary b JOIN entity e ON e.id=b.id AND e.rev=b.rev WHERE b.day=? AND e.deleted=0 AND e.hidden=0",day.toString()).use {
                    // Only the first matching row counts, and its zone replaces the computed one.
                    if (it.moveToFirst()) { start = Instant.ofEpochSecond(it.getLong(0), it.getLong(1)); end = Instant.ofEpochSecond(it.getLong(2), it.getLong(3)); zoneId = ZoneId.of(it.getString(4)) }
                }
                // Source wrapper that stops reading as soon as the screen is no longer resumed.
                val gatedSource = object : CalendarSourcePort {
                    // This throws CancellationException, not IllegalStateException, so a stop here
                    // reaches the branch that rethrows.
                    private suspend fun visible() { currentCoroutineContext().ensureActive(); if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) throw CancellationException("calendar_stopped") }
                    // permitted is not wrapped in g.admission.reads.read, unlike calendars and
                    // read.
                    override suspend fun permitted(): Boolean { visible(); return source.permitted() }
                    override suspend fun calendars(): List<SourceCalendar> { visible(); return g.admission.reads.read { source.calendars() } }
                    override suspend fun read(start: Instant, end: Instant, zone: ZoneId, calendars: List<SourceCalendar>): CalendarRead { visible(); return g.admission.reads.read { source.read(start, end, zone, calendars) } }
                }
                g.admission.pass { CalendarCollector(g.store, gatedSource).run(start, end, zoneId) }
                val selector = g.settings.load().body.nullable("calendarMode")
                status.value = when {
                    selector == "ALL" -> "Планы доступных календарей сохранены локально"
                    // collector() builds a new collector over the ungated source on each call.
                    selector == "SELECTED" && collector().selected().isEmpty() -> "Календари не выбраны"
                    selector == "SELECTED" -> "Планы дня сохранены локально"
                    else -> "Выбор календарей неизвестен · прежние планы сохранены"
                }
                // Runs only after a full collection, since every catch below skips it.
                g.enqueue()
            } catch (e: CollectionNotAdmitted) { status.value = g.admission.message(e.reason) }
            catch (e: CancellationException) { status.value = "Чтение календаря прервано · прежние планы сохранены"; throw e }
            catch (e: SecurityException) { status.value = "Календарь: требуется разрешение · прежние планы сохранены" }
            catch (e: Exception) { status.value = "Окно календаря не прочитано полностью · прежние планы сохранены" }
        }
    }
}
