/*
 * Drives the account screens of MainActivity against the shared stub server, then checks the
 * result in the app's graph as well as on screen. The UI tests reach the account page through
 * openAccount, which makes sure the server is up and then goes menu, settings, account. link()
 * connects and chooses a new diary off the main thread, so a test can start already linked. Each
 * wait polls the semantics tree or the graph for up to 30 seconds, because the screens load their
 * state asynchronously.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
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

/** From MainActivity: connect the phone, start a new diary, pair, rename and disconnect a computer, re-check the link. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * Runs in the constructor before the compose rule below is created, since Kotlin initialises
     * members in declaration order.
     */
    init { hostStart() }

    // The v2 rule resumes effects on the main thread, so a screen's state loaded off it is written where compose sees it.
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, so the application's graph is read again at each use.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    /**
     * Passes once at least one node has the tag; after 30 seconds waitUntil throws and the test
     * fails.
     */
    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun click(tag: String) = compose.clickEnabled(tag)

    // The shared stub server lives in the test JVM that started it: it is looked for again just before use.
    private fun openAccount() {
        StubServer.ensure()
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
        // Checks that the choice reached the graph's link and was not only drawn on screen.
        compose.waitUntil(30_000) { graph.link.mode == "new" }
        waitFor("google-link")
    }

    // A dialog of platform width holding a text field never gets idle in Robolectric above 320dp wide
    // (robolectric/robolectric#8460); the rename dialog is one.
    @Test
    @Config(qualifiers = "w320dp-h891dp-xxhdpi")
    fun pairsRenamesAndDisconnectsAComputer() {
        link()
        // The stub creates a pairing request named Desk and returns its QR text, which the pair
        // screen takes as typed input.
        val qr = stub("/stub/pairing", JSONObject().put("name", "Desk")).getString("qr")
        openAccount()
        click("account-computers")
        click("pair-open")
        compose.onNodeWithTag("pair-text").performTextInput(qr)
        click("pair-check")
        click("pair-approve")
        waitForText("Desk")
        click("device-rename")
        compose.onNodeWithTag("device-rename-text").performTextReplacement("Office")
        click("device-rename-save")
        waitForText("Office")
        click("device-revoke")
        click("device-revoke-confirm")
        // devices() runs to completion on IO inside each poll; single() throws unless exactly one
        // computer is listed, so a second pairing would also fail here.
        compose.waitUntil(30_000) { runBlocking(Dispatchers.IO) { graph.link.devices() }.single().getBoolean("revoked") }
    }

    @Test
    fun rechecksALinkRecordThatCouldNotBeRead() {
        link()
        val record = File(graph.context.noBackupFilesDir, "preview-device-link")
        val sealed = record.readBytes()
        // Forty zero bytes replace the stored link record so that it cannot be read, while the
        // original bytes are kept in sealed.
        record.writeBytes(ByteArray(40))
        openAccount()
        waitFor("account-recheck")
        // The readable record goes back before the re-check is pressed, so the re-check finds a
        // valid link and its row should disappear.
        record.writeBytes(sealed)
        click("account-recheck")
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("account-recheck").fetchSemanticsNodes().isEmpty() }
        // A null hold reason means nothing holds the app back after the re-check.
        assertEquals(null, graph.hold.reason())
    }

    @Test
    fun aPairingPayloadOfAnotherShapeOrUnknownToTheServerIsRefused() {
        val id = "123e4567-e89b-42d3-a456-426614174000"
        // Version 1 is refused by parse itself with IllegalArgumentException, so this half needs
        // no link or server.
        assertThrows(IllegalArgumentException::class.java) {
            PairingPayload.parse("{\"type\":\"lifelog-pairing\",\"version\":1,\"requestId\":\"$id\",\"approvalCode\":\"${"a".repeat(64)}\"}")
        }
        // Linking first lets the version 2 payload reach the server, which does not know the
        // request id and answers with the fault code pairing_missing.
        link()
        val fault = assertThrows(HttpFault::class.java) {
            runBlocking { inspectDevice(graph, PairingPayload.parse("{\"type\":\"lifelog-pairing\",\"version\":2,\"requestId\":\"$id\",\"approvalCode\":\"${"b".repeat(64)}\"}")) }
        }
        assertEquals("pairing_missing", fault.code)
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * StubServer.ensure is repeated here because link() runs before openAccount in the tests that
     * call it.
     */
    private fun link() = runBlocking(Dispatchers.IO) { StubServer.ensure(); connectInBackground(graph); chooseNewThenEnqueue(graph) }
}
