/*
 * Holds prebuilt composable lambdas with the texts and icon of a screen for editing a meal's list
 * of items: action texts, a food name label and a remove icon. Each is a val of a singleton
 * object, so it is built once and every caller shares the same lambda instance. Every visible text
 * comes from tr, given a Russian string first and an English one second.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:property-naming") // Compose-компилятор генерит backing-поля lambda-синглтонов с lambda-именами
internal object AuthorMealUiLabels {
    /**
     * The RowScope receiver matches the content slots of Row-based composables such as Material3
     * buttons.
     */
    internal val `lambda$-1610795477`: @Composable() (RowScope.() -> Unit) = {
        Text(text = tr("Пересчитать по составу", "Recalculate from the items"))
    }

    /**
     * Sized to 18 dp rather than the default Icon size, and it has a description that is read out.
     */
    internal val `lambda$996019334`: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = tr("Убрать продукт", "Remove item"),
            modifier = Modifier.size(18.dp),
        )
    }

    internal val `lambda$-681288095`: @Composable() (RowScope.() -> Unit) = {
        Text(text = tr("Добавить продукт", "Add item"))
    }

    internal val `lambda$1481895862`: @Composable() (() -> Unit) = {
        Text(text = tr("Название продукта", "Food name"))
    }

    internal val `lambda$-907730052`: @Composable() (RowScope.() -> Unit) = {
        Text(text = tr("Отмена", "Cancel"))
    }

    internal val `lambda$312669562`: @Composable() (RowScope.() -> Unit) = {
        Text(text = tr("Готово", "Done"))
    }
}
