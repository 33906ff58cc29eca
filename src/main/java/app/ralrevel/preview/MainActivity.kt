package app.ralrevel.preview

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * Failed preference or replica reads become null sources; only window or day reads produce the
 * error result.
 */
internal fun initialDayRead(graph: PreviewGraph, requested: LocalDate?): InitialDayRead {
    val preferencesSource = startupRead {
        PreviewPreferences(graph.settings.load().body)
    }
    val replicaSource = startupRead {
        Triple(graph.link.mode, graph.replicaHydrated, graph.missingFiles)
    }
    val now = Instant.now()
    var initialDay = requested ?: LocalDate.now()
    return try {
        val windowsEnd = if (requested != null) {
            // With a requested day, a failed window read falls back to today.
            startupRead { DayWindows(graph.store).current(now) } ?: LocalDate.now()
        } else {
            // Without a requested day, the current window's day is both the shown day and the end.
            DayWindows(graph.store).current(now).also { initialDay = it }
        }
        InitialDayRead(
            day = initialDay,
            view = graph.reader.day(initialDay, allowNetwork = false),
            error = null,
            preferencesSource = preferencesSource,
            replicaSource = replicaSource,
            windowsEnd = windowsEnd,
        )
    } catch (cancellation: CancellationException) {
        // Rethrown so cancellation is not reported as a read error.
        throw cancellation
    } catch (error: Exception) {
        // A DayWindowReadFailure's own day replaces the shown day.
        InitialDayRead(
            day = (error as? DayWindowReadFailure)?.day ?: initialDay,
            view = null,
            error = windowReadError(),
            preferencesSource = preferencesSource,
            replicaSource = replicaSource,
            windowsEnd = startupRead { DayWindows(graph.store).current(now) } ?: LocalDate.now(),
        )
    }
}

/**
 * Any non-cancellation exception becomes null; cancellation still propagates.
 */
private inline fun <T> startupRead(block: () -> T): T? = try {
    block()
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (_: Exception) {
    null
}
