/*
 * Keeps one back-arrow icon lambda for the entry page, built once and returned by its getter. The
 * auto-mirrored arrow flips in right-to-left layouts.
 */
package app.ralrevel.preview

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

internal object ComposableSingletonsEntryPageUi {

  private val backIcon: @Composable () -> Unit = {
      androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад", "Back"))
  }
  fun getBackIcon(): @Composable () -> Unit {
    return backIcon
  }
}
