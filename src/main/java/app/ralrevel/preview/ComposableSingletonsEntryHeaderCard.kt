/*
 * Keeps one composable lambda that draws the return-to-feed button label in the theme's labelLarge
 * style. Its getter returns that same instance each time, so callers reuse one object.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEntryHeaderCard {

  private val returnToFeedButtonText: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(
          text = tr("Вернуть в ленту", "Return to the feed"),
          style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
      )
  }
  fun getReturnToFeedButtonText(): @Composable RowScope.() -> Unit {
    return returnToFeedButtonText
  }
}
