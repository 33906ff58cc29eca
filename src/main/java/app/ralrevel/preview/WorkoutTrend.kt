/*
 * Decides whether a trend's samples span enough of a time window: it needs at least six distinct
 * timestamps, and the gap from the earliest to the latest must reach a third of the window, with a
 * 30-second floor.
 */
package app.ralrevel.preview

import java.time.Duration
import java.time.Instant
import kotlin.math.max

data class WorkoutTrend(
    val metric: String,
    val segments: List<List<Pair<Instant, Double>>>,
) {
    val samples: List<Pair<Instant, Double>> = segments.flatten()

    fun hasTimeline(start: Instant, end: Instant): Boolean {
        val times = samples.map { it.first }.distinct().sorted()
        if (times.size < 6) {
            return false
        }
        val observed = Duration.between(times.first(), times.last()).toMillis()
        // For a 60-minute window the required span is 1,200,000 ms, or 20 minutes; for a 1-minute
        // window, 20,000 ms is below the floor, so 30,000 ms applies.
        val required = max(30_000L, Duration.between(start, end).toMillis() / 3)
        return observed >= required
    }
}
