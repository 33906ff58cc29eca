package app.ralrevel.preview

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.keystore.AndroidKeyStoreProvider

/**
 * The start command: `mvn -B test -Dtest=StartApp`. It does the host's part only: starts
 * stubs/server, launches MainActivity (with PreviewApplication) from a
 * launcher intent as a phone would, lets the first screen settle, saves the window to
 * target/start-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = PreviewApplication::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    init { hostStart() }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The host's part: the device's key store and the app's server, both stand-ins (stubs/).
        hostStart()
        StubServer.ensure()
        run {
            val context = ApplicationProvider.getApplicationContext<PreviewApplication>()
            val launch = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity::class.java.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                // Settled: the day is shown, or the reason it can't be.
                compose.waitUntil(SETTLE_MILLIS) {
                    listOf("day-timeline", "day-error").any { compose.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() }
                }
                compose.waitForIdle()
                val roots = compose.onAllNodes(isRoot())
                val out = File(System.getProperty("basedir") ?: ".", "target/start-screen.png")
                out.parentFile?.mkdirs()
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${out.absolutePath}")
                roots.fetchSemanticsNodes().forEach { root -> printTexts(root) }
            }
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach(::printTexts)
    }

    private companion object {
        const val SETTLE_MILLIS = 60_000L
    }
}
