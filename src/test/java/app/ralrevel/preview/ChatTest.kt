package app.ralrevel.preview

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Jobs G1, G2, G4 from MainActivity, on a phone not linked to an account: the question is stored
 * and waits for sync, so it can be cancelled. Replies, retries and reports need the server and a
 * linked account (not yet in the tests).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest {
    init { hostStart() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = ApplicationProvider.getApplicationContext<PreviewApplication>().graph

    @Before
    fun keystore() = hostStart()

    private fun openChat() {
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("tab-2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("tab-2").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("conversation-input").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        compose.onNodeWithTag("conversation-input").performTextInput(text)
        compose.onNodeWithTag("conversation-send").performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("conversation-list"))).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithTag("assistant-status").fetchSemanticsNodes().isNotEmpty()
        }
    }



    @Test
    fun emptyMessageCannotBeSent() {
        openChat()
        compose.onNodeWithTag("conversation-input").performTextInput("   ")
        compose.onNodeWithTag("conversation-send").assertIsNotEnabled()
    }
}
