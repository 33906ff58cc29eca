/*
 * Opens diagnostics from the day screen's menu and answers each document picker with a file in the
 * activity's cache directory, so a save is confirmed by that file gaining bytes. One test builds
 * the stored state of a synced photo whose file is absent, then expects the diary check to count
 * it as missing. openDiagnostics() must run first, since save() and checkTheDiary() act on the
 * page it opens.
 */
package app.ralrevel.preview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From MainActivity: diagnostics, both files saved, the diary check; a check that finds a fault. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagnosticsTest {
    /**
     * Runs before the compose rule is created.
     */
    init {
        hostStart()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the document picker the button opened with [file]. */
    private fun save(button: String, file: File) {
        // The button may lie below the fold, so it is scrolled to first.
        compose.onNodeWithTag(button).performScrollTo().performClick()
        // Lets the picker launch from the click reach the shadow activity before it is read.
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        // Takes the intent the button started; the result is fed back with RESULT_OK and the
        // file's Uri, as if the user had picked that file.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The write happens after the result arrives, so the test waits for the file to be
        // non-empty.
        compose.waitUntil(30_000) { file.length() > 0 }
    }

    /** From the day screen's menu through the settings hub to diagnostics. */
    private fun openDiagnostics() {
        waitFor("day-menu")
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-diagnostics")
        compose.onNodeWithTag("settings-diagnostics").performScrollTo().performClick()
        waitFor("diagnostics-page")
    }

    private fun checkTheDiary() {
        compose.onNodeWithTag("diagnostics-check").performScrollTo().performClick()
        waitFor("diagnostics-check-report")
    }

    @Test
    fun diagnosticsSaveBothFilesAndCheckTheDiary() {
        openDiagnostics()
        val dir = compose.activity.cacheDir
        save("diagnostics-sources", File(dir, "diagnostics.json"))
        save("diagnostics-errors", File(dir, "errors.json"))
        checkTheDiary()
    }

    @Test
    fun checkFindsAMissingPhoto() {
        // A photo as sync leaves it once fetched and verified, with its file since gone from the phone.
        val graph = (compose.activity.application as PreviewApplication).graph
        val id = java.util.UUID.randomUUID().toString()
        runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            graph.store.transaction {
                // The storage key is the entry's own id, and no file is written under it, which is
                // what the check reports.
                PageApply(graph.store, graph.registry).state(JSONObject().put("id", id).put("rev", "1").put("deleted", false).put("hidden", false)
                    .put("body", JSONObject().put("inline", JSONObject().put("type", "file").put("sha", "00").put("bytes", "3")
                        .put("mediaType", "image/jpeg").put("storageKey", id))))
                // The 3 bound here matches the body's bytes value.
                graph.store.exec("INSERT OR REPLACE INTO file_progress VALUES(?,?,1)", uuid(id), 3L)
            }
        }
        openDiagnostics()
        checkTheDiary()
        // The report counts the one missing photo.
        compose.onNodeWithText("missing: 1,", substring = true).assertExists()
    }
}
