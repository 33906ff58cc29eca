package app.ralrevel.preview

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** Jobs B2–B5 and B11 from MainActivity: building a meal from past and typed foods, editing its foods. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MealTest {
    init { hostStart() }

    private val graph = run {
        hostStart()
        ApplicationProvider.getApplicationContext<PreviewApplication>().graph
    }

    // A meal two hours ago with one food, stored through the app's own store before the activity starts.
    private val pastMeal: ByteArray = run {
        val zone = ZoneId.systemDefault()
        val at = Instant.now().minus(2, ChronoUnit.HOURS)
        val food = AuthorFoodValue("Buckwheat", 200.0, null, null, 220.0, 8.0, 2.0, 44.0, inputSource = "manual")
        val meal = AuthorNutrition.items(AuthorMealValue(items = emptyList(), photos = emptyList()), listOf(food))
        val value = AuthorValue(UUID.randomUUID().toString(), false, "Lunch", time = AuthorTime(at, null, zone.id, zone.rules.getOffset(at).totalSeconds, null), meal = meal)
        runBlocking(Dispatchers.IO) { graph.authors.create("meal", value) }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMealForm(title: String) {
        waitFor("day-timeline")
        compose.onNodeWithTag("day-add").performClick()
        waitFor("add-meal")
        compose.onNodeWithTag("add-meal").performClick()
        waitFor("author-title")
        compose.onNodeWithTag("author-title").performTextReplacement(title)
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun saveAndFind(title: String) {
        compose.onNodeWithTag("author-save").performClick()
        waitFor("day-timeline")
        compose.waitUntil(30_000) {
            compose.onAllNodesWithContentDescription(title, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }







    @Test
    fun changesAndRemovesAFoodOfASavedMeal() {
        val shown = runBlocking(Dispatchers.IO) { graph.authors.load(pastMeal) }
        val meal = checkNotNull(shown.value.meal)
        val half = AuthorNutrition.mass(meal.items!!.single(), 100.0)
        runBlocking(Dispatchers.IO) { graph.authors.changeMealItem(pastMeal, meal, 0, half) }
        val changed = checkNotNull(runBlocking(Dispatchers.IO) { graph.authors.load(pastMeal) }.value.meal)
        assertEquals(110.0, changed.calories!!, 0.001)
        // The displayed meal is stale now, so a second change against it is refused.
        assertThrows(IllegalStateException::class.java) {
            runBlocking(Dispatchers.IO) { graph.authors.changeMealItem(pastMeal, meal, 0, null) }
        }
        runBlocking(Dispatchers.IO) { graph.authors.changeMealItem(pastMeal, changed, 0, null) }
        assertEquals(emptyList<AuthorFoodValue>(), runBlocking(Dispatchers.IO) { graph.authors.load(pastMeal) }.value.meal!!.items)
    }
}
