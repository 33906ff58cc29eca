/*
 * Holds four composable labels, each a RowScope lambda showing one Text whose string comes from tr
 * given a Russian and an English phrase, so each can only be invoked where a RowScope receiver is
 * available.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object SettingsLookLabels {
    /**
     * As object-level vals, each lambda is created once, when the object is first initialized,
     * rather than on every composition.
     */
    internal val `lambda$-210991307`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Границы часа", "Hour lines"),
        )
    }

    internal val `lambda$316335879`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Стандартные границы часа", "Standard hour lines"),
        )
    }

    internal val `lambda$812083733`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Сбросить оформление категории", "Reset the category style"),
        )
    }

    internal val `lambda$2019561994`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Вернуть стандартный вид", "Restore the standard look"),
        )
    }
}
