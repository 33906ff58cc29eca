package app.ralrevel.preview

import android.app.Activity
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/** From MainActivity: building a meal from past and typed foods, editing its foods, its photo and estimate. */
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
        val at = recent(graph, 120)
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
        compose.onTimeline(title)
    }

    @Test
    fun buildsAMealFromAPastFood() {
        openMealForm("Second lunch")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Buckwheat").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Buckwheat")[0].performClick()
        waitFor("meal-position-0")
        saveAndFind("Second lunch")
    }

    @Test
    fun buildsAMealFromATypedFood() {
        openMealForm("Snack")
        compose.onNodeWithText("manual").performClick()
        waitFor("meal-manual-name")
        compose.onNodeWithTag("meal-manual-name").performTextReplacement("Apple")
        field("Grams").performTextReplacement("150")
        field("Calories, kcal").performTextReplacement("80")
        field("Protein, g").performTextReplacement("0")
        field("Fat, g").performTextReplacement("0")
        field("Carbs, g").performTextReplacement("20")
        compose.onNodeWithTag("meal-manual-add").performClick()
        waitFor("meal-position-0")
        saveAndFind("Snack")
    }

    @Test
    fun formRefusesANegativeAmount() {
        openMealForm("Snack")
        compose.onNodeWithText("manual").performClick()
        waitFor("meal-manual-name")
        compose.onNodeWithTag("meal-manual-name").performTextReplacement("Apple")
        listOf("Calories, kcal", "Protein, g", "Fat, g", "Carbs, g").forEach { field(it).performTextReplacement("1") }
        field("Grams").performTextReplacement("-5")
        compose.onNodeWithTag("meal-manual-add").assertIsNotEnabled()
    }

    // The food-type picker is a dialog of platform width holding a text field: Robolectric gets it idle only at 320dp
    // (robolectric/robolectric#8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp-xxhdpi")
    fun editsAndRemovesAFoodInTheForm() {
        openMealForm("Dinner")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Buckwheat").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Buckwheat")[0].performClick()
        waitFor("meal-position-0")
        compose.onNodeWithTag("meal-position-0").performClick()
        waitFor("meal-item-sheet")
        // A food type chosen on the item's picture leaves the item's origin as it was.
        compose.onNodeWithTag("meal-item-icon").performClick()
        compose.onNodeWithText("Carrot").performClick()
        compose.onNode(hasText("From history") and hasAnyAncestor(hasTestTag("meal-item-sheet"))).assertExists()
        field("Exact weight, g").performTextReplacement("100")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("110 kcal").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("meal-item-done").performClick()
        compose.onNodeWithTag("meal-position-0").performClick()
        waitFor("meal-item-sheet")
        compose.onNodeWithText("Remove from meal", ignoreCase = true, substring = true).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("meal-position-0").fetchSemanticsNodes().isEmpty() }
    }

    // The camera is the host's: its stand-in here writes a JPEG where the app asked for the capture. The manifest's
    // FileProvider, which serves that capture to the app, is started here, as Robolectric doesn't.
    private fun takePhoto() {
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "${graph.context.packageName}.author-photos"; grantUriPermissions = true })
        compose.onNodeWithText("ai").performClick()
        waitFor("author-camera")
        compose.onNodeWithTag("author-camera").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        val uri = checkNotNull(request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        File(graph.context.filesDir, "author-camera/${uri.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        activity.receiveResult(request.intent, Activity.RESULT_OK, null)
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Can still add: 2").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun addsAPhotoFromTheCamera() {
        openMealForm("Plate of greens")
        takePhoto()
        saveAndFind("Plate of greens")
    }

    /**
     * Connects a new diary as Settings → Account does and waits for the app's own first sync: it makes the offline copy,
     * under which the phone's estimates are kept (an estimate made before it is not offered again after it).
     */
    private fun connect() {
        StubServer.ensure()
        runBlocking { connectInBackground(graph); chooseNewThenEnqueue(graph) }
        compose.synced(graph.context)
    }

    // With a photo and no text, stubs/server estimates one 300 g dish of 450 kcal; the form applies its own estimate.
    // (The tests that dial stubs/server run without Robolectric's Conscrypt, which fails the JDK's TLS set-up here.)
    private fun estimatePlate() {
        connect()
        openMealForm("Plate")
        takePhoto()
        compose.onNodeWithTag("meal-estimate-run").performScrollTo().performClick()
        waitFor("meal-position-0")
        saveAndFind("Plate")
        compose.waitUntil(30_000) { shows("450 kcal") }
    }

    @Test
    fun estimatesAMealFromItsPhoto() = estimatePlate()

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun appliesTheEstimateOfAMealOpenedAgain() {
        estimatePlate()
        compose.onTimeline("Plate").performClick()
        waitFor("detail-edit")
        compose.onNodeWithTag("detail-edit").performClick()
        waitFor("meal-position-0")
        compose.onNodeWithTag("meal-position-0").performClick()
        waitFor("meal-item-sheet")
        compose.onNodeWithText("Remove from meal", ignoreCase = true, substring = true).performClick()
        compose.onNodeWithTag("author-save").performClick()
        compose.waitUntil(30_000) { !shows("450 kcal") }
        // Opened again, the meal offers its finished estimate, which only the button applies.
        waitFor("detail-edit")
        compose.onNodeWithTag("detail-edit").performClick()
        waitFor("author-title")
        compose.onNodeWithText("ai").performClick()
        waitFor("meal-estimate-apply")
        compose.onNodeWithTag("meal-estimate-apply").performScrollTo().performClick()
        compose.onNodeWithTag("author-save").performClick()
        compose.waitUntil(30_000) { shows("450 kcal") }
    }

    @Test
    fun estimateWithoutAServerConnectionSaysSo() {
        openMealForm("Oatmeal with milk")
        compose.onNodeWithText("ai").performClick()
        waitFor("meal-estimate-run")
        compose.onNodeWithTag("meal-estimate-run").performClick()
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Нет подключения к серверу", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodesWithTag("meal-position-0").fetchSemanticsNodes().let { assertEquals(0, it.size) }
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

    private fun openLunch() = compose.onTimeline("Lunch").performClick()

    private fun calories() = runBlocking(Dispatchers.IO) { graph.authors.load(pastMeal) }.value.meal?.calories

    @Test
    fun addsAPortionToASavedMeal() {
        openLunch()
        waitFor("meal-add-portion")
        compose.onNodeWithTag("meal-add-portion").performScrollTo().performClick()
        compose.onNodeWithText("Portion nutrition").performClick()
        field("Calories, kcal").performTextReplacement("100")
        compose.onNodeWithTag("portion-add").performClick()
        compose.waitUntil(30_000) { calories() == 320.0 }
    }

    // A portion with its totals typed by hand, added to the saved meal through the app's store: the meal's totals turn manual.
    private fun seedPortion() = runBlocking(Dispatchers.IO) {
        graph.authors.addPortion(pastMeal, MealPortion("Bread", AuthorMealValue(calories = 100.0, totalsManual = true)))
    }

    @Test
    fun reappliesAPortionAfterAConflict() {
        // The meal is synced first, so it has a server version; then a portion is added on the phone.
        connect()
        seedPortion()
        // Sync marks an edit the server refused as a conflict (AuthorOutbox.result).
        runBlocking(Dispatchers.IO) { graph.store.exec("UPDATE author_pending SET status='conflict' WHERE target=?", pastMeal) }
        openLunch()
        waitFor("portion-compare")
        compose.onNodeWithTag("portion-compare").performScrollTo().performClick()
        waitFor("portion-reapply-confirm")
        compose.onNodeWithTag("portion-reapply-confirm").performClick()
        // The portion is composed onto the server version, then sent by the app's own sync, so the conflict leaves the screen.
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("portion-compare").fetchSemanticsNodes().isEmpty() }
        assertEquals(320.0, calories()!!, 0.001)
    }

    @Test
    fun recalculatesAMealFromItsFoods() {
        seedPortion()
        openLunch()
        waitFor("detail-edit")
        compose.onNodeWithTag("detail-edit").performClick()
        waitFor("meal-position-0")
        compose.onNodeWithText("Recalculate from foods").performClick()
        compose.onNodeWithTag("author-save").performClick()
        compose.waitUntil(30_000) { calories() == 220.0 }
    }
}
