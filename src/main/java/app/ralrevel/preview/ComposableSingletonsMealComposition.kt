/*
 * Holds two shared composable lambdas for the meal composition screen: a 20 dp camera icon tinted
 * with the theme's primary colour, and the content of an add-item control with an icon beside a
 * label. Both live as vals in one object, so every caller gets the same lambda instance rather
 * than a new one each time.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Общие composable-лямбды экрана состава блюда: иконка камеры и содержимое кнопки
 * добавления позиции.
 */
public object ComposableSingletonsMealComposition {
  /**
   * contentDescription is null, so the icon itself adds no accessibility label.
   */
  internal val `lambda$2031348623`: @Composable() () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.PhotoCamera,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * It is typed as a RowScope extension, which fits a RowScope content slot, yet it nests its own
   * full-width Row with 8 dp horizontal padding and 8 dp gaps.
   */
  internal val `lambda$1785589870`: @Composable() RowScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement =
        Arrangement.spacedBy(8.dp), verticalAlignment =
        Alignment.CenterVertically) {
      // At 18 dp, this icon is 2 dp smaller than the camera icon.
      Icon(imageVector = Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
      // The label comes from tr, which is given a Russian and an English string.
      Text(text = tr("Добавить позицию", "Add item"))
    }
  }
}
