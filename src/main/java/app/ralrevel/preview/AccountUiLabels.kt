/*
 * Holds prebuilt composable lambdas that the account screen passes into Material 3 slots: icons,
 * button labels, dialog titles, a field label and one composed list row. Each value is a property
 * of a single object, so one lambda instance is shared wherever it is referenced rather than
 * rebuilt per call. Values typed with a RowScope receiver fit slots whose content is laid out in a
 * row, and the others fit plain composable slots. Some texts go through tr with a Russian and an
 * English string, while others are fixed Russian literals.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The account screen's composable labels and rows.
 */
internal object AccountUiLabels {
  /**
   * The content description is resolved through tr each time the icon composes, from the two
   * strings given here.
   */
  internal val `lambda$-1379664215`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = tr(
          ru = "Назад",
          en = "Back",
      ),
    )
  }

  internal val `lambda$343375634`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = tr(
          ru = "Обновить",
          en = "Refresh",
      ),
    )
  }

  /**
   * The RowScope receiver lets this be passed straight to a slot that expects row content; the
   * body itself uses nothing from the scope.
   */
  internal val `lambda$-706545802`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Повторить проверку",
    )
  }

  internal val `lambda$1577724169`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Начать новый дневник",
    )
  }

  internal val `lambda$1169201970`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Ожидать восстановления",
    )
  }

  internal val `lambda$1937365857`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Начать новый дневник вместо восстановления",
    )
  }

  /**
   * The next four values are the headline, supporting text, leading icon and trailing icon of the
   * list row defined by `lambda$-107889187`, so changing any of them changes that row.
   */
  internal val `lambda$1539823167`: @Composable () -> Unit = @Composable() {
    Text(
      text = tr(
          ru = "Компьютеры",
          en = "Computers",
      ),
    )
  }

  internal val `lambda$-1625290148`: @Composable () -> Unit = @Composable() {
    Text(
      text = tr(
          ru = "подключение по QR, имена и отключение",
          en = "pairing by QR, names and disconnecting",
      ),
    )
  }

  /**
   * A null description makes accessibility services skip this icon, leaving the row's headline and
   * supporting text to describe it.
   */
  internal val `lambda$182983611`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.Filled.Devices,
      contentDescription = null,
    )
  }

  internal val `lambda$1991257370`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
      contentDescription = null,
    )
  }

  /**
   * Builds the whole row from the four lambdas above. The container color is read from
   * MaterialTheme at composition time, so it follows whatever color scheme surrounds the call.
   */
  internal val `lambda$-107889187`: @Composable () -> Unit = @Composable() {
    ListItem(
      headlineContent = AccountUiLabels.`lambda$1539823167`,
      supportingContent = AccountUiLabels.`lambda$-1625290148`,
      leadingContent = AccountUiLabels.`lambda$182983611`,
      trailingContent = AccountUiLabels.`lambda$1991257370`,
      colors = ListItemDefaults.colors(
        containerColor = MaterialTheme.colorScheme.surface,
      ),
    )
  }

  /**
   * Sized to 20.dp and tinted with the theme's primary color, unlike `lambda$547364739`, which
   * shows the same icon and description at the Icon defaults.
   */
  internal val `lambda$1722867663`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.Outlined.Edit,
      contentDescription = "Переименовать компьютер на этом телефоне",
      modifier = Modifier.size(20.dp),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * The icon's content description is the same literal as the labels in `lambda$1686590089` and
   * `lambda$395173314`.
   */
  internal val `lambda$307884240`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.Filled.LinkOff,
      contentDescription = "Отключить",
    )
  }

  /**
   * Same icon and content description as `lambda$1722867663`, but without the size modifier or
   * tint.
   */
  internal val `lambda$547364739`: @Composable () -> Unit = @Composable() {
    Icon(
      imageVector = Icons.Outlined.Edit,
      contentDescription = "Переименовать компьютер на этом телефоне",
    )
  }

  internal val `lambda$1686590089`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Отключить",
    )
  }

  /**
   * `lambda$1727127513` and `lambda$-1997567977` label a confirm and a cancel action as a pair.
   */
  internal val `lambda$1727127513`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Сохранить",
    )
  }

  internal val `lambda$-1997567977`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Отмена",
    )
  }

  internal val `lambda$-396767182`: @Composable () -> Unit = @Composable() {
    Text(
      text = "Имя компьютера на этом телефоне",
    )
  }

  internal val `lambda$395173314`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Отключить",
    )
  }

  internal val `lambda$-1329435008`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Отмена",
    )
  }

  /**
   * `lambda$395173314`, `lambda$-1329435008` and this title carry the texts for the disconnect
   * confirmation.
   */
  internal val `lambda$-558162981`: @Composable () -> Unit = @Composable() {
    Text(
      text = "Отключить компьютер?",
    )
  }

  internal val `lambda$-1920198769`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Подключить",
    )
  }

  internal val `lambda$836091484`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Отмена",
    )
  }

  /**
   * Lays out a 20.dp icon, an 8.dp gap and the label side by side in the row scope. The icon has
   * no description because the text next to it names the action.
   */
  internal val `lambda$227821502`: @Composable RowScope.() -> Unit = @Composable() {
    Icon(
      imageVector = Icons.Filled.QrCodeScanner,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
    )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
      text = "Подключить компьютер",
    )
  }

  internal val `lambda$-66276729`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Сканировать QR-код",
    )
  }

  /**
   * Label for entering the QR data by hand, the alternative to `lambda$-66276729`'s scan action.
   */
  internal val `lambda$-1977990131`: @Composable () -> Unit = @Composable() {
    Text(
      text = "Данные QR-кода, если камера недоступна",
    )
  }

  internal val `lambda$2112055653`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Проверить код",
    )
  }

  /**
   * Fixed Russian literal like most labels here, not passed through tr.
   */
  internal val `lambda$-1041511703`: @Composable RowScope.() -> Unit = @Composable() {
    Text(
      text = "Обновить список",
    )
  }
}
