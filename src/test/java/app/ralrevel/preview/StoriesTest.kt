package app.ralrevel.preview

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job H1 from MainActivity: the story card offers the last complete week and refuses a future one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoriesTest {
    init { hostStart() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun keystore() = hostStart()

    private fun openStories() {
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("tab-3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tab-3").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("story-generate").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun lastWeekCanBeRequested() {
        openStories()
        compose.onNodeWithTag("story-create").performScrollTo().assertIsEnabled()
    }

    @Test
    fun aFutureWeekIsRefused() {
        openStories()
        // From the last complete week to the running one; the week after it hasn't begun.
        compose.onNodeWithTag("story-next-period").performScrollTo().performClick()
        compose.onNodeWithTag("story-next-period").performScrollTo().assertIsNotEnabled()
    }
}
