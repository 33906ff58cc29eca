package app.ralrevel.preview

import android.app.Activity
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.assertContentDescriptionContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper.shadowMainLooper

/** From MainActivity: usage access, the phone sessions on the day, a session's app totals, the device's day by hour and app, the computer's lane. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UsageTest {
    private val app = ApplicationProvider.getApplicationContext<PreviewApplication>()
    private val graph get() = app.graph

    // The phone's clock reads midday: a day's first minutes can't hold two apps of the three minutes each that the app
    // needs (appThresholdSeconds) before it shows a phone session.
    private val zone = middayZone()

    @After
    fun zoneBack() = TimeZone.setDefault(zone)

    // Usage access is off on a new phone.
    init { hostStart(); StubServer.ensure(); usageAccess(AppOpsManager.MODE_IGNORED) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String, scroll: Boolean = true) {
        waitFor(tag)
        compose.onNodeWithTag(tag).apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Usage access as the system's settings screen leaves it. */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    /** The system's usage history: [pkg] in front from [start] for [minutes]. */
    private fun used(pkg: String, start: Instant, minutes: Long) = shadowOf(app.getSystemService(UsageStatsManager::class.java)).run {
        addEvent(pkg, start.toEpochMilli(), UsageEvents.Event.ACTIVITY_RESUMED)
        addEvent(pkg, start.plus(minutes, ChronoUnit.MINUTES).toEpochMilli(), UsageEvents.Event.ACTIVITY_PAUSED)
    }

    /** Waits for [done] while the phone's clock runs (Robolectric's main looper keeps its clock still until told). */
    private fun whileTimeRuns(done: () -> Boolean) = compose.waitUntil(30_000) { shadowMainLooper().idleFor(Duration.ofMillis(200)); done() }

    private fun phoneSessions() = runBlocking(Dispatchers.IO) {
        graph.day(DayWindows(graph.store).current(Instant.now())).entries.filter { it.layout == TimelineKind.PHONE }
    }

    /** The phone joins a new account, after a linked computer pushed twenty minutes in its editor from [start]; the app queues its sync. */
    private fun computerSession(start: Instant) {
        val day = runBlocking(Dispatchers.IO) { DayWindows(graph.store).current(Instant.now()) }
        runBlocking { connectInBackground(graph) }
        val at = { i: Instant -> JSONObject().put("s", i.epochSecond.toString()).put("n", 0) }
        stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray().put(JSONObject().put("type", "session")
            .put("device", UUID.randomUUID().toString()).put("platform", "windows").put("localVersion", "1").put("start", at(start))
            .put("end", at(start.plus(30, ChronoUnit.MINUTES))).put("activeMs", "1200000").put("remainderNanos", 0).put("day", day.toString())
            .put("zone", ZoneId.systemDefault().id).put("rule", 1).put("closed", true).put("state", "ACTIVE")
            .put("apps", JSONArray().put(JSONObject().put("app", "code.exe").put("label", "Code").put("activeMs", "1200000").put("remainderNanos", 0))))))
        runBlocking { chooseNewThenEnqueue(graph) }
    }

    @Test
    fun enablesUsageAccessAndShowsThePhoneSessionWithItsApps() {
        val start = recent(graph, 15)
        used("org.example.maps", start, 5)
        used("org.example.reader", start.plus(6, ChronoUnit.MINUTES), 4)
        compose.openDataAccess("phone")
        compose.clickEnabled("access-usage-grant")
        // The user turns usage access on in the system's settings and comes back.
        val settings = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.action)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        compose.runOnIdle { shadowOf(compose.activity).receiveResult(settings.intent, Activity.RESULT_OK, null) }
        whileTimeRuns { phoneSessions().isNotEmpty() }
        tap("sources-back", false)
        tap("settings-back", false)
        // The session is on the timeline with its apps; its details list each app's total.
        compose.onTimeline("Phone")
            .assertContentDescriptionContains("org.example.maps").assertContentDescriptionContains("org.example.reader").performClick()
        waitFor("entry-detail")
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("detail-app").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun withoutUsageAccessTheAppSaysSoAndShowsNoSessions() {
        used("org.example.maps", recent(graph, 15), 5)
        compose.openDataAccess("phone")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("App usage: permission required", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(emptyList<DayEntry>(), phoneSessions())
    }

    @Test
    fun theComputersSessionComesBySyncToItsLane() {
        computerSession(recent(graph, 60))
        // The phone's sync pulls it, as WorkManager runs PreviewSyncWorker once a network is there.
        compose.onTimeline("Computer").assertContentDescriptionContains("Code")
        compose.onNodeWithText("Computer · 1").assertExists()
    }

    @Test
    fun theLaneHeadsOpenTheDevicesDayByHourAndApp() {
        val start = recent(graph, 30)
        used("org.example.maps", start, 5)
        used("org.example.reader", start.plus(6, ChronoUnit.MINUTES), 4)
        usageAccess(AppOpsManager.MODE_ALLOWED)
        computerSession(start)
        tap("day-menu", false)
        tap("menu-refresh", false)
        whileTimeRuns { listOf("Phone · 1", "Computer · 1").all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        tap("lane-phone", false)
        // Hourly bars over the day window, then each app with its time; a tapped app lists its session.
        val busyHour = hasContentDescription(" min", substring = true) and hasAnyAncestor(hasTestTag("device-hours"))
        compose.waitUntil(30_000) { compose.onAllNodes(busyHour).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inSheet("org.example.reader") and inSheet("4 min")).assertExists()
        compose.onNode(inSheet("org.example.maps") and inSheet("5 min")).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(inSheet(" · 5 min", true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Close").performClick()
        tap("lane-computer", false)
        compose.waitUntil(30_000) { compose.onAllNodes(inSheet("Code") and inSheet("20 min")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun inSheet(text: String, substring: Boolean = false) = hasText(text, substring) and hasAnyAncestor(hasTestTag("device-day-sheet"))
}
