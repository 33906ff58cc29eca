/*
 * Works out the previous week's story status, a map of ready weekly stories by period, and the
 * previous week's entry from that map. Ready stories come from saved reports, viewed flags from
 * story positions, and active weekly jobs from recent stories; GoalCalendar combines these into
 * the status.
 */
package app.ralrevel.preview

import java.time.LocalDate

suspend fun storyInfo(
    currentDay: LocalDate,
    graph: PreviewGraph
): Triple<PrevWeekStoryStatus, Map<PeriodBounds, String>, String?> {
    return try {
        val prevWeek = GoalCalendar.previousCalendarWeek(currentDay)
        val ready = SavedReportReader(graph.store).readyStories("WEEK")
        val readyMap = GoalCalendar.readyWeekStoryMap(ready)
        val position = StoryPosition(graph.context)
        val viewed = ready.filter { position.viewed(it.id) }.map { it.id }.toSet()
        val recent = graph.stories.recent()
        // Only active WEEK jobs whose start and end both parse as ISO dates become periods; one
        // bad date drops that job instead of failing the call.
        val active = recent
            .filter { it.period == "WEEK" && it.active }
            .mapNotNull { job ->
                val start = runCatching { LocalDate.parse(job.start) }.getOrNull()
                val end = runCatching { LocalDate.parse(job.end) }.getOrNull()
                if (start != null && end != null) PeriodBounds(start, end) else null
            }
            .toSet()
        val status = GoalCalendar.resolvePrevWeekStoryStatus(prevWeek, ready, viewed, active)
        // The third value is null when no ready story covers the previous week.
        Triple(status, readyMap, readyMap[prevWeek])
    } catch (_: Throwable) {
        // Any failure falls back to AVAILABLE with no ready stories
        Triple(PrevWeekStoryStatus.AVAILABLE, emptyMap(), null)
    }
}
