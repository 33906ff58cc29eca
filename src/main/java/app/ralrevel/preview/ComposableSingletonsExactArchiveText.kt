/*
 * Holds three fixed composable lambdas for the archive text view: one empty and two close-button
 * labels. Each is built once, and its getter returns that same instance.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsExactArchiveText {

  private val emptyContent: @Composable () -> Unit = {
      // Renders nothing.
  }
  fun getEmptyContent(): @Composable () -> Unit {
    return emptyContent
  }

  private val closeButtonText: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text("Закрыть")
  }
  fun getCloseButtonText(): @Composable RowScope.() -> Unit {
    return closeButtonText
  }

  /**
   * This draws the same text as closeButtonText but is a separate instance, so the two lambdas are
   * not equal by reference.
   */
  private val closeButtonTextAlt: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text("Закрыть")
  }
  fun getCloseButtonTextAlt(): @Composable RowScope.() -> Unit {
    return closeButtonTextAlt
  }
}
