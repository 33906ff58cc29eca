package app.ralrevel.preview

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.healthconnect.HealthConnectStandIn

/** From MainActivity: Health Connect access, its sources and collection, the day's refresh and sleep records, over stubs/healthconnect. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HealthTest {
    private val graph = run {
        hostStart()
        ApplicationProvider.getApplicationContext<PreviewApplication>().graph.also { g ->
            // The stand-in's records land after the start of the day on screen.
            val now = Instant.now()
            HealthConnectStandIn.install(runBlocking(Dispatchers.IO) { DayWindows(g.store).let { it.window(it.current(now), now) }.start })
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val fit = "health-source-com.google.android.apps.fitness"

    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [node] once it is enabled: the access buttons wait while a collection runs. */
    private fun click(node: SemanticsMatcher) {
        compose.waitUntil(30_000) { compose.onAllNodes(node).fetchSemanticsNodes().any { SemanticsProperties.Disabled !in it.config } }
        compose.onNode(node).performScrollTo().performClick()
    }

    private fun click(tag: String) = click(hasTestTag(tag))

    private fun count(sql: String) = runBlocking(Dispatchers.IO) { graph.store.scalar(sql) }

    /** ⋮ → Settings → Health → Data access, with the health section open. */
    private fun openDataAccess() {
        waitFor("day-timeline")
        compose.onNodeWithTag("day-menu").performClick()
        waitFor("menu-settings")
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-health")
        compose.onNodeWithTag("settings-health").performClick()
        waitFor("settings-health-access")
        compose.onNodeWithTag("settings-health-access").performClick()
        waitFor("access-health")
        compose.onNodeWithTag("access-health").performClick()
    }

    /**
     * The user allows [permissions] in Health Connect, which grants them to the app: the package manager's grant is
     * what the Health Connect client reads, the context's what the permission request checks first.
     */
    private fun grant(permissions: Array<String>) = compose.activity.let { activity ->
        permissions.forEach { activity.packageManager.grantRuntimePermission(activity.packageName, it, Process.myUserHandle()) }
        shadowOf(activity.application).grantPermissions(*permissions)
    }

    /** The app asks for health access and the user answers in Health Connect's screen. */
    private fun answerHealthConnect(allow: Boolean) {
        click("access-health-grant")
        val activity = compose.activity
        compose.waitUntil(10_000) { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        if (allow) grant(request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        @Suppress("DEPRECATION")
        compose.runOnUiThread { activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results) }
    }

    private fun closeDataAccess() {
        compose.onNodeWithTag("sources-back").performClick()
        compose.onNodeWithTag("settings-back").performClick()
        compose.onNodeWithTag("settings-back").performClick()
    }

    @Test
    fun grantsAccessRefreshesAndShowsTheDay() {
        openDataAccess()
        answerHealthConnect(true)
        waitText("Access to health data is allowed.")
        click("access-refresh")
        waitFor(fit)
        closeDataAccess()
        compose.onTimeline("Afternoon nap")
        compose.onTimeline("Park run").performClick()
        waitFor("entry-detail")
        // The workout's steps and heart rate, read from the same source.
        waitText("2400")
        waitText(" bpm", substring = true)
    }

    @Test
    fun keepsAccessWhenALaterRequestIsDismissed() {
        openDataAccess()
        answerHealthConnect(true)
        waitText("Access to health data is allowed.")
        // Asked again, the user closes Health Connect's screen: the answer grants nothing, and what was granted stays.
        answerHealthConnect(false)
        compose.waitForIdle()
        compose.onNode(hasText("Access to health data is allowed.")).assertExists()
    }

    @Test
    fun switchesAHealthSourceOffAndOn() {
        val switch = hasTestTag(fit) and hasAnyAncestor(hasTestTag("sources-page"))
        openDataAccess()
        answerHealthConnect(true)
        waitFor(fit)
        click(switch)
        compose.waitUntil(30_000) { runCatching { compose.onNode(switch).assertIsOff() }.isSuccess }
        assertTrue(runBlocking(Dispatchers.IO) { graph.settings.load() }.body.getString("sourceRaw").contains("\"com.google.android.apps.fitness\":false"))
        click(switch)
        compose.waitUntil(30_000) { runCatching { compose.onNode(switch).assertIsOn() }.isSuccess }
    }

    @Test
    fun retriesFailedSources() {
        openDataAccess()
        answerHealthConnect(true)
        waitFor(fit)
        // The server retired the collected measurements; Retry hands them back to the outbox.
        runBlocking(Dispatchers.IO) { graph.store.exec("UPDATE collector_item SET status='retired'") }
        click(hasText("Retry"))
        compose.waitUntil(30_000) { count("SELECT count(*) FROM collector_item WHERE status='retired'") == 0L }
    }

    @Test
    fun showsTheRationaleHealthConnectOpens() {
        val context = ApplicationProvider.getApplicationContext<PreviewApplication>()
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(context.packageName)
        val found = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
        ActivityScenario.launch<HealthRationaleActivity>(intent.setClassName(found.packageName, found.name)).onActivity {
            assertTrue((it.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.contains("Health Connect"))
        }
    }

    @Test
    fun collectsOnResume() {
        waitFor("day-timeline")
        // Access granted in Health Connect's own settings while the app is in the background.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        grant(arrayOf("android.permission.health.READ_SLEEP", "android.permission.health.READ_EXERCISE"))
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onTimeline("Park run")
        compose.onTimeline("Afternoon nap")
    }

    /** ⋮ → Refresh collects as the app's foreground does, with access granted while the app stays open. */
    private fun refresh() {
        compose.clickEnabled("day-menu")
        compose.clickEnabled("menu-refresh")
    }

    @Test
    fun opensASleepRecordFromSettings() {
        waitFor("day-timeline")
        grant(arrayOf("android.permission.health.READ_SLEEP"))
        refresh()
        compose.onTimeline("Afternoon nap")
        listOf("day-menu", "menu-settings", "settings-health", "settings-health-sleep").forEach { compose.clickEnabled(it) }
        waitText("On the feed of the selected day")
        click(hasText("Afternoon nap") and hasAnyAncestor(hasTestTag("sleep-records-page")))
        waitFor("entry-detail")
    }

    @Test
    fun refusedAccessCollectsNothing() {
        openDataAccess()
        answerHealthConnect(false)
        waitText("Access to health data is not allowed yet.")
        click("access-refresh")
        // The usage checkpoint moves once a pass has run (the health sources go first in a pass); without usage
        // access it stays, and ten seconds do.
        val usage = "SELECT watermark*31+coalesce(page,0) FROM collector_checkpoint WHERE name='usage'"
        val before = count(usage)
        val until = System.currentTimeMillis() + 10_000
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); count(usage) != before || System.currentTimeMillis() > until }
        assertEquals(0L, count("SELECT count(*) FROM collector_checkpoint WHERE name LIKE 'hc:%'"))
        compose.onNode(hasTestTag("health-sources-empty") and hasAnyAncestor(hasTestTag("sources-page"))).assertExists()
    }
}
