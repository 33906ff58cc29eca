/*
 * Holds fixed composable lambdas for the entry form: a back icon, a clear-date icon, apply and
 * cancel labels, a default label, a custom-colour row and an empty row slot. Each lambda is
 * created once as a private val, and its getter hands out that same instance every time. Callers
 * can pass these as slot content without building a new lambda on each recomposition.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEntryFormComponents {

  /**
   * The body is empty, so any RowScope slot filled with this lambda takes the slot's place but
   * draws nothing.
   */
  private val unusedRowContent: @Composable RowScope.() -> Unit = {
    // Renders nothing.
  }
  fun getUnusedRowContent(): @Composable RowScope.() -> Unit {
    return unusedRowContent
  }

  private val backIcon: @Composable () -> Unit = {
      androidx.compose.material3.Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Назад", "Back"))
  }
  fun getBackIcon(): @Composable () -> Unit {
    return backIcon
  }

  private val clearIcon: @Composable () -> Unit = {
      androidx.compose.material3.Icon(Icons.Outlined.Close, tr("Очистить дату", "Clear date"))
  }
  fun getClearIcon(): @Composable () -> Unit {
    return clearIcon
  }

  private val applyButtonText: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(tr("Применить", "Apply"))
  }
  fun getApplyButtonText(): @Composable RowScope.() -> Unit {
    return applyButtonText
  }

  private val cancelButtonText: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(tr("Отмена", "Cancel"))
  }
  fun getCancelButtonText(): @Composable RowScope.() -> Unit {
    return cancelButtonText
  }

  /**
   * Uses labelMedium typography from the current MaterialTheme instead of the ambient text style.
   */
  private val defaultLabel: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Text(
          ru("По умолчанию"),
          style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
      )
  }
  fun getDefaultLabel(): @Composable RowScope.() -> Unit {
    return defaultLabel
  }

  /**
   * The icon, an 8dp gap and then the text are placed in that order along the row. The null
   * contentDescription marks the palette icon as decorative, so accessibility services read only
   * the text.
   */
  private val customColourContent: @Composable RowScope.() -> Unit = {
      androidx.compose.material3.Icon(
          imageVector = Icons.Outlined.Palette,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
      )
      androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(8.dp))
      androidx.compose.material3.Text(tr("Выбрать свой цвет", "Choose a custom colour"))
  }
  fun getCustomColourContent(): @Composable RowScope.() -> Unit {
    return customColourContent
  }
}
