package app.ralrevel.preview

import android.app.Application
import android.content.ContentProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.RunnableScheduler
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.healthconnect.HealthConnectStandIn
import stub.keystore.AndroidKeyStoreProvider

/**
 * The host's part that a phone does before the app runs: its key store and Health Connect (stand-ins,
 * stubs/keystore and stubs/healthconnect), a validated internet network, and the manifest's start-up providers (WorkManager's,
 * Compose resources'), which Robolectric doesn't start. Each test's application gets its own WorkManager, whose delays run on
 * a real-time timer (the main looper's clock stands still), so the app's queued work runs as on a phone.
 */
fun hostStart() {
    AndroidKeyStoreProvider.install()
    HealthConnectStandIn.install(null)
    val app = ApplicationProvider.getApplicationContext<Application>()
    val network = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    if (work?.applicationContext !== app) {
        val timer = Executors.newSingleThreadScheduledExecutor()
        val delayed = ConcurrentHashMap<Runnable, ScheduledFuture<*>>()
        val tasks = ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
        val stopped = AtomicBoolean()
        work = WorkManagerImpl(app, Configuration.Builder()
            // After the shutdown a task that finds the database closed ends without a word, as in a process being killed.
            .setTaskExecutor { task -> tasks.execute { if (stopped.get()) runCatching { task.run() } else task.run() } }
            .setRunnableScheduler(object : RunnableScheduler {
                // After the shutdown the timer refuses, and nothing is timed any more, as in a process being killed.
                override fun scheduleWithDelay(delayInMillis: Long, runnable: Runnable) { runCatching { delayed[runnable] = timer.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS) } }
                override fun cancel(runnable: Runnable) { delayed.remove(runnable)?.cancel(false) }
            }).build()).also { WorkManagerImpl.setDelegate(it) }
        idle = { tasks.activeCount == 0 && tasks.queue.isEmpty() }
        shutdown = { stopped.set(true); timer.shutdownNow(); Unit }
    }
    @Suppress("UNCHECKED_CAST")
    Robolectric.setupContentProvider(Class.forName("org.jetbrains.compose.resources.AndroidContextProvider") as Class<ContentProvider>)
}

private var work: WorkManagerImpl? = null
private var idle = { true }
private var shutdown = {}

/**
 * The phone's shutdown: Robolectric ends each test's application (onTerminate) before it closes the test's databases, so
 * WorkManager's work is stopped and waited for there, and its database closed.
 */
@Implements(Application::class)
class HostShutdown : ShadowApplication() {
    @Implementation
    protected fun onTerminate() {
        val stopping = work ?: return
        work = null
        stopping.cancelAllWork().result.get()
        val end = System.nanoTime() + 60_000_000_000
        while ((stopping.processor.hasWork() || !idle()) && System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shutdown()
        stopping.closeDatabase()
    }
}

/**
 * Sets the phone's clock to local midday, well inside the day's window (it opens at 06:00), and gives back the zone
 * it replaces for the test to restore: the window's first minutes are too short for some of the day's jobs.
 */
fun middayZone(): TimeZone = TimeZone.getDefault().also {
    val hours = 12 - OffsetDateTime.now(ZoneOffset.UTC).hour
    TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (if (hours >= 0) "-" else "+") + Math.abs(hours))) // tz names count west as +
}

/** The app starts again: Robolectric keeps the process, so the graph is swapped for one opened from disk as a new process would, and [activity] is recreated. */
fun restartApp(activity: ActivityScenario<*>) {
    val app = ApplicationProvider.getApplicationContext<PreviewApplication>()
    PreviewApplication::class.java.getDeclaredField("graph\$delegate").apply { isAccessible = true }.set(app, lazyOf(openProcessGraph(app)))
    activity.recreate()
}

/**
 * A moment [minutes] before now inside the app's current day window, the day the screen opens on (before the
 * rollover hour that is the calendar's yesterday); early in the window the moments move up towards its start, in order.
 */
fun recent(graph: PreviewGraph, minutes: Long): Instant = runBlocking(Dispatchers.IO) {
    val now = Instant.now()
    val start = DayWindows(graph.store).let { it.window(it.current(now), now) }.start
    val at = now.minus(minutes, ChronoUnit.MINUTES)
    (if (at >= start) at else start.plusSeconds(Duration.between(start, now).seconds * (240 - minutes) / 240)).truncatedTo(ChronoUnit.MINUTES)
}

/** Clicks the control [tag] once it is enabled; rows of a scrolling page are scrolled into view first, fixed controls are clicked where they are. */
fun ComposeTestRule.clickEnabled(tag: String) {
    waitUntil(60_000) { onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick()
}

/**
 * Clicks [target] until [shown] is on screen. Some screens reread on each store write and drop or move their rows while they
 * load, and the collectors' first passes write for a while after the start.
 */
fun ComposeTestRule.clickUntil(target: SemanticsMatcher, shown: SemanticsMatcher) = waitUntil(30_000) {
    runCatching { onAllNodes(target).onFirst().also { runCatching { it.performScrollTo() } }.performClick() }
    onAllNodes(shown).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits until the app's own queued syncs have all ended and the day screen's status line says the offline copy is ready,
 * with nothing left to send: what the phone shows once its entries have reached the server.
 */
fun ComposeTestRule.synced(context: Context) = waitUntil(60_000) {
    onAllNodes(hasTestTag("sync-status-line") and (hasText("Ready · full offline copy", substring = true) or
        hasText("Готово · полная офлайн-копия", substring = true))).fetchSemanticsNodes().isNotEmpty() &&
        syncsEnded(context)
}

/** Every sync the app has queued has ended. */
fun syncsEnded(context: Context) = WorkManager.getInstance(context).getWorkInfosForUniqueWork("diary-preview-sync").get().all { it.state.isFinished }

/** ⋮ → Settings → Data access, with the section [id] opened. */
fun ComposeTestRule.openDataAccess(id: String) {
    waitUntil(30_000) { onAllNodesWithTag("day-timeline").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("day-menu").performClick()
    onNodeWithTag("menu-settings").performClick()
    for (tag in listOf("settings-access", "access-$id")) {
        waitUntil(30_000) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(tag).performScrollTo().performClick()
    }
}

/**
 * The timeline card described by [text], scrolled to the viewport's middle; only cards near the viewport are composed, so
 * the timeline is scrolled through. performScrollTo never ends on a pill at the day's start: its touch slot reaches above the content.
 */
fun ComposeTestRule.onTimeline(text: String): SemanticsNodeInteraction {
    val card = hasContentDescription(text, substring = true)
    waitUntil(30_000) {
        onAllNodes(card).fetchSemanticsNodes().isNotEmpty() || onAllNodesWithTag("timeline-scroll").fetchSemanticsNodes().firstOrNull()?.let { node ->
            val range = node.config[SemanticsProperties.VerticalScrollAxisRange]
            onNodeWithTag("timeline-scroll").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, if (range.value() >= range.maxValue()) -range.maxValue() else 500f) }
            false
        } ?: false
    }
    val found = onAllNodes(card).onFirst().fetchSemanticsNode()
    val viewport = onNodeWithTag("timeline-scroll").fetchSemanticsNode().boundsInRoot.center.y
    onNodeWithTag("timeline-scroll").performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, found.positionInRoot.y + found.size.height / 2 - viewport) }
    return onAllNodes(card).onFirst()
}
