package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds fixed content lambdas that are built once and shared across calls.
 */
internal object `ComposableSingletons$SettingsHistoryUiKt` {

    internal val `lambda$-921737334`: @Composable RowScope.() -> Unit = {
        Text(
            text = ru("Закрыть"),
        )
    }

    /**
     * Unlike the others, this takes no RowScope receiver, so it fits a slot that is not a row.
     */
    internal val `lambda$1183095715`: @Composable () -> Unit = {
        Text(
            text = ru("История настроек"),
        )
    }

    internal val `lambda$1733249890`: @Composable RowScope.() -> Unit = {
        Text(
            text = ru("Предыдущие версии"),
        )
    }

    internal val `lambda$-1328972720`: @Composable RowScope.() -> Unit = {
        Text(
            text = ru("Назад"),
        )
    }

    internal val `lambda$1542906297`: @Composable RowScope.() -> Unit = {
        Text(
            text = ru("Далее"),
        )
    }

    internal val `lambda$1311595636`: @Composable RowScope.() -> Unit = {
        Text(
            text = ru("К списку версий"),
        )
    }
}
