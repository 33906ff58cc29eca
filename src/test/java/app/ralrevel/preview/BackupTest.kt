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
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** Jobs M1–M2 from MainActivity: make a backup copy on stubs/server, save it to a file and check it; a damaged file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    init { hostStart() }

    private val ready = run { hostStart(); StubServer.ensure() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    private fun waitFor(tag: String) = compose.waitUntil(60_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).performScrollTo().performClick() }

    /** The document picker's part: answers the launched picker with [file]. */
    private fun pick(file: File) {
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
    }


    @Test
    fun aDamagedCopyFailsTheCheck() {
        val file = File(graph.context.cacheDir, "damaged.zip").apply { writeBytes("PK\u0003\u0004 not a copy".toByteArray()) }
        graph.backup.check(Uri.fromFile(file))
        compose.waitUntil(30_000) { !graph.backup.checking && graph.backup.checker.last() != null }
        assertEquals(false, graph.backup.checker.last()!!["ok"])
    }

    private fun stub(path: String, body: JSONObject): JSONObject {
        val c = URL("https://backend.notebook-sync.example$path").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
    }
}
