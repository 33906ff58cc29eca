/*
 * Fills a Compose produced state with workout extras, loading them on the IO dispatcher.
 */
package app.ralrevel.preview

import androidx.compose.runtime.ProduceStateScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<WorkoutExtras?>.workoutExtras(
    e: DayEntry,
    t: EntryTiming?,
    end: Instant?,
    g: PreviewGraph
) {
    // A non-exercise layout, missing timing or missing end sets null rather than keeping an older
    // value.
    value = if (e.layout != TimelineKind.EXERCISE || t == null || end == null) {
        null
    } else {
        withContext(Dispatchers.IO) { loadWorkoutExtras(g, t, end, e) }
    }
}
