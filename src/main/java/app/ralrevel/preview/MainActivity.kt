/*
 * Starts the preview screen. onCreate begins an IO read of the first day's data, then starts two
 * follow-up reads (pulse and totals) that wait on it, and launches background jobs. The UI shows
 * nothing until that first read finishes. initialDayRead performs the read and turns failures into
 * null fields or an error value rather than throwing. Cancellation is the exception: it is always
 * rethrown. startupRead is the shared wrapper that maps any other exception to null.
 */
package app.ralrevel.preview

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.lifecycleScope
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Preferences and replica state are read first and separately, so they survive a failed day read.
 * Without a requested day, a failing window read lands in the catch with initialDay still today.
 */
internal fun initialDayRead(graph: PreviewGraph, requested: LocalDate?): InitialDayRead {
    val preferencesSource = startupRead {
        PreviewPreferences(graph.settings.load().body)
    }
    val replicaSource = startupRead {
        Triple(graph.link.mode, graph.replicaHydrated, graph.missingFiles)
    }
    // One instant serves every window lookup, so the try and catch paths agree on the current
    // window.
    val now = Instant.now()
    var initialDay = requested ?: LocalDate.now()
    return try {
        val windowsEnd = if (requested != null) {
            // With a requested day, a failed window read only loses the end day, which falls back
            // to today; the requested day is still shown.
            startupRead { DayWindows(graph.store).current(now) } ?: LocalDate.now()
        } else {
            // Without a requested day, the current window's day is both the shown day and the end.
            DayWindows(graph.store).current(now).also { initialDay = it }
        }
        // The day read can also throw; the catch then keeps initialDay unless a
        // DayWindowReadFailure carries its own day.
        InitialDayRead(
            day = initialDay,
            view = graph.reader.day(initialDay, includePulse = false),
            error = null,
            prefs = preferencesSource,
            account = replicaSource,
            currentDay = windowsEnd,
        )
    } catch (cancellation: CancellationException) {
        // Rethrown so a cancelled scope stops instead of producing an error result.
        throw cancellation
    } catch (error: Exception) {
        // The fallback keeps prefs and account, has no view, and retries the window read for
        // currentDay.
        InitialDayRead(
            day = (error as? DayWindowReadFailure)?.day ?: initialDay,
            view = null,
            error = windowReadError(),
            prefs = preferencesSource,
            account = replicaSource,
            currentDay = startupRead { DayWindows(graph.store).current(now) } ?: LocalDate.now(),
        )
    }
}

/**
 * Returns null for any exception except cancellation, which is rethrown so coroutine cancellation
 * still propagates.
 */
private inline fun <T> startupRead(block: () -> T): T? = try {
    block()
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (_: Exception) {
    null
}

open class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DayPerformance.mark("activity")
        enableEdgeToEdge()
        val graph = entryGraph()
        // The store change stamp is taken before any read and handed to both StartupReads and the
        // screen.
        val start = graph.store.changes.value
        // With previewDay null, the day comes from ReviewNavigation. The screen's flag is true
        // only when ReviewNavigation also gives no day.
        val previewDay: LocalDate? = null
        // Started before setContent so the read overlaps window setup; the two marks bracket the
        // read.
        val initial = lifecycleScope.async(Dispatchers.IO) {
            DayPerformance.mark("load")
            initialDayRead(graph, previewDay ?: ReviewNavigation(graph.context).day()).also {
                DayPerformance.mark("loaded")
            }
        }
        val reads = StartupReads(
            stamp = start,
            pulse = lifecycleScope.async(Dispatchers.IO) {
                initial.await().view?.let { it.day to graph.reader.pulse(it.day) }
            },
            totals = lifecycleScope.async(Dispatchers.IO) {
                initial.await().takeIf { current -> current.view != null }
                    ?.let { it.day to DaySummaryReader(graph.store).read(it.day, Instant.now()).totals }
            },
        )
        startBackground(graph)
        fullyDrawnReporter.addOnReportDrawnListener { DayPerformance.fullyDrawn() }
        setContent {
            val view = LocalView.current
            // remember keeps one FirstFrame across recompositions.
            val firstFrame = remember { FirstFrame(view, ::reportFullyDrawn) }
            CompositionLocalProvider(LocalFirstFrame provides firstFrame) {
            // Until initial completes the state is null, and the block returns without emitting
            // the screen.
            val startupDay = produceState<InitialDayRead?>(null) { value = initial.await() }.value
                ?: return@CompositionLocalProvider
            PreviewTheme(graph, startupDay.prefs) {
                PreviewScreen(
                    graph,
                    startupDay.day,
                    startupDay.view,
                    start,
                    previewDay == null && ReviewNavigation(graph.context).day() == null,
                    startupDay.error,
                    startupDay.account,
                    reads,
                    startupDay.currentDay,
                )
            }
            }
        }
    }

    /**
     * Open so a subclass can supply another graph; the default cast throws if the application is
     * not a PreviewApplication.
     */
    protected open fun entryGraph(): PreviewGraph = (application as PreviewApplication).graph

    /**
     * Each job gets its own coroutine, so a slow job does not delay the others. The first three
     * swallow their failures with runCatching.
     */
    protected open fun startBackground(graph: PreviewGraph) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { graph.replace.activateIfDue() }
        }
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { graph.returns.startup() }
        }
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { graph.deletion.resume() }
        }
        // Launched without a dispatcher, so binding to the lifecycle runs on the main dispatcher.
        lifecycleScope.launch {
            graph.collectors.foreground.bind(lifecycle)
        }
        lifecycleScope.launch {
            // collectionAllowed is read on IO, then scheduling resumes on the main dispatcher.
            if (withContext(Dispatchers.IO) { graph.collectionAllowed }) {
                graph.collectors.schedule()
            }
        }
        // These three steps run in order within one coroutine.
        lifecycleScope.launch(Dispatchers.IO) {
            (application as PreviewApplication).syncAfterForceStop.openDiary()
            graph.adoptLocalZone()
            graph.enqueue()
        }
    }

}
