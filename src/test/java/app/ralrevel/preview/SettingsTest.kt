package app.ralrevel.preview

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs I1–I8 from MainActivity: open settings, change and save, keep a draft, read the history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    init {
        hostStart()
        // Robolectric starts no manifest providers, so WorkManager gets its default configuration here.
        runCatching { androidx.work.WorkManager.initialize(androidx.test.core.app.ApplicationProvider.getApplicationContext(), androidx.work.Configuration.Builder().build()) }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = androidx.test.core.app.ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    private fun stored() = runBlocking(Dispatchers.IO) { graph.settings.load().body }

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        waitFor("day-menu")
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-language")
    }

    private fun save() {
        compose.onNodeWithTag("settings-save").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("settings-save").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun languageIsChangedAndSaved() {
        openSettings()
        compose.onNodeWithTag("settings-language").performClick()
        compose.onNodeWithTag("settings-language-en").performClick()
        save()
        assertEquals("en", nullable(stored(), "language"))
    }

    @Test
    fun rolloverHourIsChangedAndSaved() {
        openSettings()
        compose.onNodeWithTag("settings-day").performClick()
        compose.onNodeWithTag("settings-text-rollover").performTextReplacement("5")
        save()
        assertEquals("5", nullable(stored(), "rollover"))
    }

    @Test
    fun hourLineColourIsSavedAtOnce() {
        openSettings()
        compose.onNodeWithTag("settings-appearance").performClick()
        compose.onNodeWithTag("appearance-hour-lines").performClick()
        compose.onNodeWithTag("swatch-1E88E5").performClick()
        compose.waitUntil(30_000) { stored().optString("appearance").contains("hourLines") }
        assertEquals(0xFF1E88E5, PreviewPreferences(stored()).appearance.getJSONObject("hourLines").getLong("color"))
    }

    @Test
    fun leavingKeepsTheDraftAndReopeningBringsItBack() {
        openSettings()
        compose.onNodeWithTag("settings-language").performClick()
        compose.onNodeWithTag("settings-language-en").performClick()
        compose.onNodeWithTag("settings-back").performClick()
        compose.onNodeWithTag("settings-back").performClick()
        compose.waitForIdle()
        assertTrue(runBlocking(Dispatchers.IO) { graph.settingsDrafts.exists() })
        openSettings()
        waitFor("settings-draft-banner")
        save()
        assertEquals("en", nullable(stored(), "language"))
    }

    @Test
    fun historyListsTheSavedVersions() {
        openSettings()
        compose.onNodeWithTag("settings-day").performClick()
        compose.onNodeWithTag("settings-text-rollover").performTextReplacement("4")
        save()
        compose.onNodeWithTag("settings-back").performClick()
        compose.onNodeWithTag("settings-history").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("версия", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun rolloverOutsideTheDayIsRefused() {
        openSettings()
        compose.onNodeWithTag("settings-day").performClick()
        compose.onNodeWithTag("settings-text-rollover").performTextReplacement("13")
        compose.onNodeWithTag("settings-save").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Не сохранено", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("6", nullable(stored(), "rollover"))
    }
}
