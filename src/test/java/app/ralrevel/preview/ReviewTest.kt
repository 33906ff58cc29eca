package app.ralrevel.preview

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** Jobs F1–F3, F5 and F8 from MainActivity: the day review opened from the stories tab. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReviewTest {
    init {
        hostStart()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    @Before
    fun keyStore() = hostStart()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    // Rows of a scrolling page are scrolled into view first; fixed controls are clicked where they are.
    private fun click(tag: String) { waitFor(tag); compose.onNodeWithTag(tag).also { runCatching { it.performScrollTo() } }.performClick() }

    private fun openReview() {
        click("tab-3")
        val label = hasText("Итог дня") or hasText("Day review")
        compose.waitUntil(30_000) { compose.onAllNodes(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(label)[0].performScrollTo().performClick()
        waitFor("review-screen")
    }

    private fun stored(day: LocalDate) = runBlocking(Dispatchers.IO) { graph.reviews.load(day.toString()) }

    @Test
    fun writesAMoodAndSavesTheReview() {
        openReview()
        waitFor("review-day-summary")
        click("mood-GOOD")
        waitFor("review-draft")
        compose.onNodeWithTag("review-draft").performTextInput("A calm day with a long walk")
        click("review-save")
        waitFor("saved-review-text")
        val body = stored(LocalDate.now()).body
        assertEquals("GOOD", body.getString("mood"))
        assertEquals("A calm day with a long walk", body.getString("draft"))
    }

    @Test
    fun editsASavedReview() {
        openReview()
        waitFor("review-draft")
        compose.onNodeWithTag("review-draft").performTextInput("First words")
        click("review-save")
        click("review-edit")
        waitFor("review-draft")
        compose.onNodeWithTag("review-draft").performTextReplacement("Second thoughts")
        click("review-save")
        compose.waitUntil(30_000) { stored(LocalDate.now()).body.nullable("draft") == "Second thoughts" }
    }

    @Test
    fun anEmptyReviewIsNotSaved() {
        openReview()
        waitFor("review-save")
        compose.onNodeWithTag("review-save").assertIsNotEnabled()
        val day = LocalDate.now().toString()
        val empty = runBlocking(Dispatchers.IO) { graph.reviews.load(day).also { graph.reviews.save(it, it.body) }; graph.reviews.load(day) }
        assertEquals(0L, empty.rev)
        assertEquals(0L, empty.generation)
    }
}
