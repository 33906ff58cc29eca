package app.ralrevel.preview

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** Jobs L1–L9 from MainActivity: connect the phone, start a new diary, pair, rename and disconnect a computer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    init { hostStart() }

    // Before the activity starts: the key store stand-in and the server.
    private val ready = run { hostStart(); StubServer.ensure() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Rows of a scrolling page are scrolled into view first; fixed controls are clicked where they are.
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    private fun openAccount() {
        waitFor("day-menu")
        click("day-menu")
        click("menu-settings")
        click("settings-account")
        waitFor("account-mode")
    }

    @Test
    fun connectsThePhoneAndStartsANewDiary() {
        openAccount()
        click("account-connect")
        click("account-new")
        compose.waitUntil(30_000) { graph.link.mode == "new" }
        waitFor("google-link")
    }

    @Test
    fun aPairingPayloadOfAnotherShapeOrUnknownToTheServerIsRefused() {
        val id = "123e4567-e89b-42d3-a456-426614174000"
        assertThrows(IllegalArgumentException::class.java) {
            PairingPayload.parse("{\"type\":\"lifelog-pairing\",\"version\":1,\"requestId\":\"$id\",\"approvalCode\":\"${"a".repeat(64)}\"}")
        }
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        val fault = assertThrows(HttpFault::class.java) {
            runBlocking { inspectDevice(graph, PairingPayload.parse("{\"type\":\"lifelog-pairing\",\"version\":2,\"requestId\":\"$id\",\"approvalCode\":\"${"b".repeat(64)}\"}")) }
        }
        assertEquals("pairing_missing", fault.code)
    }

    /** A stand-in command of stubs/server. */
    private fun stub(path: String, body: JSONObject): JSONObject {
        val c = URL("https://backend.notebook-sync.example$path").openConnection() as HttpsURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
    }
}
