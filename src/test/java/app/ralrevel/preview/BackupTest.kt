package app.ralrevel.preview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** Jobs M1–M2 from MainActivity: make a backup copy on stubs/server, save it to a file and check it; a damaged file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the app reaches stubs/server through the JDK's TLS, whose EC groups Robolectric's Conscrypt refuses
class BackupTest {
    init { hostStart() }

    private val ready = run { hostStart(); StubServer.ensure() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    private fun waitFor(tag: String) = compose.waitUntil(60_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Rows of a scrolling page are scrolled into view first; fixed controls are clicked where they are.
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    private fun openSettings(row: String) { waitFor("day-menu"); click("day-menu"); click("menu-settings"); click("settings-$row") }

    /** The document picker's part: answers the launched picker with [file]. */
    private fun pick(file: File) {
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }

    @Test
    fun makesSavesAndChecksABackupCopy() {
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        stub("/stub/seed", JSONObject().put("userId", graph.link.owner).put("entries", JSONArray().put(note("Copied"))))
        openSettings("backup")
        click("backup-start")
        click("backup-save")
        val file = File(graph.context.cacheDir, "copy.zip").apply { writeBytes(ByteArray(0)) }
        pick(file)
        compose.waitUntil(60_000) { graph.backup.engine.job() == null && graph.backup.engine.last() != null }
        click("backup-check")
        pick(file)
        waitFor("backup-check-result")
        assertEquals(true, graph.backup.checker.last()!!["ok"])
    }

    @Test
    fun aDamagedCopyFailsTheCheck() {
        val file = File(graph.context.cacheDir, "damaged.zip").apply { writeBytes("PK\u0003\u0004 not a copy".toByteArray()) }
        graph.backup.check(Uri.fromFile(file))
        compose.waitUntil(30_000) { !graph.backup.checking && graph.backup.checker.last() != null }
        assertEquals(false, graph.backup.checker.last()!!["ok"])
    }

    private fun note(title: String): JSONObject = JSONObject().put("body", JSONObject().put("type", "note").put("day", "2026-03-14")
        .put("at", JSONObject().put("s", "1773489600").put("n", 0)).put("zone", "UTC").put("title", title).put("text", "")
        .put("photos", JSONArray()))

    private fun stub(path: String, body: JSONObject): JSONObject {
        val c = URL("https://backend.notebook-sync.example$path").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
    }
}
