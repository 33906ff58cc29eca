/*
 * Turns the clock's current instant into a calendar date, using the store's day windows to find
 * the day.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

private class CurrentDate(
    private val graph: PreviewGraph,
    private val nowProvider: () -> Instant,
) {
    suspend operator fun invoke(scope: CoroutineScope): LocalDate =
        DayWindows(graph.store).current(nowProvider())
}
