package app.ralrevel.preview

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** Jobs N1–N4 from MainActivity: open account deletion, acknowledge, delete and confirm; a refused deletion. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeletionTest {
    init { hostStart() }

    private val ready = run { hostStart(); StubServer.ensure() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Rows of a scrolling page are scrolled into view first; fixed controls are clicked where they are.
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    private fun connectedAccountScreen() {
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        waitFor("day-menu")
        click("day-menu")
        click("menu-settings")
        click("settings-account")
    }

    @Test
    fun deletesTheAccountUntilTheServerCompletesIt() {
        connectedAccountScreen()
        click("deletion-open")
        click("deletion-ack")
        click("deletion-continue")
        click("deletion-confirm")
        compose.waitUntil(60_000) { graph.deletion.record()?.phase in DeletionPhase.DELETED }
        waitFor("deletion-status")
    }

    @Test
    fun aDeletionTheServerRefusesLeavesTheAccount() {
        connectedAccountScreen()
        val installation = graph.link.identity!!.getString("installationId")
        stub("/stub/revoke", JSONObject().put("installationId", installation).put("reason", "other"))
        click("deletion-open")
        click("deletion-ack")
        click("deletion-continue")
        click("deletion-confirm")
        compose.waitUntil(60_000) { graph.deletion.running == null && graph.deletion.outcome.value != null }
        assertTrue(graph.deletion.record()?.phase !in DeletionPhase.DELETED)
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
