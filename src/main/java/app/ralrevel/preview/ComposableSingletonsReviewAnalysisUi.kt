/*
 * Stores four RowScope composable lambdas, the content type of a Material3 Button; each renders
 * one Text from a Russian and an English wording given to tr.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button labels of the review analysis screen. */
object ReviewAnalysisLabels {
    /**
     * Created once as an object field, so every use shares the same lambda instance.
     */
    internal val `lambda$595858682`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Повторить", "Retry"))
    }

    internal val `lambda$309582129`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Продолжить", "Continue"))
    }

    internal val `lambda$_927275918`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Проверить ещё раз", "Check again"))
    }

    internal val `lambda$1778390637`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Проанализировать заново", "Analyse again"))
    }
}
