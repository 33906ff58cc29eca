package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label lambda is stored once in this object, so callers reuse the same instance across
 * recompositions.
 */
object `ComposableSingletons$DiagnosticsUiKt` {
    /**
     * The RowScope receiver limits these labels to Row-scoped content slots.
     */
    internal val `lambda$1986239201`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Сохранить диагностику источников", "Save the source diagnostics"))
    }

    internal val `lambda$-1268589494`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Сохранить журнал ошибок", "Save the error journal"))
    }

    internal val `lambda$464370948`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Остановить проверку", "Stop the check"))
    }

    internal val `lambda$195247295`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Резервная копия", "Backup copy"))
    }
}
