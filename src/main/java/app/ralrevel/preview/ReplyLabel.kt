/*
 * Returns a RowScope label for a reply's original message: compactChat picks the short
 * arrow-prefixed text, and en picks English over Russian.
 */
package app.ralrevel.preview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun replyLabel(
    compactChat: Boolean,
    en: Boolean,
): @Composable RowScope.() -> Unit = {
    Text(
        if (compactChat) {
            // Compact mode uses the shorter arrow form.
            if (en) "↳ Original message" else "↳ Исходное сообщение"
        } else {
            if (en) "Original message of the reply" else "Исходное сообщение ответа"
        },
        style = MaterialTheme.typography.labelSmall,
    )
}
