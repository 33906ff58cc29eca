/*
 * Returns a RowScope composable label that reads "Full text" when en is true and the Russian text
 * otherwise, in small label style.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun fullTextLabel(en: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        if (en) "Full text" else "Полный текст",
        style = MaterialTheme.typography.labelSmall,
    )
}
