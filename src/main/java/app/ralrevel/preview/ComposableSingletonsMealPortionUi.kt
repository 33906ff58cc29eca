/*
 * Holds ready-made composable lambdas, each showing one Text label about a meal portion, so
 * screens can pass them as titles, button contents or messages.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMealPortionUi {
    internal val portionAndNotesTitle: @Composable () -> Unit = { Text(tr("Порция и пояснение", "Portion and notes")) }
    /**
     * The RowScope receiver fits slots typed RowScope.() -> Unit, such as Material 3 button
     * content.
     */
    internal val portionNutritionLabel: @Composable RowScope.() -> Unit = { Text(tr("Пищевая ценность порции", "Portion nutrition")) }
    internal val addPortionButton: @Composable RowScope.() -> Unit =
        { Text("Добавить порцию к серверной версии") }
    internal val notNowButton: @Composable RowScope.() -> Unit = { Text("Не сейчас") }
    internal val recordUpdatedMessage: @Composable () -> Unit =
        { Text("Запись изменилась на сервере") }
}
