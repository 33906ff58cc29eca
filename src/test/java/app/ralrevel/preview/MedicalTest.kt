/*
 * Seeds two revisions of one medical document straight into the store. It then drives MainActivity
 * from the settings hub to open the document, page through its parts, open its details and show
 * the first revision. Seeding runs while the test instance is being built, after hostStart and
 * before the compose rule launches the activity, so the archive already holds the document when
 * the screen loads.
 */
package app.ralrevel.preview

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** From MainActivity: the medical archive, a document's parts, details and revisions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MedicalTest {
    // Two revisions of one document, as a sync page would leave them; its original spans two parts.
    private val id = UUID.randomUUID().toString()

    /**
     * Declared after id and before seeded, so the host is started before the store is written.
     */
    init {
        hostStart()
    }

    /**
     * Both revisions go through PageApply.state in one store transaction, rev 1 then rev 2, titled
     * "Blood test 1" and "Blood test 2". The 10 000-character json field is the long original.
     */
    private val seeded = run {
        val graph = ApplicationProvider.getApplicationContext<PreviewApplication>().graph
        val apply = PageApply(graph.store, graph.registry)
        runBlocking(Dispatchers.IO) {
            graph.store.transaction {
                for (rev in 1L..2L) apply.state(JSONObject().put("id", id).put("rev", "$rev").put("deleted", false).put("hidden", false)
                    .put("at", JSONObject().put("c", "$rev").put("i", 0)).put("body", JSONObject().put("inline", JSONObject()
                        .put("type", "medicalDocument").put("sourceKey", "k").put("category", "lab").put("categoryLabel", "Lab")
                        .put("title", "Blood test $rev").put("sourceId", "s").put("sourceName", "Clinic").put("sourcePackage", "p")
                        .put("fhirType", "Observation").put("json", "x".repeat(10_000)).put("receivedAt", "1700000000000").put("sourceDeleted", false))))
            }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 30 000 ms until a node with the tag exists.
     */
    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun documentIsOpenedPagedAndItsRevisionShown() {
        waitFor("day-menu")
        compose.onNodeWithTag("day-menu").performClick()
        compose.onNodeWithTag("menu-settings").performClick()
        waitFor("settings-health")
        compose.onNodeWithTag("settings-health").performClick()
        compose.onNodeWithTag("settings-health-medical").performClick()
        // The archive row is matched by the document id, and the random UUID makes that id unique
        // to this run.
        compose.clickUntil(hasText(id, substring = true), hasTestTag("medical-close"))
        // The pager label must read "Часть 1/2" on open, and pressing "Далее" must move it to
        // "Часть 2/2".
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Часть 1/2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Далее").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Часть 2/2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("medical-details").performClick()
        // The details list the revisions. Tapping "Версия 1" opens the older revision over the
        // document, and the wait detects this as a second node tagged medical-close.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Версия 1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Версия 1").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("medical-close").fetchSemanticsNodes().size == 2 }
    }
}
