package app.ralrevel.preview

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs J1, J2, J4, J7, J8 from MainActivity: data access, usage access, calendar plans; Health Connect missing on the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourceTest {
    init {
        hostStart()
        // Robolectric starts no manifest providers, so WorkManager gets its default configuration here.
        runCatching { androidx.work.WorkManager.initialize(androidx.test.core.app.ApplicationProvider.getApplicationContext(), androidx.work.Configuration.Builder().build()) }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun standIns() {
        Robolectric.setupContentProvider(stub.calendar.CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)
    }

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun openDataAccess() {
        waitFor("day-menu")
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-access")
        compose.onNodeWithTag("settings-access").performClick()
        waitFor("sources-page")
    }

    @Test
    fun usageAccessOpensTheSystemPage() {
        openDataAccess()
        compose.onNodeWithTag("access-phone").performClick()
        compose.onNodeWithTag("access-usage-grant").performScrollTo().performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun withoutHealthConnectTheStorePageOpens() {
        openDataAccess()
        compose.onNodeWithTag("access-health").performClick()
        compose.onNodeWithTag("access-health-grant").performScrollTo().performClick()
        val started = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("com.google.android.apps.healthdata", started.data?.getQueryParameter("id"))
    }

    @Test
    fun chosenCalendarsPlansReachTheDay() {
        openDataAccess()
        compose.onNodeWithTag("access-calendars").performClick()
        compose.onNodeWithTag("access-calendar-grant").performScrollTo().performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Personal · me@example.org").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Personal · me@example.org").performScrollTo().performClick()
        val graph = (compose.activity.application as PreviewApplication).graph
        compose.waitUntil(30_000) { runBlocking { graph.day(LocalDate.now()) }.entries.any { it.title == "Dentist" } }
    }
}
