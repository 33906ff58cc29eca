/*
 * Keeps one history icon lambda, created once and returned unchanged by its getter.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsGoalDetailSheetUi {

  /**
   * The icon is sized to 18dp, and the null content description marks it as decorative for
   * accessibility services.
   */
  private val historyIcon: @Composable () -> Unit = {
      androidx.compose.material3.Icon(
          imageVector = Icons.Outlined.History,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
      )
  }
  fun getHistoryIcon(): @Composable () -> Unit {
    return historyIcon
  }
}
