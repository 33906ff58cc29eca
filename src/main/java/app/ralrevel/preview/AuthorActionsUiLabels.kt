/*
 * Holds three Text-only button bodies as RowScope lambdas, built once as object properties so each
 * use hands the same instance to a button's content slot. The first two pass a Russian and an
 * English label to tr.
 */
@file:Suppress(
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
)

package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable button contents used by AuthorActionsUi.kt.
internal object AuthorActionsUiLabels {
    internal val `lambda$899805476`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Сохранить мою", "Keep mine"),
        )
    }

    internal val `lambda$52542050`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Оставить серверную", "Keep server"),
        )
    }

    /**
     * This label is a fixed Russian string passed straight to Text, without going through tr.
     */
    internal val `lambda$1359043683`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сравнить и добавить порцию к серверной версии",
        )
    }
}
