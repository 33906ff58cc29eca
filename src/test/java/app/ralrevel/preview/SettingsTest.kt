/*
 * Drives the settings screen of MainActivity, reached from the day menu, and after each change
 * reads graph.settings back to check what was stored. openSettings waits for the menu, opens
 * settings and waits for the language row; save clicks the save button and treats its leaving the
 * tree as the end of saving. Tests cover the language, the rollover hour, an appearance colour
 * saved without the save button, a draft kept on leaving, the history of revisions written as sync
 * pages write them, and refusal of an out-of-range rollover. Only hostStart runs at construction.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From MainActivity: open settings, change and save, keep a draft, read the history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    init { hostStart() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = androidx.test.core.app.ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    /**
     * Returns the body JSON of the stored settings record, read on the IO dispatcher.
     */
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
        // The button disappearing marks the save as done; checking storage straight after the
        // click could read the old value.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("settings-save").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun languageIsChangedAndSaved() {
        openSettings()
        compose.onNodeWithTag("settings-language").performClick()
        compose.onNodeWithTag("settings-language-ru").performClick()
        save()
        assertEquals("ru", nullable(stored(), "language"))
        // Back is pressed twice to leave settings; the Russian text Сейчас then showing is the
        // sign that the saved language took effect on screen.
        compose.onNodeWithTag("settings-back").performClick()
        compose.onNodeWithTag("settings-back").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Сейчас").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun rolloverHourIsChangedAndSaved() {
        openSettings()
        compose.onNodeWithTag("settings-day").performClick()
        // The field is replaced, not appended to, so it holds exactly 5, and the stored rollover
        // is expected as the text "5".
        compose.onNodeWithTag("settings-text-rollover").performTextReplacement("5")
        save()
        assertEquals("5", nullable(stored(), "rollover"))
    }

    @Test
    fun hourLineColourIsSavedAtOnce() {
        openSettings()
        compose.onNodeWithTag("settings-appearance").performClick()
        compose.onNodeWithTag("appearance-hour-lines").performClick()
        // The swatch tag carries the RGB hex, and the stored colour is the ARGB long with full
        // alpha, 0xFF1E88E5; no save click is made, so storage is polled until appearance mentions
        // hourLines.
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
        // After leaving without saving, a draft must exist in settingsDrafts; reopening shows the
        // draft banner, and saving it stores the English language.
        assertTrue(runBlocking(Dispatchers.IO) { graph.settingsDrafts.exists() })
        openSettings()
        waitFor("settings-draft-banner")
        save()
        assertEquals("en", nullable(stored(), "language"))
    }

    @Test
    fun historyListsTheVersionsTheDiaryHolds() {
        // Two revisions written the way a sync page writes them.
        val apply = PageApply(graph.store, graph.registry)
        runBlocking(Dispatchers.IO) {
            val body = stored().put("type", "settings")
            graph.store.transaction {
                for (rev in 1L..2L) apply.state(JSONObject().put("id", SettingsStore.ID).put("rev", "$rev").put("deleted", false).put("hidden", false)
                    .put("at", JSONObject().put("c", "$rev").put("i", 0)).put("body", JSONObject().put("inline", body.put("rollover", 3 + rev))))
            }
        }
        openSettings()
        compose.onNodeWithTag("settings-history").performScrollTo().performClick()
        // History rows carry Russian labels with the version number; after clicking version 2 the
        // screen must show "rollover":5 within the JSON text.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Настройки · версия 1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Настройки · версия 2").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("\"rollover\":5", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun rolloverOutsideTheDayIsRefused() {
        openSettings()
        compose.onNodeWithTag("settings-day").performClick()
        // 13 is outside the allowed range, so the save must show the Russian "not saved" message
        // and the stored rollover must stay at "6".
        compose.onNodeWithTag("settings-text-rollover").performTextReplacement("13")
        compose.onNodeWithTag("settings-save").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Не сохранено", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("6", nullable(stored(), "rollover"))
    }
}
