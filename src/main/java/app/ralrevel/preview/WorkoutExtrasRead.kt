package app.ralrevel.preview

import java.time.Instant

/**
 * Reads the workout extras between the entry's start and the given end; null when the read fails.
 */
internal class WorkoutExtrasRead(
    private val graph: PreviewGraph,
    private val timing: EntryTiming,
    private val instant: Instant,
    private val entry: DayEntry,
) {
    suspend fun read(): WorkoutExtras? = runCatching {
        // A missing core or facts gives a null pkg, which is still passed to the read.
        val pkg = entry.core?.facts?.pkg
        WorkoutSeries.read(graph.store, graph.registry, timing.start, instant, pkg)
    }.getOrNull()
}

internal suspend fun loadWorkoutExtras(graph: PreviewGraph, timing: EntryTiming, instant: Instant, entry: DayEntry): WorkoutExtras? =
    WorkoutExtrasRead(graph, timing, instant, entry).read()
