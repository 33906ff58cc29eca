/*
 * Holds fixed text snippets for the saved report screen as properties of a singleton object, each
 * a composable lambda that draws one Text. The object is initialized once, so every caller of a
 * given property gets the same lambda instance rather than a new one per call.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable content (list captions and button labels) of the saved report screen.
 */
internal object SavedReportUiLabels {

    /**
     * The LazyItemScope receiver means this caption can only be invoked as lazy list item content,
     * not inside a row.
     */
    internal val `lambda$828668541`: @Composable LazyItemScope.() -> Unit = { Text(text = "Можно вернуться к любой части сохранённой истории.") }

    internal val `lambda$_1476140186`: @Composable RowScope.() -> Unit = { Text(text = "‹ Назад") }

    internal val `lambda$_1217132977`: @Composable RowScope.() -> Unit = { Text(text = "Далее ›") }

    /**
     * Reads labelMedium from MaterialTheme when composed, so the caption follows whichever theme
     * wraps the screen; the next three lambdas use the same style.
     */
    internal val `lambda$565376965`: @Composable RowScope.() -> Unit = { Text(text = "Содержание", style = MaterialTheme.typography.labelMedium) }

    internal val `lambda$_903208530`: @Composable RowScope.() -> Unit = { Text(text = "Основания", style = MaterialTheme.typography.labelMedium) }

    internal val `lambda$_1929796467`: @Composable RowScope.() -> Unit = { Text(text = "Версии", style = MaterialTheme.typography.labelMedium) }

    internal val `lambda$1338582892`: @Composable RowScope.() -> Unit = { Text(text = "Оригиналы", style = MaterialTheme.typography.labelMedium) }

    internal val `lambda$_584240624`: @Composable RowScope.() -> Unit = { Text(text = "‹ К прежнему слайду") }

    internal val `lambda$321018606`: @Composable RowScope.() -> Unit = { Text(text = "Предыдущая версия") }

    internal val `lambda$_1456029670`: @Composable LazyItemScope.() -> Unit = { Text(text = "Цитаты и показатели сохранены вместе с историей. Текущий дневник открывается отдельно.") }

    internal val `lambda$_841168510`: @Composable RowScope.() -> Unit = { Text(text = "Полный указатель") }

    internal val `lambda$1605543633`: @Composable RowScope.() -> Unit = { Text(text = "Полная сохранённая цитата") }

    /**
     * Renders the same text as lambda$_841168510 but is a separate property, so editing one label
     * leaves the other unchanged.
     */
    internal val `lambda$786073032`: @Composable RowScope.() -> Unit = { Text(text = "Полный указатель") }

    internal val `lambda$_903684944`: @Composable RowScope.() -> Unit = { Text(text = "Открыть исходную запись") }

    internal val `lambda$1811879093`: @Composable RowScope.() -> Unit = { Text(text = "Итог и обсуждение дня") }
}
