package app.ralrevel.preview

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.credentials.GoogleSignInStandIn

/** From MainActivity: delete the account on stubs/server or cancel a held deletion, link Google and return the account to a new phone and hide its receipt; a refused deletion. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeletionTest {
    init { hostStart(); StubServer.ensure() }

    // The phone's clock reads midday, well inside the day (TestHost.middayZone).
    private val zone = middayZone()

    @After
    fun zoneBack() = TimeZone.setDefault(zone)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<PreviewApplication>()
    private val graph get() = app.graph
    private val googleAccount = UUID.randomUUID().toString().also { GoogleSignInStandIn.install(ApplicationProvider.getApplicationContext(), it) }

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun click(tag: String) = compose.clickEnabled(tag)

    private fun openAccount(connect: Boolean = true) {
        click("day-menu")
        click("menu-settings")
        click("settings-account")
        waitFor("account-mode")
        if (!connect) return
        click("account-connect")
        click("account-new")
        // The new diary's first sync ends before the steps go on: its writer and snapshot change the dataset scope a Google link binds, and a sync reaching the server after a revoke marks the phone revoked.
        compose.waitUntil(60_000) {
            compose.onAllNodesWithTag("account-mode").fetchSemanticsNodes().isNotEmpty() && runBlocking(Dispatchers.IO) { graph.replicaHydrated } &&
                syncsEnded(app)
        }
    }

    private fun delete(beforeConfirm: () -> Unit = {}) {
        click("deletion-open")
        click("deletion-ack")
        click("deletion-continue")
        waitFor("deletion-confirm")
        beforeConfirm()
        click("deletion-confirm")
    }

    @Test
    fun deletesTheAccountUntilTheServerCompletesIt() {
        openAccount()
        delete()
        compose.waitUntil(30_000) { graph.deletion.record()?.phase == DeletionPhase.COMPLETED }
        waitFor("deletion-local-mode")
    }

    @Test
    fun savesACopyBeforeDeleting() {
        openAccount()
        click("deletion-open")
        click("deletion-save-copy")
        waitFor("backup-screen")
    }

    private fun deleteRefused() {
        // The revoke waits for the screen's count of computers: a count (or sync) reaching the server after it marks the phone revoked, and the deletion then refuses before it starts.
        delete { compose.waitUntil(30_000) { compose.onAllNodes(hasText("Connected computers: ", substring = true) and !hasText("computers: —", substring = true)).fetchSemanticsNodes().isNotEmpty() }; stub("/stub/revoke", JSONObject().put("installationId", graph.link.identity!!.getString("installationId")).put("reason", "other")) }
        compose.waitUntil(30_000) { graph.deletion.running == null && graph.deletion.record()?.note != null }
    }

    @Test
    fun aDeletionTheServerRefusesLeavesTheAccount() {
        openAccount()
        deleteRefused()
        waitFor("deletion-note")
        assertTrue(graph.deletion.record()!!.phase !in DeletionPhase.DELETED)
    }

    @Test
    fun linksTheGoogleIdentity() {
        openAccount()
        click("google-link")
        waitFor("google-linked")
    }

    @Test
    fun cancelsAHeldDeletion() {
        openAccount()
        deleteRefused()
        click("deletion-cancel")
        compose.waitUntil(30_000) { graph.deletion.record()?.phase == DeletionPhase.CANCELLED }
        waitFor("deletion-last")
    }

    /** Links Google on an old phone holding one entry, returns its account here, and starts the app again. */
    private fun returnToThisPhone(): PreviewGraph {
        // The returned diary takes the account's settings from stubs/server, whose zone is UTC: the note is on that zone's current day.
        val day = Instant.now().atZone(java.time.ZoneOffset.UTC).minusHours(6).toLocalDate()
        val old = PreviewGraph(object : android.content.ContextWrapper(app) {
            override fun getNoBackupFilesDir() = File(app.noBackupFilesDir, "old").apply { mkdirs() }
        }, "old.db", "old-files")
        runBlocking { connectInBackground(old); old.link.choose("new") }
        val at = Instant.now().epochSecond
        stub("/stub/seed", JSONObject().put("userId", old.link.owner).put("entries", JSONArray().put(JSONObject().put("body", JSONObject()
            .put("type", "note").put("day", day.toString()).put("at", JSONObject().put("s", "$at").put("n", 0))
            .put("zone", java.time.ZoneId.systemDefault().id).put("title", "Returned").put("text", "").put("photos", JSONArray())))))
        old.returns.link(old.link.owner!!, old.link.identity!!.getString("installationId"), "123456789012-stubsignin.apps.googleusercontent.com",
            AndroidGoogleCredentials(compose.activity))
        compose.waitUntil(30_000) { old.returns.outcome.value != null && !old.returns.busy }
        assertEquals("linked", old.returns.outcome.value)
        openAccount(connect = false)
        click("return-open")
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("return-start") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("return-start")
        compose.waitUntil(60_000) { graph.returns.outcome.value != null && !graph.returns.busy }
        assertEquals("restart_required", graph.returns.outcome.value)
        restartApp(compose.activityRule.scenario) // a new process opens the returned diary and activates it
        compose.waitUntil(30_000) { graph.returns.outcome.value == "active" }
        return old
    }

    @Test
    fun returnsTheAccountToANewPhoneAndShowsItsDiary() {
        val old = returnToThisPhone()
        click("day-menu")
        click("menu-refresh")
        compose.onTimeline("Returned")
        assertEquals(old.link.owner, graph.link.owner)
    }
}
