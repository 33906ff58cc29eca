/*
 * Holds two RowScope composable lambdas for button content, each rendering one Text whose text
 * comes from tr given a Russian and an English form.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "Full analysis text" + "Close" buttons of the markdown view. */
object ReviewMarkdownLabels {
    internal val `lambda$_1626836595`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Полный текст анализа", "Full analysis"))
    }

    internal val `lambda$2063368666`: @Composable RowScope.() -> Unit = {
        Text(text = tr("Закрыть", "Close"))
    }
}
