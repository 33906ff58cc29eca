/*
 * Holds fixed composable lambdas that each show one Text label for the memory screen's buttons,
 * titles and a list hint. Each one's receiver type limits where it fits: RowScope lambdas match
 * button content slots, lambdas with no receiver match title or label slots, and the LazyItemScope
 * one runs only as a lazy list item.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Неизменяемые composable-«слоты» с текстами кнопок и заголовков экрана памяти.
 */

internal val removeButtonText: @Composable RowScope.() -> Unit = {
    Text("Убрать")
}

/**
 * The limit of 8 appears only in the label text; this lambda does not check it.
 */
internal val newTopicTitle: @Composable () -> Unit = {
    Text("Новая тема (до 8)")
}

internal val addTopicButtonText: @Composable RowScope.() -> Unit = {
    Text("Добавить тему")
}

internal val addBaseLinkButtonText: @Composable RowScope.() -> Unit = {
    Text("Добавить обоснованную связь")
}

internal val closeLinkSelectionButtonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть выбор связи")
}

/**
 * With no receiver, this fits slots such as a text field's label or placeholder.
 */
internal val findRecordText: @Composable () -> Unit = {
    Text("Найти запись")
}

internal val moreRecordsButtonText: @Composable RowScope.() -> Unit = {
    Text("Ещё записи")
}

internal val linkBaseTitle: @Composable () -> Unit = {
    Text("Основание связи")
}

internal val saveDraftButtonText: @Composable RowScope.() -> Unit = {
    Text("Сохранить связь в черновике")
}

/**
 * Пояснение к списку целей связей (элемент lazy-списка).
 */
internal val linkTargetsHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Цели связей в этой редакции. Названия показаны на текущий момент.",
        style = MaterialTheme.typography.bodySmall
    )
}
