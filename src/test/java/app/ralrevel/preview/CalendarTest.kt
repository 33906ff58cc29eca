package app.ralrevel.preview

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.calendar.CalendarProviderStandIn

/** From MainActivity: calendar access, the calendar chosen, the plans of the day on screen. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarTest {
    private val app = ApplicationProvider.getApplicationContext<PreviewApplication>()

    // The phone's calendar: the stand-in's "Personal" calendar with a dentist's appointment at 09:00 every day.
    init { hostStart(); Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun allowsTheCalendarAndChoosesItsPlansForTheDay() {
        compose.openDataAccess("calendars")
        compose.onNodeWithTag("access-calendar-grant").performScrollTo().performClick()
        // The system asks and the user allows reading the calendar.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // The permission is granted on the application before the result is delivered, so a check
        // made in the callback already finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // runOnIdle delivers the permission result on the main thread once compose is idle.
        compose.runOnIdle {
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The calendar is chosen from the list, and its plans come to the day.
        val personal = "Personal · me@example.org"
        // runCatching turns fetchSemanticsNode's missing-node error into a failed result, so the
        // wait keeps polling until the calendar row shows.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText(personal).fetchSemanticsNode() }.isSuccess }
        compose.onNodeWithText(personal).performScrollTo().performClick()
        // Going back twice, from sources and then from settings, returns to the day timeline.
        compose.onNodeWithTag("sources-back").performClick()
        compose.onNodeWithTag("settings-back").performClick()
        compose.onTimeline("Dentist")
    }

    @Test
    fun theDayOnScreenReadsItsPlansByItself() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Selects the calendar with id "1" directly in the collector, without the settings
        // screens, so the day screen has to load its plans by itself.
        runBlocking(Dispatchers.IO) { app.graph.calendars.collector().select("1", true) }
        compose.onTimeline("Choir rehearsal")
    }
}
