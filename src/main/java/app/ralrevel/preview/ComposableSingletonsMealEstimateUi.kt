/*
 * Holds five shared RowScope composable lambdas, each drawing one button label for the meal
 * estimate block. Only the "Оценить" label goes through tr with a Russian and English pair; the
 * other four are fixed Russian strings.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Общие composable-лямбды с подписями кнопок блока оценки блюда.
 */
public object ComposableSingletonsMealEstimateUi {
  internal val `lambda$241435594`: @Composable() RowScope.() -> Unit = {
    Text(text = "Проверить состояние")
  }

  internal val `lambda$1142140130`: @Composable() RowScope.() -> Unit = {
    Text(text = tr("Оценить", "Estimate"))
  }

  internal val `lambda$-722077034`: @Composable() RowScope.() -> Unit = {
    Text(text = "Применить к позициям ИИ")
  }

  internal val `lambda$-1329799189`: @Composable() RowScope.() -> Unit = {
    Text(text = "Отправить снова")
  }

  internal val `lambda$1308924994`: @Composable() RowScope.() -> Unit = {
    Text(text = "Повторить тем же запросом")
  }
}
