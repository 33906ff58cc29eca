/*
 * Keeps the originals screen's button bodies as object fields, so each button gets one fixed
 * lambda instance across recompositions. Every lambda takes a RowScope receiver to fit a Material3
 * button content slot.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable button contents shared by the originals screen.
internal object OriginalsUiSingletons {
    internal val startButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(tr("Начало", "Start"))
    }

    internal val nextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(tr("Далее", "Next"))
    }

    /**
     * The arrow glyphs go straight to Text without tr, so they look the same in both languages.
     */
    internal val previousArrowButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("‹")
    }

    internal val nextArrowButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("›")
    }

    internal val retryButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(tr("Повторить", "Retry"))
    }

    internal val settingsHistoryButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(tr("История настроек", "Settings history"))
    }
}
