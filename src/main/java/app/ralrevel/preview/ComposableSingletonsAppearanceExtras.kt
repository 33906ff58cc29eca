/*
 * Keeps one RowScope button body as a stored object property, so every use passes the same lambda
 * instance; its single Text gets its label from tr with a Russian and an English text.
 */
@file:Suppress(
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
)

package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable button contents used by AppearanceExtras.kt.
internal object AppearanceExtrasLabels {
    internal val `lambda$254650741`: @Composable RowScope.() -> Unit = {
        Text(
            text = tr("Стандартные цвета стадий", "Standard stage colours"),
        )
    }
}
