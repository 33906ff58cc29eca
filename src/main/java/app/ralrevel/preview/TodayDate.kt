/*
 * Turns the clock's instant into a date through the store's day windows, in the same way as
 * CurrentDate.
 */
package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

private class TodayDate(
    private val graph: PreviewGraph,
    private val nowProvider: () -> Instant,
) {
    suspend operator fun invoke(scope: CoroutineScope): LocalDate =
        DayWindows(graph.store).current(nowProvider())
}
