/*
 * Provides fixed Russian label content as Compose lambdas for reuse across the preview screens.
 * The RowScope lambdas fill row-style slots, such as button content, with one text each. The
 * LazyItemScope lambda renders a section title and a note as one lazy list item. They share no
 * state and need no call order.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Being top-level vals, each lambda is created once and passed by reference instead of being
 * rebuilt at every call site.
 */
internal val exactDataGoalText: @Composable RowScope.() -> Unit = {
    Text("Точные данные цели")
}

internal val openLinkedRecordText: @Composable RowScope.() -> Unit = {
    Text("Открыть связанную запись")
}

internal val fullBasisText: @Composable RowScope.() -> Unit = {
    Text("Полное основание")
}

internal val closeComparisonText: @Composable RowScope.() -> Unit = {
    Text("Закрыть сравнение")
}

internal val exactVersionFieldsText: @Composable RowScope.() -> Unit = {
    Text("Точные поля версии")
}

/**
 * The body note tells the reader that target names reflect the current state, while stored IDs and
 * original pointers are listed separately.
 */
internal val linksOfThisVersionContent: @Composable LazyItemScope.() -> Unit = {
    Text("Связи этой версии", style = MaterialTheme.typography.titleMedium)
    Text("Названия целей показаны на текущий момент. Сохранённые ID и исходные указатели приведены отдельно.", style = MaterialTheme.typography.bodySmall)
}
